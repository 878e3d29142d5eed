/*
 * Runs the main screen: a navigation drawer whose items swap fragments in one shared container,
 * plus entry points that fragments call to play a live feed or an event clip, download a clip,
 * delete an event or open the purchase screen. Sign-in state flows through viewmodel.userInfo.
 * onCreate posts the current Firebase user, and the observer from UserInfoUpdate shows the login
 * fragment for null, or the camera fragment, drawer toggle and notification setup for a signed-in
 * user. The drawer's event submenu is built by setupMenu from viewmodel.menuItems, and
 * viewmodel.selectedCamera carries the camera picked in eventClicked into later drawer selections.
 * Clip, stream and download URLs are all built from the scheme, address and port in MainApp.prefs.
 */
package com.fenmevan.frigatecctv.ui

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase
import com.fenmevan.frigatecctv.MainApp
import com.fenmevan.frigatecctv.MainViewModel
import com.fenmevan.frigatecctv.MainViewModelFactory
import com.fenmevan.frigatecctv.R
import com.fenmevan.frigatecctv.billing.BillingDataSource
import com.fenmevan.frigatecctv.databinding.ActivityMainBinding
import com.fenmevan.frigatecctv.databinding.LayoutDrawerHeaderBinding
import com.fenmevan.frigatecctv.helpers.NotificationHelper
import com.fenmevan.frigatecctv.models.RvCamerasModel
import com.fenmevan.frigatecctv.repository.Repository
import com.fenmevan.frigatecctv.ui.fragments.CameraFragment
import com.fenmevan.frigatecctv.ui.fragments.EventFragment
import com.fenmevan.frigatecctv.ui.fragments.NotificationFragment
import com.fenmevan.frigatecctv.ui.fragments.StatsFragment
import com.fenmevan.frigatecctv.ui.fragments.loginFragment
import java.util.Locale

class MainActivity : AppCompatActivity() {
    private var cameraList: ArrayList<RvCamerasModel> = arrayListOf()
    /**
     * Created once per activity instance and added under the tag "cameraFrag" only when no
     * fragment with that tag exists yet.
     */
    private val cameraFragment = CameraFragment.newInstance()
    /**
     * Same manager as supportFragmentManager, which the back-stack listener in onCreate uses
     * directly.
     */
    private val fragmentManager = supportFragmentManager

    private lateinit var binding: ActivityMainBinding
    private lateinit var bindHeader: LayoutDrawerHeaderBinding

    private lateinit var viewmodel: MainViewModel

    private lateinit var toggle: ActionBarDrawerToggle

    /** One receiver per download still running; each goes when its download completes. */
    private val downloadReceivers = mutableListOf<BroadcastReceiver>()

    /**
     * Builds a new BillingDataSource and starts billing on every resume, before the superclass
     * call.
     */
    override fun onResume() {
        BillingDataSource(this).initializeBilling()
        super.onResume()
    }

    fun clickedEvent(id: String, context: Context) {
        when (MainApp.prefs.vlc()) {
            true -> {
                // Assigns the activity's own intent property, so getIntent returns this launch
                // intent afterwards.
                intent = Intent(context, StreamVLC::class.java)
            }
            else -> intent = Intent(context, StreamActivity::class.java)
        }

        val path = "${MainApp.prefs.scheme()}://${MainApp.prefs.address()}:" +
                "${MainApp.prefs.port()}/api/events/${id}/clip.mp4"
        Log.d("Main", "Video Event Link $path")
        intent.putExtra("path", path)
        intent.putExtra("stream", "event")
        context.startActivity(intent)
    }

