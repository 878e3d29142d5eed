/*
 * Shows a RecyclerView list that mixes camera tiles with upgrade tiles, choosing each row's layout
 * from its RvCamerasModel's viewType. setData replaces the whole list and redraws it.
 * getItemViewType, onCreateViewHolder and onBindViewHolder all read that same viewType, so a row's
 * holder and its bind call match for the two known constants. Camera rows load their picture
 * through Glide on every bind and pass taps to MainActivity, and upgrade rows pass their button
 * tap there too.
 */
package com.fenmevan.frigatecctv.adapters

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.fenmevan.frigatecctv.databinding.RecyclerviewCamerasItemBinding
import com.fenmevan.frigatecctv.databinding.UpgradeProRecyclerViewBinding
import com.fenmevan.frigatecctv.models.RvCamerasModel
import com.fenmevan.frigatecctv.ui.MainActivity

import jp.wasabeef.glide.transformations.RoundedCornersTransformation

class CamerasMainAdapterViews(val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var myList: List<RvCamerasModel> = emptyList()

    /**
     * Glide must not be started for a destroyed or finishing Activity. A null context fails this
     * check, and any context that is not an Activity passes it.
     */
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

    companion object {
        const val VIEW_TYPE_CAMERA = 1
        const val VIEW_TYPE_PRO = 2
    }

    /**
     * Any viewType other than VIEW_TYPE_CAMERA builds a ProViewHolder, so items are expected to
     * carry one of the two constants.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_CAMERA) {
            val binding = RecyclerviewCamerasItemBinding.inflate(LayoutInflater.from(parent.context))
            CameraViewHolder(binding)
        } else {
            val binding = UpgradeProRecyclerViewBinding.inflate(LayoutInflater.from(parent.context))
            ProViewHolder(binding)
        }
    }

    override fun getItemCount(): Int {
        return myList.size
    }

    /**
     * The cast follows the item's viewType, which matches the holder that onCreateViewHolder chose
     * for the same position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (myList[position].viewType == VIEW_TYPE_PRO) {
            (holder as ProViewHolder).bind(myList[position])
        } else {
            (holder as CameraViewHolder).bind(myList[position])
        }
    }

    override fun getItemViewType(position: Int): Int {
        return myList[position].viewType
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setData(newList: List<RvCamerasModel>) {
        myList = newList
        notifyDataSetChanged()
    }

    private inner class CameraViewHolder(private val itemBinding: RecyclerviewCamerasItemBinding) :
        RecyclerView.ViewHolder(itemBinding.root) {
        fun bind(camera: RvCamerasModel) {
            itemBinding.tvCameraName.text = "${camera.cameraName} "
            if (isValidContextForGlide(context)) {
                Log.d("CAMERAADAPTER", "LOADED IMAGE AGAIN")
                // Both the memory and disk caches are skipped, so every bind fetches the image
                // from inputLink again. Corners are rounded with radius 10 and no margin.
                Glide.with(context).load(camera.inputLink).skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .transform(RoundedCornersTransformation(10, 0))
                    .into(itemBinding.ivCameraImage)
            }
            itemBinding.ivCameraImage.setOnClickListener {
                MainActivity().videoClicked(camera.cameraName, context)
            }
            // The view's own context is cast to MainActivity, so this tile must be hosted in that
            // activity.
            itemBinding.button.setOnClickListener {
                val context = it.context
                return@setOnClickListener (context as MainActivity).eventClicked(camera.cameraName)
            }
        }
    }


    private inner class ProViewHolder(private val itemBinding: UpgradeProRecyclerViewBinding) :
        RecyclerView.ViewHolder(itemBinding.root) {
        fun bind(camera: RvCamerasModel) {
            itemBinding.button.setOnClickListener {
                MainActivity().upgradeClicked(context)
            }
        }
    }
}
