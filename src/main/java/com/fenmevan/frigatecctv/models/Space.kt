/*
 * Holds one storage mount's free, used and total space, type and location.
 */
package com.fenmevan.frigatecctv.models

data class Space (
    val free: Float,
    val mount_type: String,
    val total: Float,
    val used: Float,
    var location: String
        )
