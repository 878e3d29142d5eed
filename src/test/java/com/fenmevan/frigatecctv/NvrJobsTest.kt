/*
 * Runs the app's server jobs against a local NVR server that startNvr starts before each test,
 * optionally with basic-auth credentials. Each test builds a signed-in MainActivity, then reads
 * the lists it shows through rows, which lays out a RecyclerView so every row exists and reads one
 * TextView per row. Settings go in through setPref, and the nvr.cameras property changes the
 * server's camera config until the after-hook clears it.
 */
package com.fenmevan.frigatecctv

import android.app.AlertDialog
import android.app.Instrumentation
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.util.Base64
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.fenmevan.frigatecctv.adapters.EventsMainAdapter
import com.fenmevan.frigatecctv.models.EventsItem
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.util.TimeZone
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.DialogInterface
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.fenmevan.frigatecctv.apiGet.RetrofitInstance
import com.fenmevan.frigatecctv.repository.Repository
import com.fenmevan.frigatecctv.ui.MainActivity
import com.fenmevan.frigatecctv.ui.StreamActivity
import com.fenmevan.frigatecctv.ui.StreamVLC
import com.fenmevan.frigatecctv.ui.fragments.EventFragment
import com.fenmevan.frigatecctv.ui.fragments.StatsFragment
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.navigation.NavigationView
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The jobs that talk to the NVR server, each against a fresh NVR server stand-in. */
@RunWith(RobolectricTestRunner::class)
class NvrJobsTest {
    /**
     * Set by each test, sometimes twice, so the helpers always read the latest activity.
     */
    private lateinit var main: MainActivity

    @Before
    fun start() {
        // Every test starts from a server with no credentials; tests that need auth start another
        // one.
        startNvr()
    }

    private fun rows(list: RecyclerView, id: Int): List<String> {
        // Zero specs mean UNSPECIFIED, so the list sizes itself before layout.
        list.measure(0, 0)
        // A 4000 px tall layout gives room for every row of these short lists to be created as a
        // child.
        list.layout(0, 0, 1080, 4000)
        // A row without the view reads as "null", because toString on a null CharSequence gives
        // that string.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id)?.text.toString() }
    }

    /**
     * Trimmed so padding in the camera names does not break comparisons.
     */
    private fun cameraRows() = rows(main.findViewById(R.id.rvCameraList), R.id.tvCameraName).map { it.trim() }

