/*
 * Holds one process-wide OkHttp client and a lazily built Retrofit service. The base URL is fixed
 * on first use, but HostSelectionInterceptor replaces scheme, host and port on every request, so
 * the base URL mainly gives relative paths a parseable root.
 */
package com.fenmevan.frigatecctv.apiGet

import android.content.SharedPreferences
import android.util.Log
import androidx.preference.PreferenceManager
import com.fenmevan.frigatecctv.MainApp
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object RetrofitInstance {


    val pref: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(MainApp.appContext)
    var address = MainApp.prefs.address()
    /**
     * Read once, when the object is initialized; later preference changes do not update it.
     */
    val port = pref.getString("port", "5000")!!.toInt()

    val client =
        OkHttpClient.Builder().connectTimeout(
            10, TimeUnit.SECONDS
        ).addInterceptor(
            HostSelectionInterceptor()
        ).cache(null).build()

    val retrofit by lazy {
        Log.d("RETROFIT", address!!)
        // An empty address is swapped for a loopback host so that baseUrl receives a URL with a
        // host.
        if (address == "") address = "127.0.0.1"
        Retrofit.Builder()
            .baseUrl("http://$address:$port")
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()


    }
    val api: INetworkAPI by lazy {
        retrofit.create(INetworkAPI::class.java)
    }
}
