/*
 * Displays one row per storage Space, showing its location, mount type, and free, total and used
 * sizes. setData swaps in a new list and redraws every row. Each bind turns the three sizes into
 * short text through convertSize.
 */
package com.fenmevan.frigatecctv.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.fenmevan.frigatecctv.databinding.RecyclerviewStatsStorageBinding
import com.fenmevan.frigatecctv.models.Space

import kotlin.math.roundToInt

class StatsMainAdapter(context: Context) :
    RecyclerView.Adapter<StatsMainAdapter.MainViewHolder>() {
    private var spaces: List<Space> = emptyList()

    /**
     * Values above 1024 are divided by 1024 and rounded to whole Gb, so 1536 gives "2 Gb". Values
     * up to 1024 stay as rounded Mb with no space, so 1024 gives "1024Mb" and 300.4 gives "300Mb".
     */
    private fun convertSize(size: Float): String {
        if (size > 1024) {
            return "${(size / 1024).roundToInt()} Gb"
        }
        return "${size.roundToInt()}Mb"

    }

    inner class MainViewHolder(private val itemBinding: RecyclerviewStatsStorageBinding) :
        RecyclerView.ViewHolder(itemBinding.root) {
        fun bindItem(space: Space) {
            itemBinding.textFreeSpace.text = convertSize(space.free)
            itemBinding.textLocation.text = space.location
            itemBinding.textTotalSpace.text = convertSize(space.total)
            itemBinding.textUsedSpace.text = convertSize(space.used)
            itemBinding.textType.text = space.mount_type
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainViewHolder {
        val binding = RecyclerviewStatsStorageBinding.inflate(LayoutInflater.from(parent.context))
        return MainViewHolder(binding)
    }

    override fun onBindViewHolder(holder: MainViewHolder, position: Int) {
        holder.bindItem(spaces[position])
    }

    override fun getItemCount(): Int {
        return spaces.size
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setData(newList: List<Space>) {
        spaces = newList
        notifyDataSetChanged()
    }
}
