/*
 * Holds the required track list of strings, with no default value.
 */
package com.fenmevan.frigatecctv.models

data class Objects(
        val track: List<String>,
)
