/*
 * Thin suspend wrappers that pass each camera, event and stats request to the shared
 * RetrofitInstance.api client. They hand back its Response as is, so callers check success and
 * body themselves.
 */
package com.fenmevan.frigatecctv.repository

import com.fenmevan.frigatecctv.apiGet.RetrofitInstance
import com.fenmevan.frigatecctv.models.Cameras
import com.fenmevan.frigatecctv.models.Events
import com.fenmevan.frigatecctv.models.Stats
import retrofit2.Response

class Repository {

    suspend fun getCameras () : Response<Cameras>{
        return RetrofitInstance.api.getAllCameras()
    }

    /**
     * A null camera or label is passed straight through to the API call.
     */
    suspend fun getEvents (camera:String?,limit:Int,label:String?) : Response<Events>{
        return RetrofitInstance.api.getAllEvents(camera,limit,label)
    }

    suspend fun getStats() : Response<Stats>{
        return RetrofitInstance.api.getStats()
    }

    suspend fun getEvent(id:String) : Response<Events>{
        return RetrofitInstance.api.getEvent(id)
    }

    /**
     * The response is dropped, so callers learn nothing about whether the delete succeeded.
     */
    suspend fun deleteEvent(id: String){
        RetrofitInstance.api.deleteEvent(id)
    }
}
