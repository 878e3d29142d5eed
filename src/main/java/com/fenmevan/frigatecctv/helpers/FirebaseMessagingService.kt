/*
 * Receives Firebase Cloud Messaging pushes and turns each data message into a notification drawn
 * from a custom layout. onNewToken sends a refreshed registration token to Firestore when a user
 * is signed in. onMessageReceived reads camera, endtime, label and id from the payload and passes
 * them to generateNotification. That method fills the layout through getRemoteView, makes sure
 * channel "1000" exists and posts the notification. The builder, notification and remoteView
 * fields are overwritten on every message.
 */
package com.fenmevan.frigatecctv.helpers

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import com.fenmevan.frigatecctv.MainApp
import com.fenmevan.frigatecctv.R
import com.fenmevan.frigatecctv.ui.MainActivity

class FirebaseMessagingService() : com.google.firebase.messaging.FirebaseMessagingService() {

    lateinit var builder: NotificationCompat.Builder
    lateinit var notification: Notification
    lateinit var remoteView: RemoteViews

    /**
     * A new token replaces the stored one of the signed-in user; signing in stores it otherwise.
     */
    override fun onNewToken(token: String) {
        Log.d("CLOUDMESSAGE", "New Token : $token")
        if (MainApp.currentUser != null) FirestoreHelper().storeToken(token)
        super.onNewToken(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d("MESSAGE", "NEW MESSAGE RECIEVED")
        Log.d("MESSAGE", remoteMessage.toString())

        Log.d("MESSAGE", remoteMessage.data.toString())
        // Each of the four keys must be in the data map; a missing one throws NullPointerException
        // here, so no notification is posted.
        val camera = remoteMessage.data.get("camera")!!
        val endTime = remoteMessage.data.get("endtime")!!
        val label = remoteMessage.data.get("label")!!
        val id = remoteMessage.data.get("id")!!
        generateNotification(camera, endTime, label, id)
    }

    fun getRemoteView(camera: String, label: String): RemoteViews {
        // The package string tells the system where to look up R.layout.notification; the title
        // shows the camera and the second text the label.
        remoteView =
            RemoteViews("com.fenmevan.frigatecctv", R.layout.notification)
        remoteView.setTextViewText(R.id.notification_title, camera)
        remoteView.setTextViewText(R.id.notification_motion, label)
        return remoteView
    }

    fun generateNotification(camera: String, endTime: String, label: String, id: String) {
        val intent = Intent(this, MainActivity::class.java).apply {
            // If MainActivity is already in the task, the activities above it are cleared rather
            // than a second copy being stacked.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // FLAG_ONE_SHOT lets this intent be sent only once, so the tap opens the app a single
        // time.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_ONE_SHOT
        )

        // The channel id "1000" must match the channel created below, or the notification has no
        // channel on Android O and later.
        builder = NotificationCompat.Builder(applicationContext, "1000")
            .setSmallIcon(R.drawable.ic_person_icon)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setContent(getRemoteView(camera, label))

        notification = builder.build()

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from Android O; creating one that already exists leaves its
        // importance unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    "1000",
                    "Motion",
                    NotificationManager.IMPORTANCE_HIGH
                )
            )
        }
        // With the fixed id 0, each new event replaces the previous notification instead of adding
        // another.
        notificationManager.notify(0, notification)
    }
}
