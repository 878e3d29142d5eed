@file:JvmName("EventFragmentKt")

package com.fenmevan.frigatecctv.ui.fragments

import android.content.Context
import com.fenmevan.frigatecctv.MainViewModel
import com.fenmevan.frigatecctv.adapters.EventsMainAdapter

/**
 * Bundle keys for the EventFragment arguments.
 */
internal const val CAMERA = "Camera"
internal const val LABEL = "label"

internal lateinit var mContext: Context

internal lateinit var viewmodel: MainViewModel

/**
 * Created once per process with whichever mContext is set first, then reused by later fragments.
 */
internal val myAdapter: EventsMainAdapter by lazy { EventsMainAdapter(mContext) }
