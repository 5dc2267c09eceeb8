/*
 * Turns an incoming push broadcast into a system notification, but only for users whose stored
 * type is client assistant or client admin. onReceive wraps the intent extras in a RemoteMessage.
 * handleNotification starts a notification builder from the data keys header and body, then picks
 * the intent that opens MainActivity. showNotification adds the message data to that intent as
 * extras, wraps it in a PendingIntent and posts the notification. The channel id given to the
 * builder must match the one showNotification creates on Android O and later.
 */
package com.bravolin.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.legacy.content.WakefulBroadcastReceiver

import com.google.firebase.messaging.RemoteMessage
import com.bravolin.app.R
import com.bravolin.app.data.models.NotificationType
import com.bravolin.app.data.models.UserType
import com.bravolin.app.data.preference.PreferenceHelper
import com.bravolin.app.ui.main.MainActivity

import java.util.Random

import org.koin.core.KoinComponent
import org.koin.core.inject

class FirebaseBroadcastReceiver : WakefulBroadcastReceiver(), KoinComponent {

    /**
     * Injected by Koin and read on each broadcast to decide whether to notify at all.
     */
    private val preferencesHelper: PreferenceHelper by inject()

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without extras is ignored; otherwise the whole extras bundle becomes the
        // message data.
        intent.extras?.let {
            handleNotification(RemoteMessage(it), context)
        }
    }

    private fun handleNotification(remoteMessage: RemoteMessage, applicationContext: Context) {
        // The builder is filled here and finished in showNotification; a missing header or body
        // key passes null, which leaves that field empty.
        val mBuilder = NotificationCompat.Builder(applicationContext, "Graphix_shop")

        mBuilder.setSmallIcon(R.drawable.logo_large)
        mBuilder.setContentTitle(remoteMessage.data["header"])
        mBuilder.setContentText(remoteMessage.data["body"])
        mBuilder.setAutoCancel(true)
        mBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(remoteMessage.data["body"]))

        val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        mBuilder.setSound(alarmSound)

        val mNotificationManager = applicationContext
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val current = preferencesHelper.getCurrentUserType()
        // Any other user type, including none stored, produces no notification.
        if (current == UserType.CLIENT_ASSISTANT.name || current == UserType.CLIENT_ADMIN.name) {
            // For example, type MARK_TASK_AS_DONE with id n1 and extra t7 opens MainActivity with
            // EXTRA_NOTIFICATION_ID n1 and EXTRA_TASK_ID t7, besides the common extras.
            if (remoteMessage.data["type"] == NotificationType.MARK_TASK_AS_DONE.name) {
                val markAsDoneIntent = Intent(applicationContext, MainActivity::class.java)
                remoteMessage.data["id"]?.let { markAsDoneIntent.putExtra("EXTRA_NOTIFICATION_ID", it) }
                remoteMessage.data["extra"]?.let { markAsDoneIntent.putExtra("EXTRA_TASK_ID", it) }
                showNotification(markAsDoneIntent, remoteMessage, mBuilder, mNotificationManager, applicationContext)
            } else {
                val notificationIntent = Intent(applicationContext, MainActivity::class.java)
                showNotification(notificationIntent, remoteMessage, mBuilder, mNotificationManager, applicationContext)
            }
        }
    }

    private fun showNotification(
        notificationIntent: Intent, remoteMessage: RemoteMessage,
        mBuilder: NotificationCompat.Builder, mNotificationManager: NotificationManager,
        applicationContext: Context
    ) {


        // Both branches' intents get these three extras, so MainActivity always receives header,
        // body and type, each possibly null.
        notificationIntent.putExtra("EXTRA_DATA_HEADER", remoteMessage.data["header"])
        notificationIntent.putExtra("EXTRA_DATA_BODY", remoteMessage.data["body"])
        notificationIntent.putExtra("EXTRA_DATA_TYPE", remoteMessage.data["type"])



        // The ID is random in 0..99, so a new notification can replace a visible one that drew the
        // same number. It is the request code too, so each notification keeps its own
        // PendingIntent and extras; FLAG_UPDATE_CURRENT refreshes those of a replaced one.
        val notificationId = Random().nextInt(100)
        val contentIntent = PendingIntent.getActivity(
            applicationContext,
            notificationId,
            notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        mBuilder.setContentIntent(contentIntent)
        // Channels exist only from Android O; creating the same channel id again on each
        // notification is allowed by the platform.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("Graphix_shop", "Grafix Shop", NotificationManager.IMPORTANCE_HIGH)
            mNotificationManager.createNotificationChannel(channel)
            mBuilder.setChannelId("Graphix_shop")
        }
        mNotificationManager.notify(notificationId, mBuilder.build())
    }
}
