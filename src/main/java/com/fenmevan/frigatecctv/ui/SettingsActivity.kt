/*
 * Settings screen that hosts a preference fragment built from root_preferences, with a toolbar
 * whose up arrow closes the activity. The fragment rejects server addresses starting with "http"
 * and shows a toast instead. It also gives the port field a numeric keyboard.
 */
package com.fenmevan.frigatecctv.ui

import android.net.InetAddresses
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.util.Patterns
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import com.fenmevan.frigatecctv.R

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        // After a recreation such as rotation, the fragment manager restores the existing
        // fragment, so adding a new one only on first creation avoids replacing the restored one.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.settings, SettingsFragment())
                .commit()
        }
        setupToolbar()
    }

    class SettingsFragment : PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey)

            val address = findPreference<EditTextPreference>("address")
            val port = findPreference<EditTextPreference>("port")

            // Returning false from this listener leaves the stored address unchanged, while true
            // lets the new value be saved.
            address?.setOnPreferenceChangeListener { preference, newValue ->
                var isValid = false

                Log.d("SETTINGS",preference.summary.toString())

                // Add custom message when value is incorrect
                if (newValue.toString().startsWith("http")) {
                    Toast.makeText(
                        activity,
                        "URL should not contain HTTP:// or HTTPS://",
                        Toast.LENGTH_SHORT).show()
                } else{
                    isValid = true
                }

                isValid
            }
            // This only changes the input type of the edit field; the preference still stores the
            // port as a string.
            port?.setOnBindEditTextListener(EditTextPreference.OnBindEditTextListener {

                 it.inputType = InputType.TYPE_CLASS_NUMBER
            })
        }

    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar_settings))
        // The title is hidden, leaving just the up arrow on the toolbar.
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        this.finish()
        return super.onSupportNavigateUp()
    }

    /**
     * On API 29 and above, InetAddresses.isNumericAddress accepts IPv4 and IPv6 literals, while
     * older versions fall back to the Patterns.IP_ADDRESS regular expression.
     */
    fun isIpValid(ip: String): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            InetAddresses.isNumericAddress(ip)
        } else {
            Patterns.IP_ADDRESS.matcher(ip).matches()
        }
    }
}
