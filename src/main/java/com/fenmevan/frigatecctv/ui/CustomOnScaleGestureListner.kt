package com.fenmevan.frigatecctv.ui

import android.view.ScaleGestureDetector
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView

internal class CustomOnScaleGestureListner(private val player: PlayerView
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {

    /**
     * The whole gesture's factor: each event's factor is relative to the previous event, so they
     * are multiplied from 1 at the gesture's start.
     */
    private var scaleFactor = 1f

    override fun onScale(detector: ScaleGestureDetector?): Boolean {

        if (detector != null) {
            scaleFactor *= detector.scaleFactor
        }
        return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector?) {
        //Zoom the video when spread apart, otherwise fit it to the view
        when {
            scaleFactor > 1.0f -> {
                player.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            }
            else -> {
                player.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
        }
        super.onScaleEnd(detector)
    }

    /**
     * Returning false here would make the detector ignore the rest of the gesture.
     */
    override fun onScaleBegin(detector: ScaleGestureDetector?): Boolean {
        scaleFactor = 1f
        return true
    }
}
