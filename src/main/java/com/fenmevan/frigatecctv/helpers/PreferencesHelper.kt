package com.fenmevan.frigatecctv.helpers

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

class PreferencesHelper(context: Context) {

    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    fun address() = prefs.getString("address","127.0.0.1")

    fun port(): Int? {
        // An unset key yields "5000" and so 5000; a stored non-numeric string throws
        // NumberFormatException.
        val r =  prefs.getString("port", "5000")
        return r?.toInt()
    }

    fun httpAuth() = prefs.getBoolean("httpAuth", false)

    fun username() = prefs.getString("username", "")

    fun password() = prefs.getString("password", "")

    /**
     * A bare scheme; callers add "://" themselves.
     */
    fun scheme() = prefs.getString("scheme","http")

    fun vlc() = prefs.getBoolean("VLC",false)

    /**
     * Returns "" until setProVersion has stored a value.
     */
    fun proUser() = prefs.getString("PROVERSION", "")

    fun cameraCols(): Int? {
        // Parsed like port; the defaults are 1 camera column and 2 event columns.
        val r = prefs.getString("cameraCols","1")
        return r?.toInt()
    }

    fun eventCols(): Int? {
        val r = prefs.getString("eventCols","2")
        return r?.toInt()
    }

    fun setProVersion(value:String){
        // apply updates memory at once and writes to disk in the background.
        prefs.edit().putString("PROVERSION",value).apply()
    }



}
