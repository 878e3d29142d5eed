/*
 * Shows a grid of camera snapshots from the configured server. Loading starts in onCreate and
 * again on each pull to refresh through loadCameras. loadCameras resets the grid and asks the
 * activity-scoped view model for cameras. The observer registered in onCreateView then turns the
 * response into one adapter entry per camera, or shows a toast on failure. cameraList is shared
 * between loadCameras and that observer, and the menu items and selected camera are posted to the
 * view model for the host activity's scope.
 */
package com.fenmevan.frigatecctv.ui.fragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.logEvent
import com.fenmevan.frigatecctv.MainApp
import com.fenmevan.frigatecctv.MainViewModel
import com.fenmevan.frigatecctv.MainViewModelFactory
import com.fenmevan.frigatecctv.adapters.CamerasMainAdapterViews
import com.fenmevan.frigatecctv.databinding.FragmentCameraBinding
import com.fenmevan.frigatecctv.models.RvCamerasModel
import com.fenmevan.frigatecctv.repository.Repository

class CameraFragment : Fragment() {

    /**
     * Set in onAttach and used by the lazy adapter, so the adapter must not be touched before the
     * fragment is attached.
     */
    private lateinit var mContext: Context
    private lateinit var binding: FragmentCameraBinding
    val repository = Repository()
    val viewModelFactory = MainViewModelFactory(repository)
    /**
     * Scoped to the host activity, so the cameras response, menu items and selected camera outlive
     * this fragment and are shared with anything else using the activity's view models.
     */
    private val mainViewModel: MainViewModel by activityViewModels()
    /**
     * Cleared both when a load starts and when a response arrives, so entries never pile up across
     * refreshes.
     */
    private var cameraList = ArrayList<RvCamerasModel>()

    private val myAdapter: CamerasMainAdapterViews by lazy {
        CamerasMainAdapterViews(
            mContext
        )
    }

    override fun onAttach(context: Context) {
        mContext = context
        super.onAttach(context)
    }

    companion object {
        @JvmStatic
        fun newInstance() = CameraFragment()
    }

    /**
     * Resets the screen to its empty state and starts a fetch. The result arrives through the
     * observer in onCreateView, and only that observer shows the grid again.
     */
    private fun loadCameras() {
        binding.rvCameraList.visibility = View.GONE
        binding.emptyView.visibility = View.VISIBLE
        cameraList.clear()


        // With no address set, the list stays cleared and the empty view shown, and no request is
        // sent, so a pull to refresh ends here.
        if (MainApp.prefs.address() == "unset") {
            binding.swipeRefresh.isRefreshing = false
            return
        }

        // Pushes the now empty list so old cards disappear while the request runs.
        myAdapter.setData(cameraList)
        myAdapter.notifyDataSetChanged()
        mainViewModel.getCameras()

    }

    private fun setupRecyclerview() {
        binding.rvCameraList.removeAllViews()
        binding.rvCameraList.adapter = myAdapter
        // The span count comes from the stored camera column preference, and the !! throws if that
        // preference is null.
        binding.rvCameraList.layoutManager =
            GridLayoutManager(context, MainApp.prefs.cameraCols()!!)
    }


    /**
     * Runs before onCreateView, so binding exists when the view is returned. The first request is
     * sent before the observer is registered, and LiveData still delivers the latest value once
     * the observer becomes active.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        binding = FragmentCameraBinding.inflate(layoutInflater)

        setupRecyclerview()
        loadCameras()

        binding.swipeRefresh.setOnRefreshListener {
            Log.d("SWIPE", "SWIPE STARTED")
            loadCameras()
        }

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Tied to the view lifecycle, so updates stop when the view is destroyed.
        mainViewModel.camerasResponse.observe(viewLifecycleOwner) { response ->
            if (response.isSuccessful) {
                MainApp.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                    param(FirebaseAnalytics.Param.ITEM_ID, 0L)
                    param(FirebaseAnalytics.Param.ITEM_NAME, "Cameras Loaded")
                    param(FirebaseAnalytics.Param.CONTENT_TYPE, "Main Activity")

                }
                cameraList.clear()

                // A missing body or empty camera map stops here, with the refresh indicator reset.
                if ((response.body()?.cameras?.isEmpty() == true) || response.body() == null) {
                    Toast.makeText(mContext, "No Cameras found in config", Toast.LENGTH_SHORT).show()
                    binding.swipeRefresh.isRefreshing = false
                    return@observe
                }

                // Hands the tracked object names from the server config to the shared view model
                // for the menu.
                mainViewModel.menuItems.postValue(response.body()?.objects?.track)

                for ((key, _) in response.body()!!.cameras) {
                    cameraList.add(
                        RvCamerasModel(
                            key,
                            MainApp.prefs.scheme() + "://" + MainApp.prefs.address() + ":" + MainApp.prefs.port() + "/api/" + key + "/latest.jpg", " ",
                            CamerasMainAdapterViews.VIEW_TYPE_CAMERA
                        )
                    )
                }
                // When the stored pro value is empty, only the first camera is kept, followed by
                // an Upgrade to PRO entry of view type 2, and that camera becomes the selected
                // one. Otherwise every camera is shown. The empty check above guarantees index 0
                // exists.
                val camListFinal: MutableList<RvCamerasModel> = if (MainApp.prefs.proUser() == "") {
                    val list = cameraList.subList(0, 1)
                    list.add(RvCamerasModel("Upgrade to PRO", "", " ", 2))
                    mainViewModel.selectedCamera.postValue(list[0].cameraName)
                    Log.d("MENU", "camera name = ${list[0].cameraName}")
                    list
                }  else cameraList


                binding.rvCameraList.visibility = View.VISIBLE
                binding.emptyView.visibility = View.GONE
                myAdapter.setData(camListFinal)
                myAdapter.notifyDataSetChanged()
            } else if (response.code() == 408) {
                Toast.makeText(
                    context,
                    "Connection Error : " + response.message(),
                    Toast.LENGTH_SHORT
                ).show()
            } else if (response.code() == 401) {
                Toast.makeText(context, "Authentication Error", Toast.LENGTH_SHORT).show()
            } else {
                Log.d("MAIN", "Respone: ${response.errorBody()}, response2:" + response.code())
                Toast.makeText(
                    context,
                    "Connection Error : " + response.errorBody(),
                    Toast.LENGTH_SHORT
                ).show()
            }
            // Stops the swipe spinner for every other outcome.
            binding.swipeRefresh.isRefreshing = false

        }

        return binding.root
    }
}
