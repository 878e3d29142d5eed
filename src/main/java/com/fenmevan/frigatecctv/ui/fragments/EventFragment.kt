/*
 * Lists events from the server in a grid, optionally narrowed to one camera and one label passed
 * in through the fragment arguments. onCreate reads those arguments. onCreateView then obtains a
 * view model scoped to this fragment, requests events and observes the response, and a pull to
 * refresh repeats the same request. The context, view model and adapter are top-level values, so
 * every instance of the fragment shares them.
 */
package com.fenmevan.frigatecctv.ui.fragments

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import com.fenmevan.frigatecctv.MainApp
import com.fenmevan.frigatecctv.MainViewModel
import com.fenmevan.frigatecctv.MainViewModelFactory
import com.fenmevan.frigatecctv.adapters.EventsMainAdapter
import com.fenmevan.frigatecctv.databinding.FragmentEventBinding
import com.fenmevan.frigatecctv.repository.Repository

/**
 * Bundle keys written by newInstance and read back in onCreate.
 */
internal const val CAMERA = "Camera"
internal const val LABEL = "label"

internal lateinit var mContext: Context

internal lateinit var viewmodel: MainViewModel

/**
 * Built once, on first use, with whatever context mContext holds at that moment. Every later
 * EventFragment reuses this same adapter.
 */
internal val myAdapter: EventsMainAdapter by lazy { EventsMainAdapter(mContext) }

class EventFragment : Fragment() {

    private var camera: String? = null
    private var label: String? = null

    override fun onAttach(context: Context) {
        mContext = context
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            camera = it.getString(CAMERA)
            label = it.getString(LABEL)
        }
        // Empty strings from newInstance become null before they reach getEvents.
        if (label == "") label = null
        if (camera == "") camera = null

    }

    companion object {
        @JvmStatic
        fun newInstance(cameraName: String, labelName: String) =
            EventFragment().apply {
                arguments = Bundle().apply {
                    putString(CAMERA, cameraName)
                    putString(LABEL, labelName)
                }
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Log.d("FRAGMENT", "ON CREATED CALLED")

        val binding = FragmentEventBinding.inflate(layoutInflater)

        super.onCreate(savedInstanceState)

        binding.swipeRefreshEvents.setOnRefreshListener {
            // Repeats the initial request with the same arguments, and the observer below stops
            // the spinner.
            viewmodel.getEvents(camera, 60, label)
        }

        // set up view model
        val repository = Repository()
        val viewModelFactory = MainViewModelFactory(repository)
        // Uses this fragment's own store, so unlike the activity-scoped model in CameraFragment,
        // each new fragment instance gets its own model and events response.
        viewmodel =
            ViewModelProvider(this.viewModelStore, viewModelFactory).get(MainViewModel::class.java)
        viewmodel.getEvents(camera, 60, label)

        setupRecyclerview(binding)
        viewmodel.eventsResponse.observe(viewLifecycleOwner, { response ->
            Log.d("FRAGMENT", "VIEW MODEL RESPOSE $response")
            if (response.isSuccessful) {
                // The !! throws if a successful response has no body.
                myAdapter.setData(response.body()!!)
            } else {
                Toast.makeText(context, "Error ${response.code()}", Toast.LENGTH_SHORT).show()
            }
            binding.swipeRefreshEvents.isRefreshing = false
        })

        return binding.root
    }

    private fun setupRecyclerview(binding: FragmentEventBinding) {
        Log.d("FRAGMENT", "SETUP RECYCLER VIEW")
        // The column count depends on the screen size bucket. Large keeps 3, extra large uses the
        // eventCols preference only when it is above 2, and every other size uses it as is. For
        // example, eventCols 2 gives 3 columns on extra large but 2 on a normal screen.
        val screenLayout: Int = resources.configuration.screenLayout
        val screenSize = screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        Log.d("FRAGMENT", "Screen = $screenSize && Screen Large ${Configuration.SCREENLAYOUT_SIZE_XLARGE}")
        var columns = 3
        when (screenSize) {
            // large screens keep three columns
            Configuration.SCREENLAYOUT_SIZE_LARGE -> {}
            Configuration.SCREENLAYOUT_SIZE_XLARGE -> if (MainApp.prefs.eventCols()!! > 2)
                columns = MainApp.prefs.eventCols()!!
            else -> columns = MainApp.prefs.eventCols()!!
        }
        binding.recyclerviewEvents.adapter = myAdapter
        binding.recyclerviewEvents.layoutManager =
            GridLayoutManager(context, columns)
    }
}
