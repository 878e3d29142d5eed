/*
 * Plays a camera stream or recorded event in ExoPlayer, taking the media URL from the "path"
 * intent extra and choosing an HTTP or RTMP source from the "stream" extra. onCreate builds and
 * wires the player first, then playVideo attaches the media source, and only then is playback
 * requested. Playback errors are sent to Crashlytics and analytics with the path, and shown in a
 * toast. onStop stops the player, onRestart prepares it again, and onDestroy releases it. Touch
 * events feed a pinch detector that acts on the player view.
 */
package com.fenmevan.frigatecctv.ui

import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.rtmp.RtmpDataSource
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.fenmevan.frigatecctv.MainApp
import com.fenmevan.frigatecctv.databinding.ActivityStreamBinding

class StreamActivity : AppCompatActivity() {
    /**
     * Reassigned at the start of every onCreate; playVideo and the error listener read it, so it
     * must be set before initalizePlayer runs.
     */
    companion object{lateinit var firebase:FirebaseCrashlytics}
    private lateinit var player : ExoPlayer
    private lateinit var binding : ActivityStreamBinding
    /**
     * The media URL; used both as the source URI and as context in error reports.
     */
    private lateinit var path: String;
    private var scaleGestureDector: ScaleGestureDetector? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        firebase = Firebase.crashlytics
        super.onCreate(savedInstanceState)
        binding = ActivityStreamBinding.inflate(layoutInflater)
        // The !! throws if the extra is absent, so callers must always supply both "path" and
        // "stream".
        path = intent.getStringExtra("path")!!
        setContentView(binding.root)
        initalizePlayer()
        // The value "event" selects HTTP with Basic auth; any other value selects RTMP.
        playVideo(intent.getStringExtra("stream")!!)
        player.playWhenReady = true
        player.prepare()
        // The pinch listener acts on the player view. onTouchEvent routes touches into this
        // detector.
        val  customScaleLister =  CustomOnScaleGestureListner(binding.exoPlayer)
        scaleGestureDector = ScaleGestureDetector(this,customScaleLister)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The detector's result is ignored, so default touch handling still runs. Before onCreate
        // sets the detector, the safe call skips it.
        scaleGestureDector?.onTouchEvent(event)
        return super.onTouchEvent(event)
    }
    private fun initalizePlayer(){


        val trackSelectionFactory = AdaptiveTrackSelection.Factory()

        val trackSelector = DefaultTrackSelector(this,trackSelectionFactory)
        // Adaptive selection may switch tracks, but only among those within the
        // standard-definition size limit set here.
        trackSelector.parameters = trackSelector.buildUponParameters()
            .setMaxVideoSizeSd()
            .build()
        player = ExoPlayer.Builder(this)
            .setTrackSelector(trackSelector)
            .setRenderersFactory(
                DefaultRenderersFactory(this).setMediaCodecSelector(
                    MediaCodecSelector.DEFAULT)
            )
            .setRenderersFactory(
                DefaultRenderersFactory(this).setExtensionRendererMode(
                    DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            )
            .setBandwidthMeter(DefaultBandwidthMeter.getSingletonInstance(this))
            .build()
        // The listener stays attached for the player's lifetime, so it also reports failures after
        // an onRestart re-prepare.
        player.addListener(object:Player.Listener{

            override fun onPlayerError(error: PlaybackException) {
                // Crashlytics gets the exception plus a log line with the path. Analytics gets a
                // "play_Video" event carrying the path and the error text.
                firebase.recordException(error)
                firebase.log("camera Path : "+path)
                MainApp.firebaseAnalytics.logEvent("play_Video"){
                    param("Video_path",path)
                    param("error_msg",error.toString())
                }
                Toast.makeText(this@StreamActivity,"Playback Error ${error.message}",Toast.LENGTH_SHORT).show()
                super.onPlayerError(error)
            }
        })
        binding.exoPlayer.player = player
        // The buffering indicator shows even while paused, so a stalled live stream is visible.
        binding.exoPlayer.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)
        player.prepare()
    }
    private fun playVideo(stream:String){

        // configure the player to play the video with auth
        var userName = "";
        var password = "";
        // Credentials are read only when the "httpAuth" preference is true; otherwise both stay
        // empty.
        val authentication =  PreferenceManager.getDefaultSharedPreferences(this).getBoolean("httpAuth",false);
        if(authentication){
            userName =  PreferenceManager.getDefaultSharedPreferences(this).getString("username","").toString();
            password =  PreferenceManager.getDefaultSharedPreferences(this).getString("password","").toString();
        }

        if(stream == "event"){
            // Headers set as default request properties go on every request this factory makes for
            // the event source.
            val defaultHttpDataSourceFactory = DefaultHttpDataSource.Factory()
            val authHeaders = mutableMapOf<String,String>()
            // Standard Base64 as Basic auth needs, with NO_WRAP so no trailing newline ends up in
            // the header. Example: "user:pass" encodes to "dXNlcjpwYXNz".
            authHeaders["Authorization"] = "Basic "+ Base64.encodeToString("$userName:$password".toByteArray(),Base64.NO_WRAP)
            defaultHttpDataSourceFactory.setDefaultRequestProperties(authHeaders)
            val videoSource =
                ProgressiveMediaSource.Factory(defaultHttpDataSourceFactory).createMediaSource(
                    MediaItem.fromUri(Uri.parse(path))
                )
            // This only sets the source. onCreate calls prepare afterwards to start loading.
            player.setMediaSource(videoSource)
        }
        else{
            // The RTMP branch uses no credentials.
            val dataSourceFactory = RtmpDataSource.Factory()
            val videoSource =
                ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(
                    MediaItem.fromUri(Uri.parse(path))
                )

            player.setMediaSource(videoSource)
        }
        // Logged right after the source is set, so it records whatever formats the player reports
        // at that moment.
        firebase.log("Video info ${player.videoFormat} and Audio info : ${player.audioFormat}")


    }

    override fun onStop() {
        // stop leaves the player idle but keeps its media source, which the restart path relies
        // on.
        player.stop()
        super.onStop()
    }

    override fun onRestart() {
        // onStop left the player idle; preparing it again reloads the same media source.
        super.onRestart()
        player.prepare()
    }

    override fun onDestroy() {
        player.stop()
        // After release the player cannot be used again; this activity never touches it
        // afterwards.
        player.release()
        super.onDestroy()
    }

}
