/*
 * Wraps events keyed by string; the map is reassignable, starting empty.
 */
package com.fenmevan.frigatecctv.models

data class NotificationEvents (
        var event: Map<String,EventsItem> = emptyMap()
        )
