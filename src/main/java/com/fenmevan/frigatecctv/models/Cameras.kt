/*
 * Gson model for the cameras response: camera name mapped to Config, plus objects.
 */
package com.fenmevan.frigatecctv.models

import com.google.gson.annotations.SerializedName

data class Cameras(
    @SerializedName("cameras")
    val cameras: Map<String, Config>,
    val objects: Objects
)
