/*
 * Declares the server API endpoints relative to the Retrofit base URL; each is a suspend call
 * returning a Response whose body Gson parses into the model types.
 */
package com.fenmevan.frigatecctv.apiGet

import com.fenmevan.frigatecctv.models.Cameras
import com.fenmevan.frigatecctv.models.Events
import com.fenmevan.frigatecctv.models.Stats
import retrofit2.Response
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface INetworkAPI {

    @GET("api/config")
    suspend fun getAllCameras(): Response<Cameras>

    @GET("api/stats")
    suspend fun getStats(): Response<Stats>

    /**
     * Retrofit leaves out a query parameter whose value is null, so the camera and label filters
     * are optional while limit is always sent.
     */
    @GET("api/events")
    suspend fun getAllEvents(
        @Query("camera") camera: String?, @Query("limit") limit: Int,
        @Query("label") label: String?
    ): Response<Events>

    @GET("api/event/{id}")
    suspend fun getEvent(@Path("id") id: String): Response<Events>

    @DELETE("api/events/{id}")
    suspend fun deleteEvent(@Path("id") id: String)

}
