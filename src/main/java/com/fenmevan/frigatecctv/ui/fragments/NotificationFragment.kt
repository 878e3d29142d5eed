/*
 * Shows the user's notification events in a grid and keeps them across screen recreation. Each
 * onCreate restores the events shown earlier from the saved bundle. It then reads the user's
 * Firestore document under notifications and appends the values of its event map. The combined
 * list goes to the adapter, and the event field is deleted so later reads bring only newer events.
 * The grid's width comes from the screen size and a column preference.
 */
package com.fenmevan.frigatecctv.ui.fragments

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.Gson
import com.fenmevan.frigatecctv.MainApp
import com.fenmevan.frigatecctv.adapters.EventsMainAdapter
import com.fenmevan.frigatecctv.databinding.FragmentNotificationBinding
import com.fenmevan.frigatecctv.models.Events
import com.fenmevan.frigatecctv.models.EventsItem
import com.fenmevan.frigatecctv.models.NotificationEvents

class NotificationFragment : Fragment() {

    /**
     * Built on first use from mContext, so it must not be touched before onAttach has run;
     * onCreate is its earliest caller.
     */
    private val myAdapter by lazy {
        EventsMainAdapter(mContext)
    }
    private lateinit var mContext: Context

    /**
     * The events this screen has shown. Their server copy is deleted once shown, so a recreated
     * screen gets them back from its saved state.
     */
    private var shown: List<EventsItem> = emptyList()
    override fun onAttach(context: Context) {
        mContext = context
        super.onAttach(context)
    }

    companion object {
        @JvmStatic
        fun newInstance() = NotificationFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the key that onSaveInstanceState writes. With no saved state the list stays empty,
        // and only the Firestore read fills the adapter.
        savedInstanceState?.getString("events")?.let {
            shown = Gson().fromJson(it, Events::class.java)
            myAdapter.setData(shown)
        }
        // Runs on every creation, including recreation, so restored events and fetched ones are
        // merged rather than replaced.
        EventChanged()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("events", Gson().toJson(shown))
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val binding = FragmentNotificationBinding.inflate(layoutInflater)
        setupRecyclerview(binding)
        return binding.root


    }



    private fun setupRecyclerview(binding:FragmentNotificationBinding) {
        Log.d("FRAGMENT","SETUP RECYCLER VIEW")

        //LARGE SCREENS KEEP 3 COLS
        val screenSize = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        // Extra-large screens use the preference only when it is above 2: a preference of 2 gives
        // 3 columns, and 4 gives 4. Large screens always use 3. All other sizes use the preference
        // as is, and the !! throws if it returns null.
        var columns = 3
        Log.d("FRAGMENT","Screen = ${screenSize} && Screen Large ${Configuration.SCREENLAYOUT_SIZE_XLARGE}")
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            if (MainApp.prefs.eventCols()!! > 2) columns = MainApp.prefs.eventCols()!!
        }else if(screenSize != Configuration.SCREENLAYOUT_SIZE_LARGE){
            columns = MainApp.prefs.eventCols()!!
        }
        binding.recyclerviewEvents.apply {
            adapter = myAdapter
            layoutManager =
                GridLayoutManager(this@NotificationFragment.context, columns)
        }
    }

    fun EventChanged() {
        val db = FirebaseFirestore.getInstance()
        var myList: List<EventsItem>
        // One document per signed-in user, keyed by uid; the !! throws if no user is set when this
        // runs.
        val docRef = db.collection("notifications").document(MainApp.currentUser!!.uid)
        docRef.get().addOnCompleteListener { task->
            // A failed read, such as one made offline with nothing cached, leaves the list as it is.
            if (!task.isSuccessful) return@addOnCompleteListener
            val result = task.result
            val rawData = result.data
            // A user's document exists only once something wrote to it, such as the device token.
            for(entry in rawData.orEmpty().entries){
                val value = entry.value
                Log.d("EVENTS","NEW DOCUMENT are " + value)
            }
            // Yields null when the document does not exist, and then nothing is shown or deleted.
            val notificationEvents = result.toObject(NotificationEvents::class.java)
            notificationEvents?.let{ event ->
                for (i in event.event.values){
                    val endTime = i.endTime
                    Log.d("EVENTS","VALUES are : " + endTime)
                }

                // Row order follows the iteration order of the event map's values, after the
                // events shown before this screen was recreated.
                myList = shown + event.event.values.toList()
                shown = myList
                Log.d("EVENTS", "EVENNT DATA ${event}")

                myAdapter.setData(myList)
                // Removes the whole event map only after the events are in shown and the adapter,
                // so a later read or restore does not show them twice.
                docRef.update(hashMapOf<String, Any>("event" to FieldValue.delete())).addOnCompleteListener {

                }
            }
        }
    }
}
