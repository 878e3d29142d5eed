/*
 * Holds a list of EventsItem for a RecyclerView and inflates each row from the same item layout
 * that the events list uses. setData swaps in the whole list, and onBindViewHolder hands each
 * holder the item at its position.
 */
package com.fenmevan.frigatecctv.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.fenmevan.frigatecctv.databinding.RecyclerviewEventsItemBinding
import com.fenmevan.frigatecctv.models.EventsItem

class NotificationAdapter(val context: Context) :
    RecyclerView.Adapter<NotificationAdapter.EventViewHolder>() {
    private var event: List<EventsItem> = emptyList()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventViewHolder {
        val binding = RecyclerviewEventsItemBinding.inflate(LayoutInflater.from(parent.context))
        return EventViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return event.size
    }

    /**
     * Any earlier list is dropped rather than merged. notifyDataSetChanged rebinds every row,
     * since no per-item change is worked out.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setData(newList: List<EventsItem>) {
        event = newList
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: EventViewHolder, position: Int) {
        holder.bind(event[position])
    }

    inner class EventViewHolder(private val itemBinding: RecyclerviewEventsItemBinding) :
        RecyclerView.ViewHolder(itemBinding.root) {
        fun bind(event: EventsItem) {
        }
    }
}
