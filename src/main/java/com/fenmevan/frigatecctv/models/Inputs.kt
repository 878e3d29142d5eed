/*
 * Describes one input source: its path plus a list of role strings.
 */
package com.fenmevan.frigatecctv.models

import com.google.gson.annotations.SerializedName

data class Inputs (
        @SerializedName("path") val path: String,
        val roles: List<String>
)
