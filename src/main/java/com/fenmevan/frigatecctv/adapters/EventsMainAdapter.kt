/*
 * Lists detected events in a RecyclerView, showing each one's label, score, start time and
 * picture. Taps on the picture, delete and download buttons are forwarded to MainActivity. setData
 * replaces the event list wholesale, while removeItem drops a single row after the user confirms
 * in a dialog. A picture comes from the event's inline Base64 thumbnail, or, when there is none,
 * from the server's snapshot URL built from the saved preferences.
 */
package com.fenmevan.frigatecctv.adapters

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.fenmevan.frigatecctv.MainApp
import com.fenmevan.frigatecctv.databinding.RecyclerviewEventsItemBinding
import com.fenmevan.frigatecctv.models.EventsItem
import com.fenmevan.frigatecctv.ui.MainActivity

import java.text.SimpleDateFormat
import java.util.Locale

import kotlin.math.roundToInt

class EventsMainAdapter(val context: Context) :
    RecyclerView.Adapter<EventsMainAdapter.MainViewHolder>() {
    private var event: List<EventsItem> = emptyList()

    fun isValidContextForGlide(context: Context?): Boolean {
        if (context == null) {
            return false
        }
        if (context is Activity) {
            if (context.isDestroyed || context.isFinishing) {
                return false
            }
        }
        return true
    }

    /**
     * filterIndexed builds a new list without index pos, so removing 1 from [a, b, c] leaves [a,
     * c]. Only that row is then announced as removed, and the rows after it shift up.
     */
    fun removeItem(pos: Int) {
        event = event.filterIndexed { index, _ -> index != pos }
        notifyItemRemoved(pos)
    }

    inner class MainViewHolder(private val itemBinding: RecyclerviewEventsItemBinding) :
        RecyclerView.ViewHolder(itemBinding.root) {

        fun bindItem(event: EventsItem, position: Int) {
            itemBinding.tvEventTag.text = event.label


            // topScore is a fraction, so 0.876 becomes 88 and is shown as "88 %".
            val scoretoint = (event.topScore * 100.0).roundToInt()
            itemBinding.tvScore.text = "$scoretoint %"
            val formatter = SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH)
            // startTime is in seconds and is multiplied by 1000 because SimpleDateFormat takes
            // milliseconds. Formatting uses the device's default time zone.
            val dateTime = formatter.format(event.startTime.toLong() * 1000)
            itemBinding.tvDateTime.text = dateTime
            var newthum: Any
            // The result is either a URL String or a ByteArray, so it is typed Any to let Glide
            // load either one.
            newthum = if (event.thumbnail == "") {

                """${MainApp.prefs.scheme()}://${MainApp.prefs.address()}:${MainApp.prefs.port()}/api/events/${event.id}/snapshot.jpg"""
            } else {
                Base64.decode(event.thumbnail, Base64.DEFAULT)
            }
            Log.d("EVENT", "data = $event")
            // The application context is not an Activity, so this check fails only when it is
            // null. Glide's request is tied to the application's lifecycle rather than the
            // screen's.
            if (isValidContextForGlide(context.applicationContext)) {
                Glide.with(context.applicationContext).asBitmap().load(newthum)
                    .into(itemBinding.ivEventPicture)
            }
            itemBinding.ivEventPicture.setOnClickListener {
                (context as MainActivity).clickedEvent(event.id, context)
            }
            itemBinding.deleteButton.setOnClickListener {
                val builder: AlertDialog.Builder = AlertDialog.Builder(context)
                builder.setTitle("Confirm Deletion of Event")
                builder.setMessage("Do you want to delete this event?")
                // The row is dropped from the list before the server delete is requested. The
                // holder's current position is read, as earlier deletes may have moved this row.
                builder.setPositiveButton("Delete") { _, _ ->
                    removeItem(bindingAdapterPosition)
                    (context as MainActivity).deleteEvent(event.id, context)
                }
                // Cancelling leaves the list untouched and only shows a short toast.
                builder.setNegativeButton("Cancel") { _, _ ->
                    Toast.makeText(context, "Event not deleted", Toast.LENGTH_SHORT).show()
                }
                builder.show()

            }
            itemBinding.imageButton2.setOnClickListener {
                (context as MainActivity).downloadEvent(event.id, context)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainViewHolder {
        val binding = RecyclerviewEventsItemBinding.inflate(LayoutInflater.from(parent.context))
        return MainViewHolder(binding)
    }

    override fun onBindViewHolder(holder: MainViewHolder, position: Int) {
        holder.bindItem(event[position], position)
    }

    override fun getItemCount(): Int {
        return event.size
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setData(newList: List<EventsItem>) {
        event = newList
        notifyDataSetChanged()
    }
}
