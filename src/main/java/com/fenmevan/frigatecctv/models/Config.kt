package com.fenmevan.frigatecctv.models

import com.google.gson.annotations.SerializedName

/**
 * The Kotlin names differ from the JSON keys; only the SerializedName values must match the
 * response.
 */
data class Config(
    @SerializedName("best_image_timeout")
    val imageTimeout: Int,
    @SerializedName("ffmpeg")
    val ffmepg: Ffmepg
)