    /**
     * Must run after binding is inflated and before the userInfo observer first fires, because
     * that observer reads toggle, bindHeader and the drawer menu.
     */
    private fun setupDrawer() {
        toggle = ActionBarDrawerToggle(
            this,
            binding.drawerMenu,
            binding.mainContent.toolbar,
            R.string.open,
            R.string.close
        )

        binding.drawerMenu.addDrawerListener(toggle)
        toggle.syncState()

        bindHeader = LayoutDrawerHeaderBinding.inflate(layoutInflater)
        binding.drawerNavMenu.addHeaderView(bindHeader.root)

        bindHeader.imageView5.clipToOutline = true
        bindHeader.menuHeader.minHeight = 150

        // When the proUser pref is the empty string, drawer picks use the camera held in
        // viewmodel.selectedCamera, or "" if none is held; any non-empty pro value always gives
        // "".
        binding.drawerNavMenu.setNavigationItemSelectedListener {
            val selectedCamera = when (MainApp.prefs.proUser()) {
                "" -> {
                    if (viewmodel.selectedCamera.value == null) {
                        ""
                    } else {
                        viewmodel.selectedCamera.value.toString()
                    }

                }
                else -> {
                    ""
                }
            }

            Log.d("MENU", "${it.itemId}")
            Log.d(
                "MENU",
                "Pro User = ${MainApp.prefs.proUser()} and camera size = ${cameraList.size}"
            )
            Log.d("MENU", "Selected camera = $selectedCamera")

            when (it.itemId) {
                // Sign-in replaces the content without a back-stack entry.
                R.id.menuItem_SignIn -> {
                    fragmentManager.beginTransaction()
                        .replace(MainApp().mainFragmentId(binding), loginFragment.newInstance())
                        .commit()
                }
                // Fragments and the back stack are cleared first; posting the now signed-out user
                // then makes the userInfo observer add the login fragment.
                R.id.menuItem_SignOut -> {
                    removeFragments()
                    Firebase.auth.signOut()
                    viewmodel.userInfo.postValue(Firebase.auth.currentUser)

                }
                R.id.menuItem_Stats -> {
                    fragmentManager.beginTransaction()
                        .replace(MainApp().mainFragmentId(binding), StatsFragment.newInstance())
                        .addToBackStack(null)
                        .commit()
                }
                R.id.menuItem_Notifications -> {
                    fragmentManager.beginTransaction()
                        .replace(MainApp().mainFragmentId(binding), NotificationFragment.newInstance())
                        .addToBackStack(null)
                        .commit()
                }
                // Opens the purchase screen; the drawer is closed again below, which has no
                // further effect.
                R.id.menuItem_pro -> {
                    binding.drawerMenu.closeDrawer(GravityCompat.START)
                    startActivity(Intent(this, PurchasePro::class.java))
                }
                else -> {
                    // Any other item is an event-type entry from setupMenu, so its title is
                    // lowercased back to the raw label, for example "Person" to "person".
                    val camera = it.title.toString().lowercase()

                    val eventFragment = EventFragment.newInstance(selectedCamera, camera)
                    // With more than one back-stack entry the event fragment replaces the current
                    // one without another entry, so repeated drawer picks do not pile up on the
                    // back stack.
                    if (fragmentManager.backStackEntryCount > 1) {
                        fragmentManager.beginTransaction()
                            .replace(MainApp().mainFragmentId(binding), eventFragment)
                            .commit()
                    } else {
                        fragmentManager.beginTransaction()
                            .replace(MainApp().mainFragmentId(binding), eventFragment)
                            .addToBackStack(null)
                            .commit()
                    }

                }
            }
            binding.drawerMenu.closeDrawer(GravityCompat.START)
            // Returning true marks the item as selected.
            true
        }
    }

