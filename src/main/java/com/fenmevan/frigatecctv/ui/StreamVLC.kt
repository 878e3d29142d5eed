/*
 * Plays the URL from the "path" extra with LibVLC into a VLCVideoLayout. The LibVLC instance and
 * player are created once in onCreate and released in onDestroy. Each onStart attaches the views,
 * builds a fresh Media and starts playback; each onStop stops and detaches. Every return to the
 * foreground therefore restarts the stream.
 */
package com.fenmevan.frigatecctv.ui

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.MediaController
import androidx.appcompat.app.AppCompatActivity
import com.fenmevan.frigatecctv.databinding.ActivityStreamVlcBinding
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

class StreamVLC : AppCompatActivity() {
    private lateinit var binding: ActivityStreamVlcBinding
    private lateinit var libVlc: LibVLC
    private lateinit var mediaPlayer: MediaPlayer
    private lateinit var videoLayout: VLCVideoLayout
    private lateinit var path : String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("STREAM2","LOADED VLC STREAM")
        binding = ActivityStreamVlcBinding.inflate(layoutInflater)
        setContentView(binding.root)
        path = intent.getStringExtra("path")!!
        // The player is built from this LibVLC instance, so the instance must outlive it;
        // onDestroy releases the player first.
        libVlc = LibVLC(this)
        mediaPlayer = MediaPlayer(libVlc)
        videoLayout = binding.VlvVideoLayout

    }

    override fun onStart() {
        super.onStart()
        val controler =  MediaController(this)
        controler.setAnchorView(binding.surfaceView)
        mediaPlayer.attachViews(videoLayout,null,false,false)
        val uri = Uri.parse(path)
        val media = Media(libVlc,uri)
        // Hardware decoding is enabled but not forced.
        media.setHWDecoderEnabled(true,false)
        // Network caching is in milliseconds, so about 0.6 s is buffered before playback.
        media.addOption(":network-caching=600")
        mediaPlayer.media = media
        // This local reference is dropped once the media has been handed to the player.
        media.release()
        mediaPlayer.play()

    }

    override fun onStop() {
        super.onStop()
        mediaPlayer.stop()
        // Views are detached on every stop because onStart attaches them again.
        mediaPlayer.detachViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer.release()
        libVlc.release()
    }
}
