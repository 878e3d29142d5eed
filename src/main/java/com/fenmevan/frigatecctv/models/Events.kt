package com.fenmevan.frigatecctv.models

/**
 * The named subclass fixes the element type, so a JSON array can map to it without a TypeToken.
 * The overrides only delegate, so it behaves exactly as ArrayList.
 */
class Events : ArrayList<EventsItem>(){
    override val size: Int
        get() = super.size

    override fun contains(element: EventsItem): Boolean {
        return super.contains(element)
    }

    override fun indexOf(element: EventsItem): Int {
        return super.indexOf(element)
    }

    override fun lastIndexOf(element: EventsItem): Int {
        return super.lastIndexOf(element)
    }

    override fun remove(element: EventsItem): Boolean {
        return super.remove(element)
    }

    override fun removeAt(index: Int): EventsItem {
        return super.removeAt(index)
    }
}
