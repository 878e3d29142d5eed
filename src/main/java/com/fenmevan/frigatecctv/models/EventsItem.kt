/*
 * Models one detection event parsed from JSON, with SerializedName mapping snake_case keys such as
 * end_time and top_score onto Kotlin properties.
 */
package com.fenmevan.frigatecctv.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin adds a no-argument constructor and Gson keeps these
 * defaults for absent keys; endTime and topScore stay reassignable.
 */
data class EventsItem (
        @SerializedName("area") val area:Int = 0,
        @SerializedName("box") val box: List<Int> = emptyList(),
        @SerializedName("camera") val camera:String = "",
        @SerializedName("end_time") var endTime:Double = 0.0,
        @SerializedName("false_positive")  val falsePositive:Boolean = false,
        @SerializedName("has_clip") val hasClip: Boolean = false,
        @SerializedName("has_snapshot") val hasSnapshot: Boolean = false,
        @SerializedName("id") val id: String = "",
        @SerializedName("label")  val label:String = "",
        @SerializedName("region") val region: List<Int>  = emptyList(),
        @SerializedName("start_time")  val startTime:Double = 0.0,
        @SerializedName("thumbnail")  val thumbnail:String = "",
        @SerializedName("top_score") var topScore:Double = 0.0,
        @SerializedName("zones")  val zones: List<Any> = emptyList(),
)
