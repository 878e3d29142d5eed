package com.fenmevan.frigatecctv.ui

import android.view.ScaleGestureDetector
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView

internal class CustomOnScaleGestureListner(private val player: PlayerView
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {

    /**
     * Holds only the last event's factor, which is relative to the previous event rather than the
     * whole gesture. It starts at 0, which selects fit, and carries over between gestures.
     */
    private var scaleFactor = 0f

    override fun onScale(detector: ScaleGestureDetector?): Boolean {

        if (detector != null) {
            scaleFactor = detector.scaleFactor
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
        return true
    }
}