    /** Shows the events of a camera and a label, as the drawer and the camera grid do, once loaded. */
    private fun showEvents(camera: String, label: String, id: Int, expected: List<String>): RecyclerView {
        // commitNow makes the fragment's view exist before the list is looked up.
        main.supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentHolder, EventFragment.newInstance(camera, label)).commitNow()
        val list = main.findViewById<RecyclerView>(R.id.recyclerviewEvents)
        // Waits for the request to finish and the rows to match, not just for the list to appear.
        waitFor("events $expected") { rows(list, id) == expected }
        return list
    }

    @Test
    fun freeUsersSeeTheFirstCameraAndTheUpgradeRowProUsersAll() {
        main = signedInMain()
        // Two rows for both kinds of user; what differs is the second row.
        waitFor("cameras") { main.findViewById<RecyclerView>(R.id.rvCameraList).adapter!!.itemCount == 2 }
        // For a free user the second row is the upgrade row, which has no tvCameraName, so it
        // reads "null".
        assertEquals(listOf("front_door", "null"), cameraRows())
        // The first camera becomes the selected one.
        assertEquals("front_door", viewModel().selectedCamera.value)

        // A stored token makes the user pro; a new activity then reads it.
        MainApp.prefs.setProVersion("test-token")
        main = signedInMain()
        waitFor("cameras") { main.findViewById<RecyclerView>(R.id.rvCameraList).adapter!!.itemCount == 2 }
        assertEquals(listOf("front_door", "driveway"), cameraRows())
    }

    /**
     * Keyed to main's view-model store, so this returns the instance the activity already holds;
     * the factory is used only when none exists yet.
     */
    private fun viewModel() =
        ViewModelProvider(main, MainViewModelFactory(Repository()))[MainViewModel::class.java]

    @After
    fun clearServerSettings() {
        // Clears the property so an empty camera config does not carry into later tests.
        System.clearProperty("nvr.cameras")
    }

    /**
     * Runs synchronously on the app's own HTTP client, so its rules for host, port and auth apply.
     */
    private fun status(url: String) = RetrofitInstance.client.newCall(Request.Builder().url(url).build()).execute()

    @Test
    fun requestsGoToTheServerInTheSettingsWithBasicAuthOnlyWhenSwitchedOn() {
        // This server demands the user viewer with password secret.
        startNvr("viewer", "secret")
        setPref("username", "viewer")
        setPref("password", "secret")
        // The host in the URL does not matter: requests go to the server in the settings, and
        // without httpAuth no credentials are sent, giving 401.
        assertEquals(401, status("https://elsewhere.invalid:1/api/config").code)
        setPref("httpAuth", true)
        // With httpAuth on, the stored username and password go along and the same request gets
        // 200.
        assertEquals(200, status("https://elsewhere.invalid:1/api/config").code)

        // The port of a socket that was just closed has nothing listening.
        setPref("port", ServerSocket(0).use { it.localPort })
        val failed = status("http://nvr/api/config")
        // A connection failure comes back as a 408 response, whose message is reused below.
        assertEquals(408, failed.code)
        main = signedInMain()
        waitFor("the connection error") {
            // The app's toast carries the same message as the failed call.
            ShadowToast.getTextOfLatestToast() == "Connection Error : ${failed.message}"
        }
    }

    @Test
    fun anEmptyConfigSaysNoCamerasFound() {
        // An empty camera list in the server's config.
        System.setProperty("nvr.cameras", "")
        main = signedInMain()
        waitFor("the empty config toast") { ShadowToast.getTextOfLatestToast() == "No Cameras found in config" }
    }

    @Test
    fun aWrongPasswordGivesAnAuthenticationError() {
        // Credentials are right on the server but the stored password is wrong, so the config
        // request fails with 401.
        startNvr("viewer", "secret")
        setPref("httpAuth", true)
        setPref("username", "viewer")
        setPref("password", "wrong")
        main = signedInMain()
        waitFor("the error toast") { ShadowToast.getTextOfLatestToast() == "Authentication Error" }
    }

    @Test
    fun eventsListAllCamerasOneCameraAndOneLabelNewestFirst() {
        main = signedInMain()
        // Scores are newest first: all events give 65, 91 and 87 %, driveway only the first two,
        // and the car label only 91 %.
        showEvents("", "", R.id.tvScore, listOf("65 %", "91 %", "87 %"))
        showEvents("driveway", "", R.id.tvScore, listOf("65 %", "91 %"))
        showEvents("", "car", R.id.tvScore, listOf("91 %"))
    }

    @Test
    fun twoDeletesInARowDropTheRowsThatWereTapped() {
        main = signedInMain()
        val list = showEvents("", "", R.id.tvScore, listOf("65 %", "91 %", "87 %"))
        // rows runs first so the list is laid out and row children match the current data before
        // the tap.
        fun delete(row: Int) {
            rows(list, R.id.tvEventTag)
            list.getChildAt(row).findViewById<View>(R.id.deleteButton).performClick()
            (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        // Row 1 is 91 %; after it goes, 87 % moves up to row 1, so the second delete removes it,
        // leaving only 65 %.
        delete(1)
        delete(1)
        assertEquals(listOf("65 %"), rows(list, R.id.tvScore))
        // The server must keep only the 65 % event, g7h8i9, while d4e5f6 (91 %, the car) and
        // a1b2c3 (87 %) are gone.
        waitFor("the server's deletes") {
            val left = RetrofitInstance.client.newCall(Request.Builder().url("http://nvr/api/events").build())
                .execute().body!!.string()
            left.contains("g7h8i9") && !left.contains("d4e5f6") && !left.contains("a1b2c3")
        }
    }

    /**
     * Colour of the centre pixel of the row's picture, or null until a bitmap has loaded.
     */
    private fun centre(row: View): Int? {
        val bitmap = (row.findViewById<ImageView>(R.id.ivEventPicture).drawable as? BitmapDrawable)?.bitmap
        return bitmap?.getPixel(bitmap.width / 2, bitmap.height / 2)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun eventRowsShowScoreStartTimeAndTheThumbnailElseTheSnapshot() {
        // UTC fixes the time text expected below.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        main = signedInMain()
        // Built directly, outside any list, to bind one row at a time.
        val adapter = EventsMainAdapter(main)
        val thumbnail = ByteArrayOutputStream().also {
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val parent = FrameLayout(main)
        // Each call makes a fresh 400 px wide row and binds it to a one-item data set.
        fun bind(item: EventsItem) = adapter.onCreateViewHolder(parent, 0).also {
            it.itemView.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), 0)
            it.itemView.layout(0, 0, 400, it.itemView.measuredHeight)
            adapter.setData(listOf(item))
            adapter.onBindViewHolder(it, 0)
        }.itemView

        // topScore 0.875 shows as "88 %", and the start time's fraction is dropped, giving
        // "16-12-2025 01:53:20".
        val row = bind(EventsItem(id = "1765850000.100000-a1b2c3", topScore = 0.875, startTime = 1765850000.9,
            thumbnail = Base64.encodeToString(thumbnail, Base64.DEFAULT)))
        assertEquals("88 %", row.findViewById<TextView>(R.id.tvScore).text.toString())
        assertEquals("16-12-2025 01:53:20", row.findViewById<TextView>(R.id.tvDateTime).text.toString())
        // A red 7 by 5 PNG sent as the thumbnail must become the row's picture.
        waitFor("the red thumbnail") { centre(row) == Color.RED }

        // The stand-in's snapshot placeholder is orange.
        val snapshot = bind(EventsItem(id = "1765850000.100000-a1b2c3"))
        // The red and green bounds leave room for image scaling.
        waitFor("the orange snapshot") { centre(snapshot)?.let { Color.red(it) > 200 && Color.green(it) in 80..140 } == true }
    }

    @Test
    fun statsOpenedTwiceListEachStorageFolderOnce() {
        main = signedInMain()
        val drawer = main.findViewById<NavigationView>(R.id.drawerNavMenu)
        // Opening stats a second time must replace the list, not add the same folder again.
        repeat(2) {
            drawer.menu.performIdentifierAction(R.id.menuItem_Stats, 0)
            idle()
            val list = main.findViewById<RecyclerView>(R.id.recyclerviewStats)
            waitFor("stats") { (list.adapter?.itemCount ?: 0) > 0 }
            // The server's one storage folder, listed once.
            assertEquals(listOf("stubs/nvr"), rows(list, R.id.textLocation))
        }
        // Stats sits in the main fragment holder.
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragmentHolder) is StatsFragment)
    }

    @Test
    fun oneEventIsFetchedById() {
        main = signedInMain()
        // Fetches by id through the view model and posts the response to eventResponse.
        viewModel().getEvent("1765853600.200000-d4e5f6")
        waitFor("the event") { viewModel().eventResponse.value != null }
        // The body is a list, and that id yields exactly one event, labelled car.
        assertEquals("car", viewModel().eventResponse.value!!.body()!!.single().label)
    }

    @Test
    fun downloadQueuesTheClipOfTheServerInTheSettings() {
        main = signedInMain()
        // The scheme setting sets the scheme of the download URL.
        setPref("scheme", "https")
        main.downloadEvent("1765850000.100000-a1b2c3", main)
        val manager = shadowOf(main.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        val port = MainApp.prefs.port()
        assertEquals("https://127.0.0.1:$port/api/events/1765850000.100000-a1b2c3/clip.mp4",
            shadowOf(manager.getRequest(0)).uri.toString())
        assertEquals("Download Started", ShadowToast.getTextOfLatestToast())
        // A completion broadcast with download id 0 must produce the completed toast.
        main.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        idle()
        assertEquals("Download Completed", ShadowToast.getTextOfLatestToast())
        // The completion receiver is unregistered once the download is reported.
        assertTrue(shadowOf(main.application).registeredReceivers.none { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) })
    }

    @Test
    fun tappingAnEventsPicturePlaysItsClipWithBasicAuthAgainAfterReturning() {
        // "viewer:secr>t" is "dmlld2VyOnNlY3I+dA==" in standard Base64.
        startNvr("viewer", "secr>t")
        setPref("httpAuth", true)
        setPref("username", "viewer")
        setPref("password", "secr>t")
        main = signedInMain()
        val list = showEvents("driveway", "", R.id.tvScore, listOf("65 %", "91 %"))
        // Tapping the picture starts playback of that event's clip.
        list.getChildAt(0).findViewById<View>(R.id.ivEventPicture).performClick()
        // The events list's adapter is bound to the process's first MainActivity, which starts the player.
        val first = (list.adapter as EventsMainAdapter).context
        // The start went through that first activity, so its instrumentation's shadow is read, not
        // main's.
        val started = ReflectionHelpers.callInstanceMethod<Intent>(
            Shadow.extract(ReflectionHelpers.getField<Instrumentation>(first, "mInstrumentation")), "getNextStartedActivity")
        val stream = Robolectric.buildActivity(StreamActivity::class.java, started).setup()
        val player = stream.get().findViewById<PlayerView>(R.id.exoPlayer).player!!
        waitFor("the clip") { player.playbackState == Player.STATE_READY }
        // The clip is 2000 ms long.
        assertEquals(2000L, player.duration)
        assertFalse(ShadowToast.getTextOfLatestToast().orEmpty().startsWith("Playback Error"))
        // Stopping releases the player to idle; restarting must load the clip again.
        stream.pause().stop()
        assertEquals(Player.STATE_IDLE, player.playbackState)
        stream.restart().resume()
        waitFor("the clip again") { player.playbackState == Player.STATE_READY }
    }

    @Test
    fun theVlcSettingPicksThePlayerForClipsAndLiveView() {
        main = signedInMain()
        setPref("scheme", "https")
        // Without the VLC setting an event opens StreamActivity with the clip URL from the
        // settings.
        main.clickedEvent("e1", main)
        var started = shadowOf(main).nextStartedActivity
        assertEquals(StreamActivity::class.java.name, started.component!!.className)
        assertEquals("event", started.getStringExtra("stream"))
        assertEquals("https://127.0.0.1:${MainApp.prefs.port()}/api/events/e1/clip.mp4", started.getStringExtra("path"))

        // With VLC on, live view opens StreamVLC.
        setPref("VLC", true)
        main.videoClicked("driveway", main)
        started = shadowOf(main).nextStartedActivity
        assertEquals(StreamVLC::class.java.name, started.component!!.className)
        assertEquals("live", started.getStringExtra("stream"))
        // Live URLs use port 1935, not the port setting, with the camera name as the last path
        // segment.
        assertEquals("rtmp://127.0.0.1:1935/live/driveway", started.getStringExtra("path"))
    }
}