    /**
     * Each fragment is removed in its own asynchronous commit, then popping with a null name and
     * POP_BACK_STACK_INCLUSIVE drops every back-stack entry at once.
     */
    private fun removeFragments() {
        for (fragment in fragmentManager.fragments) {
            fragmentManager.beginTransaction().remove(fragment).commit()
        }

        // Clear the whole back stack
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)

    }

    /**
     * Observing with the activity as owner delivers values only while it is started, and again on
     * each new post, so every branch must be safe to repeat.
     */
    private fun UserInfoUpdate() {
        viewmodel.userInfo.observe(this) { user ->
            val menu = binding.drawerNavMenu.menu

            when (user == null) {
                true -> {
                    toggle.isDrawerIndicatorEnabled = false
                    menu.findItem(R.id.menuItem_SignOut).isVisible = false
                    menu.findItem(R.id.menuItem_SignIn).isVisible = true

                    val loginFragment = loginFragment.newInstance()

                    Log.d("MAIN", "${fragmentManager.backStackEntryCount}")
                    // Any existing fragments and back-stack entries are cleared before login is
                    // shown, so login is the only entry left to go back from.
                    if (fragmentManager.backStackEntryCount >= 1) {
                        removeFragments()
                    }

                    fragmentManager.beginTransaction()
                        .add(MainApp().mainFragmentId(binding), loginFragment)
                        .addToBackStack(null)
                        .commit()
                }
                else -> {
                    // getIdToken(true) forces a token refresh; only when it succeeds are the
                    // notification document and device registration set up.
                    user.getIdToken(true).addOnSuccessListener { result ->
                        Log.d("AUTH_TOKEN", "GetTokenResult received")
                        createNotifications()
                        NotificationHelper().registerDevice()
                    }
                    bindHeader.userDetails.text = "User: ${user.displayName} (${user.uid})"
                    toggle.isDrawerIndicatorEnabled = true
                    // Set synchronously here, before the asynchronous token callback runs
                    // createNotifications, which reads it with a non-null assertion.
                    MainApp.currentUser = user
                    menu.findItem(R.id.menuItem_SignIn).isVisible = false
                    menu.findItem(R.id.menuItem_SignOut).isVisible = true

                    // The tag check stops a second camera fragment being added when userInfo emits
                    // a signed-in user again.
                    if (fragmentManager.findFragmentByTag("cameraFrag") == null) {
                        fragmentManager.beginTransaction()
                            .add(
                                binding.mainContent.fragmentHolder.id,
                                cameraFragment,
                                "cameraFrag"
                            )
                            .commit()
                    }

                    // When MainApp.screenSize is 1, an unfiltered event fragment with an empty
                    // camera and label is also placed in the main container.
                    if (MainApp.screenSize == 1) {
                        Log.d("MAIN", "LARGE SCREEN")
                        val eventFragment = EventFragment.newInstance("", "")
                        fragmentManager.beginTransaction()
                            .replace(MainApp().mainFragmentId(binding), eventFragment)
                            .commit()


                    }

                }
            }

        }

    }

    /**
     * binding is inflated and the view model, observer, toolbar and drawer are set up before
     * setContentView and super.onCreate. The userInfo observer still fires only once the activity
     * is started.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        binding = ActivityMainBinding.inflate(layoutInflater)
        val repository = Repository()
        val viewmodelProviderFactory = MainViewModelFactory(repository)
        viewmodel = ViewModelProvider(this, viewmodelProviderFactory)[MainViewModel::class.java]
        // postValue delivers on the main thread later, so the observer registered just below still
        // receives this first value.
        viewmodel.userInfo.postValue(Firebase.auth.currentUser)

        UserInfoUpdate()

        setSupportActionBar(binding.mainContent.toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        setupDrawer()

        setContentView(binding.root)
        super.onCreate(savedInstanceState)

        // Each new list of event types rebuilds the drawer's event submenu.
        viewmodel.menuItems.observe(this) {
            Log.d("MAINACTIVITY", "MENU ITEMS ADDED")
            setupMenu(it)
        }

        // When the back stack reaches exactly one entry, the held camera is cleared, so later
        // drawer event picks use "".
        supportFragmentManager.addOnBackStackChangedListener {
            if (supportFragmentManager.backStackEntryCount == 1) {
                viewmodel.selectedCamera.postValue(null)
            }
        }
    }


    fun setupMenu(items: List<String>) {
        val menu = binding.drawerNavMenu.menu
        // Hides the purchase entry for any non-empty proUser value.
        if (MainApp.prefs.proUser() != "") {
            menu.findItem(R.id.menuItem_pro).isVisible = false
        }


        val itemMenu = menu.findItem(R.id.events_menu_item)

        if (items.isEmpty()) {
            // An empty list clears any earlier entries and hides the event group; a non-empty
            // list shows it again.
            itemMenu.subMenu.clear()
            menu.setGroupVisible(R.id.eventGroupMenu, false)

        } else menu.setGroupVisible(R.id.eventGroupMenu, true)

        // The submenu is only filled while empty, so a new non-empty list is ignored until an
        // empty list has cleared it.
        if (itemMenu.subMenu.size() == 0) {
            items.forEach {
                // Using the current size as both id and order gives indices 0 to n-1, so
                // getItem(order) finds the entry just added. For example, ["person", "car"] gives
                // "Person" at 0 and "Car" at 1.
                val order = itemMenu.subMenu.size()
                // Capitalise the first letter of the label
                val label =
                    if (it.isNotEmpty()) it[0].let { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() } + it.substring(
                        1
                    ) else it
                itemMenu.subMenu.add(R.id.eventGroupMenu, order, order, label)
                // Icons are chosen on the raw lowercase string; any unmatched type gets the
                // smoke_detector icon.
                when (it) {
                    "person" -> {
                        itemMenu.subMenu.getItem(order).setIcon(R.drawable.ic_person_icon)
                    }
                    "bicycle" -> {
                        itemMenu.subMenu.getItem(order).setIcon(R.drawable.ic_bike_icon)
                    }
                    "car" -> {
                        itemMenu.subMenu.getItem(order).setIcon(R.drawable.ic_car_icon)
                    }
                    "cat" -> {
                        itemMenu.subMenu.getItem(order).setIcon(R.drawable.cat)
                    }
                    "dog" -> {
                        itemMenu.subMenu.getItem(order).setIcon(R.drawable.dog_side)
                    }
                    else -> {
                        itemMenu.subMenu.getItem(order).setIcon(R.drawable.smoke_detector)
                    }
                }
            }
        }
    }


    fun videoClicked(camera: String, context: Context) {
        val address = MainApp.prefs.address()

        val path = when (MainApp.prefs.httpAuth()) {
            true -> {
                "rtmp://$address:1935/live/$camera"
            }
            else -> {
                "rtmp://$address:1935/live/$camera"
            }
        }

        when (MainApp.prefs.vlc()) {
            true -> {
                intent = Intent(context, StreamVLC::class.java)
            }
            else -> intent = Intent(context, StreamActivity::class.java)
        }


        Log.d("MAIN", "path is : $path")
        intent.putExtra("path", path)
        intent.putExtra("stream", "live")
        context.startActivity(intent)

    }

    /**
     * Delegates the deletion to the view model.
     */
    fun deleteEvent(eventId: String, context: Context) {
        viewmodel.deleteEvent(eventId)
    }

    /**
     * Queues the clip with the system DownloadManager and registers a receiver on this activity
     * that reports completion for this download only.
     */
    fun downloadEvent(eventId: String, context: Context) {
        Log.d("DOWNLOAD", "Download clicked")
        var download_id =0L
        val path = "${MainApp.prefs.scheme()}://${MainApp.prefs.address()}:" +
                "${MainApp.prefs.port()}/api/events/$eventId/clip.mp4"

        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val uri = Uri.parse(path)

        val request = DownloadManager.Request(uri)

        // The system notification shows while the download runs and stays after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setTitle("Downloading Event")

        // The id returned by enqueue is captured by the receiver below to match the completion
        // broadcast.
        download_id = downloadManager.enqueue(request)
        Toast.makeText(context, "Download Started", Toast.LENGTH_SHORT).show()
    registerReceiver(object: BroadcastReceiver(){
        override fun onReceive(receiverContext: Context?, intent: Intent?) {
            // A missing extra gives -1 and a null intent gives null, and neither matches a real
            // enqueued id, so broadcasts for other downloads are ignored.
            val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            if (id == download_id) {
                Toast.makeText(context,"Download Completed", Toast.LENGTH_SHORT).show()
                // The receiver unregisters itself and leaves the list, so onDestroy does not
                // unregister it a second time.
                unregisterReceiver(this)
                downloadReceivers.remove(this)
            }
        }
    }.also { downloadReceivers.add(it) }, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    }

    /**
     * Shows events for the tapped camera with a back-stack entry and holds that camera for later
     * drawer picks.
     */
    fun eventClicked(camera: String) {
        val eventFragment = EventFragment.newInstance(camera, "")

        fragmentManager.beginTransaction()
            .replace(MainApp().mainFragmentId(binding), eventFragment)
            .addToBackStack(null)
            .commit()

        viewmodel.selectedCamera.postValue(camera)

    }

    fun upgradeClicked(context: Context) {
        context.startActivity(Intent(context, PurchasePro::class.java))
    }

    /**
     * Returning true shows the inflated options menu.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.mainmenu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_settings -> {
                startActivity(Intent(this, SettingsActivity::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Only for a non-empty proUser value, reads notifications/<uid> in Firestore and, if the
     * document does not exist, creates it with "active" set to the string "true". A failed read
     * does nothing.
     */
    fun createNotifications() {
        when (MainApp.prefs.proUser()) {
            "" -> return
            else -> {
                val user = MainApp.currentUser
                val db = FirebaseFirestore.getInstance().collection("notifications")

                val doc= db.document(user!!.uid)
                doc.get().addOnCompleteListener {
                    when (it.isSuccessful) {
                        true -> {
                            when (it.result.exists()) {
                                true -> {
                                    Log.d("NOTIFICATION", "Doc exsits")
                                }
                                else -> {
                                    val data = hashMapOf(
                                        "active" to "true"
                                    )
                                    doc.set(data)

                                }

                            }

                        }
                        else -> {}
                    }
                }
            }
        }
    }

    /**
     * Reloads the camera list each time the activity comes back from the stopped state.
     */
    override fun onRestart() {
        viewmodel.getCameras()
        super.onRestart()
    }

    /**
     * Unregisters the receivers of downloads that have not completed, so none outlives the
     * activity.
     */
    override fun onDestroy() {
        downloadReceivers.forEach { unregisterReceiver(it) }
        super.onDestroy()
    }

}
