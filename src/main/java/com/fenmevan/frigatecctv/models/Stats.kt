/*
 * Stats response model carrying a single Service value and nothing else.
 */
package com.fenmevan.frigatecctv.models

data class Stats(
    val service: Service
)
