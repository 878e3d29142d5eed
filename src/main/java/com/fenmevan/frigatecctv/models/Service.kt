/*
 * Holds storage entries keyed by name, temperature readings, uptime and version.
 */
package com.fenmevan.frigatecctv.models

data class Service (
        val storage: Map<String, Space>,
        val temperature: List<Any>,
        val uptime: String,
        val version: String,
)
