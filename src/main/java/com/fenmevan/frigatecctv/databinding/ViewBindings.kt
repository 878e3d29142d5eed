/*
 * Typed holders for the app's layouts: each class inflates its layout with no parent, or wraps a
 * view it is given, and reads every view it exposes once, in its constructor, so all fields are
 * set when inflate returns. Views every variant of a layout holds go through view(), which throws
 * on a missing id; fragmentHolderRight uses plain findViewById and is null where the layout lacks
 * it. Where the layout's root is itself the wanted view, such as a DrawerLayout, PlayerView,
 * SwipeRefreshLayout or RecyclerView, the field is the root object under a second name.
 * ActivityMainBinding nests a ContentMainBinding over its included content view, so both share one
 * view tree.
 */
package com.fenmevan.frigatecctv.databinding

import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fenmevan.frigatecctv.R
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.navigation.NavigationView
import org.videolan.libvlc.util.VLCVideoLayout

/*
 * The view bindings that the Android build generates from the layouts: one class per layout that
 * the code binds, a field per id it reads, nullable where only some layout variants hold the view.
 */

@Suppress("UNCHECKED_CAST")
private fun <T : View> LayoutInflater.root(layout: Int): T = inflate(layout, null, false) as T

/** A view the layout must hold; the generated bindings throw as well when it is missing. */
private fun <T : View> View.view(id: Int): T = findViewById<T>(id)!!

/**
 * The cast in root() is unchecked, so it is checked only where the inflated view meets this
 * constructor's DrawerLayout parameter; a layout with another root type fails inside inflate.
 */
class ActivityMainBinding private constructor(val root: DrawerLayout) {
    /**
     * Same object as root, kept under the name callers use to open and close the drawer.
     */
    val drawerMenu: DrawerLayout = root
    /**
     * Binds the included content view found in this tree instead of inflating a second copy, so
     * toolbar and fragment holders are the views on screen.
     */
    val mainContent: ContentMainBinding = ContentMainBinding.bind(root.view(R.id.mainContent))
    /**
     * The drawer's menu view, which the tests drive by menu item id.
     */
    val drawerNavMenu: NavigationView = root.view(R.id.drawerNavMenu)

    /**
     * Every binding's companion exposes only a factory, so the private constructor runs only after
     * inflating or binding a view.
     */
    companion object {
        // Inflating with a null parent means the root element's XML layout params are not applied
        // until the caller attaches root to a parent.
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = ActivityMainBinding(inflater.root(R.layout.activity_main))
    }
}

/**
 * Built only from an existing view through bind, never inflated alone.
 */
class ContentMainBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.view(R.id.toolbar)
    val fragmentHolder: FrameLayout = root.view(R.id.fragmentHolder)
    /**
     * Null on one-pane layouts; on a large screen it holds the right-hand pane, where the events
     * screen sits beside the cameras.
     */
    val fragmentHolderRight: FrameLayout? = root.findViewById(R.id.fragmentHolderRight)

    companion object {
        @JvmStatic
        fun bind(root: View) = ContentMainBinding(root)
    }
}

/**
 * Header of the navigation drawer, inflated separately from the drawer itself.
 */
class LayoutDrawerHeaderBinding private constructor(val root: View) {
    val imageView5: ImageView = root.view(R.id.imageView5)
    val menuHeader: TextView = root.view(R.id.menuHeader)
    val userDetails: TextView = root.view(R.id.userDetails)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = LayoutDrawerHeaderBinding(inflater.root(R.layout.layout_drawer_header))
    }
}

/**
 * One camera tile in the camera list.
 */
class RecyclerviewCamerasItemBinding private constructor(val root: View) {
    val tvCameraName: TextView = root.view(R.id.tvCameraName)
    val ivCameraImage: ImageView = root.view(R.id.ivCameraImage)
    /**
     * Shares the id button with the upgrade row, so each binding finds its own button only within
     * its own inflated row.
     */
    val button: Button = root.view(R.id.button)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = RecyclerviewCamerasItemBinding(inflater.root(R.layout.recyclerview_cameras_item))
    }
}

/**
 * Has no tvCameraName, so a lookup of that id in this row returns null.
 */
class UpgradeProRecyclerViewBinding private constructor(val root: View) {
    val button: Button = root.view(R.id.button)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = UpgradeProRecyclerViewBinding(inflater.root(R.layout.upgrade_pro_recycler_view))
    }
}

