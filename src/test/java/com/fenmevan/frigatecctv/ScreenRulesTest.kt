/*
 * Checks screen rules with no NVR server answering: the drawer's label menu, which camera a label
 * pick passes on, storage size units, event grid columns by screen size, refusal of addresses with
 * a scheme, pinch zoom on the player, push alerts and the notifications list built from Firestore.
 * Helper functions build a signed-in MainActivity, place one fragment and read back its arguments,
 * columns or rows.
 */
package com.fenmevan.frigatecctv

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenmevan.frigatecctv.adapters.StatsMainAdapter
import com.fenmevan.frigatecctv.helpers.FirebaseMessagingService
import com.fenmevan.frigatecctv.models.Space
import com.fenmevan.frigatecctv.repository.Repository
import com.fenmevan.frigatecctv.ui.MainActivity
import com.fenmevan.frigatecctv.ui.SettingsActivity
import com.fenmevan.frigatecctv.ui.StreamActivity
import com.fenmevan.frigatecctv.ui.fragments.EventFragment
import com.fenmevan.frigatecctv.ui.fragments.NotificationFragment
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class ScreenRulesTest {

    /** No NVR server answers these tests. */
    @Before
    fun noServer() = setPref("port", ServerSocket(0).use { it.localPort })

    /**
     * The drawer's menu, driven by item id as taps on it would.
     */
    private fun drawer(main: MainActivity) = main.findViewById<NavigationView>(R.id.drawerNavMenu).menu

    @Test
    fun labelMenuIsCapitalisedWithIconsByRawLabelFilledOnceAndHiddenOnlyWhileEmpty() {
        // Three labels fill the menu; the second call with car must change nothing.
        val main = signedInMain()
        val events = drawer(main).findItem(R.id.events_menu_item)
        main.setupMenu(listOf("person", "dog", "bird"))
        main.setupMenu(listOf("car"))
        val items = (0 until events.subMenu!!.size()).map { events.subMenu!!.getItem(it) }
        assertEquals(listOf("Person", "Dog", "Bird"), items.map { it.title.toString() })
        // Icons go by raw label: person, dog and bird map to these three drawables.
        val icons = listOf(R.drawable.ic_person_icon, R.drawable.dog_side, R.drawable.smoke_detector)
        icons.forEachIndexed { i, icon ->
            assertEquals(main.getDrawable(icon)!!.constantState, items[i].icon!!.constantState)
        }

        // An empty list clears the items and hides the menu entry.
        main.setupMenu(emptyList())
        assertEquals(0, events.subMenu!!.size())
        assertFalse(events.isVisible)
        main.setupMenu(listOf("car"))
        // Hidden only while empty: a new label shows it again.
        assertTrue(events.isVisible)
    }

    /**
     * Picks the person label as a free or pro user with driveway selected, and returns the
     * arguments of the fragment it opens.
     */
    private fun pickLabel(pro: Boolean): Bundle {
        if (pro) MainApp.prefs.setProVersion("test-token")
        val main = signedInMain()
        main.setupMenu(listOf("person"))
        ViewModelProvider(main, MainViewModelFactory(Repository()))[MainViewModel::class.java].selectedCamera.value = "driveway"
        // Id 0 reaches the person item that setupMenu added.
        drawer(main).performIdentifierAction(0, 0)
        idle()
        return main.supportFragmentManager.findFragmentById(R.id.fragmentHolder)!!.requireArguments()
    }

    @Test
    fun theDrawerPassesTheSelectedCameraOnlyForFreeUsers() {
        val free = pickLabel(pro = false)
        // Free users get the selected camera; pro users get "" and see every camera.
        assertEquals("driveway" to "person", free.getString("Camera") to free.getString("label"))
        assertEquals("" to "person", pickLabel(pro = true).let { it.getString("Camera") to it.getString("label") })
    }

    @Test
    fun storageSizesTurnToGbAbove1024Mb() {
        val adapter = StatsMainAdapter(RuntimeEnvironment.getApplication())
        // free 1024 stays in Mb because only values above 1024 switch, total 1536 becomes 1.5 Gb
        // shown rounded as "2 Gb", and used 512.4 shows as "512Mb".
        adapter.setData(listOf(Space(free = 1024f, mount_type = "ext4", total = 1536f, used = 512.4f, location = "/media")))
        val row = adapter.onCreateViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), 0)
        adapter.onBindViewHolder(row, 0)
        val text = { id: Int -> row.itemView.findViewById<TextView>(id).text.toString() }
        assertEquals(listOf("1024Mb", "2 Gb", "512Mb"), listOf(text(R.id.textFreeSpace), text(R.id.textTotalSpace), text(R.id.textUsedSpace)))
    }

    private fun columns(fragment: Fragment): Int {
        val main = signedInMain()
        // A document for the signed-in user, so the notifications screen has one to read.
        FirebaseFirestore.getInstance().collection("notifications").document(MainApp.currentUser!!.uid).set(mapOf("active" to "true"))
        main.supportFragmentManager.beginTransaction().replace(R.id.fragmentHolder, fragment).commitNow()
        idle()
        // The notifications screen's root is the list itself; the events screen holds it inside
        // its refresh layout.
        val list = fragment.requireView().let { it as? RecyclerView ?: it.findViewById(R.id.recyclerviewEvents) }
        return (list.layoutManager as GridLayoutManager).spanCount
    }

    @Test
    fun phonesTakeTheEventColumnsSetting() {
        // The setting is stored as a string.
        setPref("eventCols", "4")
        assertEquals(4, columns(EventFragment.newInstance("", "")))
        assertEquals(4, columns(NotificationFragment.newInstance()))
    }

    @Test
    @Config(qualifiers = "xlarge")
    fun extraLargeScreensKeepThreeColumnsUnlessTheSettingIsMore() {
        // Extra-large screens default to three columns, and the setting wins only when it is
        // larger.
        assertEquals(3, columns(EventFragment.newInstance("", "")))
        setPref("eventCols", "4")
        assertEquals(4, columns(NotificationFragment.newInstance()))
    }

    @Test
    fun anAddressWithASchemeIsRefused() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        idle()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        val address = fragment.findPreference<EditTextPreference>("address")!!
        // Listener returns false for an address with a scheme, so the change is rejected and a
        // toast explains why.
        assertFalse(address.callChangeListener("http://nvr.local"))
        assertEquals("URL should not contain HTTP:// or HTTPS://", ShadowToast.getTextOfLatestToast())
        assertTrue(address.callChangeListener("nvr.local"))
    }

    /**
     * Two fingers centred at x 500 spread from one span to another in five moves, 20 ms apart; 200
     * to 600 gives spans 280, 360, 440, 520 and 600.
     */
    private fun pinch(stream: StreamActivity, from: Float, to: Float) {
        val start = SystemClock.uptimeMillis()
        fun event(time: Long, action: Int, span: Float, pointers: Int = 2): MotionEvent {
            val properties = Array(pointers) { MotionEvent.PointerProperties().apply { id = it } }
            val coords = Array(pointers) { MotionEvent.PointerCoords().apply { x = 500f + (if (it == 0) -span else span) / 2; y = 800f } }
            return MotionEvent.obtain(start, start + time, action, pointers, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        }
        // The first finger goes down alone, so this event has one pointer.
        stream.onTouchEvent(event(0, MotionEvent.ACTION_DOWN, from, 1))
        // Second finger down, with pointer index 1 carried in the action bits.
        stream.onTouchEvent(event(10, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), from))
        for (step in 1..5) stream.onTouchEvent(event(10L + 20 * step, MotionEvent.ACTION_MOVE, from + (to - from) * step / 5))
        stream.onTouchEvent(event(200, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), to))
    }

    @Test
    fun spreadingZoomsTheVideoAndPinchingFitsIt() {
        val clip = Intent(RuntimeEnvironment.getApplication(), StreamActivity::class.java)
            .putExtra("path", "http://127.0.0.1:9/api/events/1/clip.mp4").putExtra("stream", "event")
        val stream = Robolectric.buildActivity(StreamActivity::class.java, clip).setup().get()
        val player = stream.findViewById<PlayerView>(R.id.exoPlayer)
        // Spreading switches the player to zoom mode; pinching back returns it to fit.
        pinch(stream, 200f, 600f)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, player.resizeMode)
        pinch(stream, 600f, 200f)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, player.resizeMode)
    }

    @Test
    fun aPushMessagePostsTheAlertOnChannel1000ThatOpensMain() {
        // The service is created through Robolectric and fed a message directly, so no push
        // service is involved.
        val service = Robolectric.setupService(FirebaseMessagingService::class.java)
        service.onMessageReceived(RemoteMessage.Builder("alerts@fcm.googleapis.com")
            .addData("camera", "driveway").addData("endtime", "1765853630").addData("label", "car").addData("id", "e1").build())
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val alert = shadowOf(manager).allNotifications.single()
        // The alert must go on channel "1000".
        assertEquals("1000", alert.channelId)
        // The custom content view is inflated so its title and label text can be read.
        val view = alert.contentView.apply(RuntimeEnvironment.getApplication(), FrameLayout(RuntimeEnvironment.getApplication()))
        assertEquals("driveway", view.findViewById<TextView>(R.id.notification_title).text.toString())
        assertEquals("car", view.findViewById<TextView>(R.id.notification_motion).text.toString())
        // Tapping the alert opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(alert.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun theNotificationsListShowsTheStoredEventsThenDropsThemAndKeepsThemWhenRecreated() {
        // UTC fixes the time text expected below.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        Firebase.auth.signInAnonymously()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().visible()
        val main = screen.get()
        idle()
        // Another user signs in, whose document the device token has not made yet.
        MainApp.currentUser = Firebase.auth.signInAnonymously().result.user
        // The new user has no document yet, so the list is empty.
        drawer(main).performIdentifierAction(R.id.menuItem_Notifications, 0)
        idle()
        assertEquals(0, main.findViewById<RecyclerView>(R.id.recyclerviewEvents).adapter!!.itemCount)
        val doc = FirebaseFirestore.getInstance().collection("notifications").document(MainApp.currentUser!!.uid)
        // top_score 0.912 shows as "91 %" and start_time 1765853600.0 as "16-12-2025 02:53:20".
        val event = mapOf("id" to "e1", "camera" to "driveway", "label" to "car", "top_score" to 0.912, "start_time" to 1765853600.0)
        doc.set(mapOf("active" to "true", "event" to mapOf("e1" to event)))
        // Opening the screen again reads the new document.
        drawer(main).performIdentifierAction(R.id.menuItem_Notifications, 0)
        idle()
        fun row(): List<String> {
            // Read from screen.get(), because recreate below replaces the activity.
            val list = screen.get().findViewById<RecyclerView>(R.id.recyclerviewEvents)
            list.measure(0, 0)
            list.layout(0, 0, 1080, 2000)
            return listOf(R.id.tvEventTag, R.id.tvScore, R.id.tvDateTime).map { list.getChildAt(0).findViewById<TextView>(it).text.toString() }
        }
        assertEquals(listOf("car", "91 %", "16-12-2025 02:53:20"), row())
        var left: Map<String, Any?>? = null
        doc.get().addOnSuccessListener { left = it.data }
        idle()
        // Only the active flag stays; the stored events are removed once shown.
        assertEquals(mapOf("active" to "true"), left)
        screen.recreate()
        idle()
        // The recreated activity still shows the event, though the document no longer has it.
        assertEquals(listOf("car", "91 %", "16-12-2025 02:53:20"), row())
    }
}
