package com.fenmevan.frigatecctv.models

/**
 * The named subclass fixes the element type, so a JSON array can map to it without a TypeToken.
 */
class Events : ArrayList<EventsItem>()