/**
 * One event row: label, score, start time, picture and two action buttons.
 */
class RecyclerviewEventsItemBinding private constructor(val root: View) {
    val tvEventTag: TextView = root.view(R.id.tvEventTag)
    val tvScore: TextView = root.view(R.id.tvScore)
    val tvDateTime: TextView = root.view(R.id.tvDateTime)
    val ivEventPicture: ImageView = root.view(R.id.ivEventPicture)
    val deleteButton: ImageButton = root.view(R.id.deleteButton)
    val imageButton2: ImageButton = root.view(R.id.imageButton2)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = RecyclerviewEventsItemBinding(inflater.root(R.layout.recyclerview_events_item))
    }
}

/**
 * One storage location row in the stats list, showing free, total and used sizes with the mount
 * type.
 */
class RecyclerviewStatsStorageBinding private constructor(val root: View) {
    val textFreeSpace: TextView = root.view(R.id.textFreeSpace)
    val textLocation: TextView = root.view(R.id.textLocation)
    val textTotalSpace: TextView = root.view(R.id.textTotalSpace)
    val textUsedSpace: TextView = root.view(R.id.textUsedSpace)
    val textType: TextView = root.view(R.id.textType)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = RecyclerviewStatsStorageBinding(inflater.root(R.layout.recyclerview_stats_storage))
    }
}

/**
 * The purchase screen has only its buy button to bind.
 */
class ActivityPurchaseProBinding private constructor(val root: View) {
    val purchaseButton: Button = root.view(R.id.purchaseButton)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = ActivityPurchaseProBinding(inflater.root(R.layout.activity_purchase_pro))
    }
}

/**
 * The whole layout is the player view, so exoPlayer and root are one object.
 */
class ActivityStreamBinding private constructor(val root: PlayerView) {
    val exoPlayer: PlayerView = root

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = ActivityStreamBinding(inflater.root(R.layout.activity_stream))
    }
}

/**
 * Binds both the VLC video layout and a SurfaceView from the same layout.
 */
class ActivityStreamVlcBinding private constructor(val root: View) {
    val VlvVideoLayout: VLCVideoLayout = root.view(R.id.VlvVideoLayout)
    val surfaceView: SurfaceView = root.view(R.id.surfaceView)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = ActivityStreamVlcBinding(inflater.root(R.layout.activity_stream_vlc))
    }
}

/**
 * Splash screen whose one bound view shows the version text.
 */
class ActivitySplashBinding private constructor(val root: View) {
    val versionText: TextView = root.view(R.id.versionText)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = ActivitySplashBinding(inflater.root(R.layout.activity_splash))
    }
}

/**
 * The pull-to-refresh container is the layout root, wrapping the camera list and its empty-state
 * text.
 */
class FragmentCameraBinding private constructor(val root: SwipeRefreshLayout) {
    val swipeRefresh: SwipeRefreshLayout = root
    val rvCameraList: RecyclerView = root.view(R.id.rvCameraList)
    val emptyView: TextView = root.view(R.id.emptyView)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = FragmentCameraBinding(inflater.root(R.layout.fragment_camera))
    }
}

/**
 * The pull-to-refresh container is again the root, holding the events list.
 */
class FragmentEventBinding private constructor(val root: SwipeRefreshLayout) {
    val swipeRefreshEvents: SwipeRefreshLayout = root
    val recyclerviewEvents: RecyclerView = root.view(R.id.recyclerviewEvents)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = FragmentEventBinding(inflater.root(R.layout.fragment_event))
    }
}

/**
 * The root is the list itself, and its id is the same recyclerviewEvents id that the events
 * screen's inner list uses.
 */
class FragmentNotificationBinding private constructor(val root: RecyclerView) {
    val recyclerviewEvents: RecyclerView = root

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = FragmentNotificationBinding(inflater.root(R.layout.fragment_notification))
    }
}

/**
 * The root is the stats list itself.
 */
class FragmentStatsBinding private constructor(val root: RecyclerView) {
    val recyclerviewStats: RecyclerView = root

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = FragmentStatsBinding(inflater.root(R.layout.fragment_stats))
    }
}

/**
 * Only the sign-in button is bound.
 */
class FragmentLoginBinding private constructor(val root: View) {
    val signInButton: Button = root.view(R.id.signInButton)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = FragmentLoginBinding(inflater.root(R.layout.fragment_login))
    }
}
