/*
 * Keeps storage data as a map of string keys to untyped values, so readers must cast.
 */
package com.fenmevan.frigatecctv.models

data class Storage(
    val storage: Map<String, Any>
)
