/*
 * Holds LiveData for the UI. Each fetch launches a coroutine in viewModelScope, calls the
 * repository and stores the Retrofit Response in its LiveData. viewModelScope runs on the main
 * dispatcher, so assigning .value is allowed there, and pending work is cancelled when the
 * ViewModel is cleared. getUser makes sure a Firebase user exists, signing in anonymously if none
 * is present.
 */
package com.fenmevan.frigatecctv

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.fenmevan.frigatecctv.models.Cameras
import com.fenmevan.frigatecctv.models.Events
import com.fenmevan.frigatecctv.models.Stats
import com.fenmevan.frigatecctv.repository.Repository
import kotlinx.coroutines.launch
import retrofit2.Response

class MainViewModel(private val repository: Repository): ViewModel() {

    /**
     * Whole Responses are stored, so observers must check isSuccessful and body themselves.
     */
    val camerasResponse =  MutableLiveData<Response<Cameras>>()
    val eventsResponse =  MutableLiveData<Response<Events>>()
    val statsResponse = MutableLiveData<Response<Stats>>()
    var userInfo = MutableLiveData<FirebaseUser>()
    var menuItems = MutableLiveData<List<String>>()
    var selectedCamera = MutableLiveData<String>()
    var mosquittoConnection = MutableLiveData<String>()
    /**
     * Holds the single-event lookup, kept apart from the list in eventsResponse.
     */
    val eventResponse = MutableLiveData<Response<Events>>()

    fun getCameras() {
        viewModelScope.launch {
            val response = repository.getCameras()
            camerasResponse.value = response
        }
    }

    fun getEvent(id: String) {
        viewModelScope.launch {
            val response = repository.getEvent(id)
            eventResponse.value = response
        }
    }

    /**
     * A null camera or label is passed through unchanged, and the repository decides what null
     * means.
     */
    fun getEvents(camera: String?, limit: Int, label: String?) {
        viewModelScope.launch {
            val response = repository.getEvents(camera, limit, label)
            Log.d("VIEWMODEL", response.toString())
            eventsResponse.value = response
        }

    }

    fun getStats() {
        viewModelScope.launch {
            val response = repository.getStats()
            statsResponse.value = response
        }
    }

    /**
     * The result is discarded and no LiveData changes, so callers must refetch to see the
     * deletion.
     */
    fun deleteEvent(id: String) {
        viewModelScope.launch {
            repository.deleteEvent(id)
        }
    }

    fun getUser() {
        viewModelScope.launch {
            val auth = Firebase.auth
            // Firebase.firestore returns the same default instance that MainApp set at startup.
            MainApp.firestore = Firebase.firestore


            if (auth.currentUser == null) {
                // On failure nothing is posted, and userInfo keeps its previous value.
                auth.signInAnonymously()
                        .addOnCompleteListener(){ task ->
                            if (task.isSuccessful) {
                                userInfo.postValue(auth.currentUser)
                                MainApp.currentUser = auth.currentUser
                            }
                        }
            }
            else {
                // Only the sign-in branch above also assigns MainApp.currentUser.
                userInfo.postValue(auth.currentUser)
            }
        }
    }

}
