package com.fenmevan.frigatecctv.models

import com.google.gson.annotations.SerializedName

/**
 * imageTimeout differs from its JSON key; only the SerializedName values must match the
 * response.
 */
data class Config(
    @SerializedName("best_image_timeout")
    val imageTimeout: Int,
    @SerializedName("ffmpeg")
    val ffmpeg: Ffmpeg
)
