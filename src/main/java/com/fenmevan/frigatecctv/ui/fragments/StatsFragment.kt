/*
 * Lists storage usage per location, one row each, from stats held by the activity-scoped
 * MainViewModel. onCreate inflates the binding, asks the view model to load stats and attaches the
 * adapter. onCreateView then observes the stats response for the view's lifetime. Each successful
 * response refills the adapter from its storage map.
 */
package com.fenmevan.frigatecctv.ui.fragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import com.fenmevan.frigatecctv.MainViewModel
import com.fenmevan.frigatecctv.MainViewModelFactory
import com.fenmevan.frigatecctv.adapters.StatsMainAdapter
import com.fenmevan.frigatecctv.databinding.FragmentStatsBinding
import com.fenmevan.frigatecctv.models.Space
import com.fenmevan.frigatecctv.repository.Repository

class StatsFragment : Fragment() {

private lateinit var binding : FragmentStatsBinding
private lateinit var mContext: Context
val repository = Repository()
val viewModelFactory = MainViewModelFactory(repository)
/**
 * Shared with the hosting activity, so this view model and its stats response outlive the
 * fragment's recreation.
 */
private val mainViewModel by activityViewModels<MainViewModel>()
private val myAdapter by lazy {
    StatsMainAdapter(mContext)
}
override fun onAttach(context: Context) {
    mContext = context
    super.onAttach(context)
}

companion object {
    @JvmStatic
    fun newInstance() = StatsFragment()
}

override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Inflated once in onCreate rather than in onCreateView, so onCreateView returns this same
    // root.
    binding = FragmentStatsBinding.inflate(layoutInflater)
    mainViewModel.getStats()
    setupRecyclerview(binding)
}

override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?,
): View? {
    val myList : MutableList<Space> = mutableListOf()
        // Tied to viewLifecycleOwner, so the observer goes away with the view. An unsuccessful
        // response leaves the adapter's previous rows in place.
        mainViewModel.statsResponse.observe(viewLifecycleOwner) { response ->
            Log.d("STATS","DATA CHANGED")
            if (response.isSuccessful) {
                Log.d("STATS","DATA Success")
                myList.clear()
                // The !! throws if a successful response has no body. Each map key is copied into
                // its value's location, so every row carries the name of the storage entry it
                // describes.
                response.body()!!.service.storage.iterator().forEach { entry ->
                        entry.value.location = entry.key
                        myList.add(entry.value)
                }
                    Log.d("STATS","DATA CHANGED LIST = ${myList}")


                // myList is shared across emissions, so it is cleared before each response fills it.
                myAdapter.setData(myList)

            }
        }
    return binding.root


}



private fun setupRecyclerview(binding: FragmentStatsBinding) {
    binding.recyclerviewStats.apply {
        adapter = myAdapter
        layoutManager =
            GridLayoutManager(this@StatsFragment.context, 1)
    }
}

}
