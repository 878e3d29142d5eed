/*
 * Wraps a list of Inputs read from the JSON key inputs.
 */
package com.fenmevan.frigatecctv.models

import com.google.gson.annotations.SerializedName

data class Ffmpeg (
        @SerializedName("inputs") val inputs: List<Inputs>,
)
