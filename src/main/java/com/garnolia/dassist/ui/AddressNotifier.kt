package com.garnolia.dassist.ui

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/**
 * 保存済みの配達先住所を通知に表示する。
 *
 * One notification with a fixed id, so a new list replaces the old one.
 */
object AddressNotifier {

    private const val CHANNEL_ID = "address_notification"
    private const val NOTIFICATION_ID = 1001
    private const val TITLE = "配達先住所"

    fun show(context: Context, addresses: List<String>) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // An empty list leaves no notification.
        if (addresses.isEmpty()) {
            manager.cancel(NOTIFICATION_ID)
            return
        }
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, TITLE, NotificationManager.IMPORTANCE_LOW)
            )
        }
        val text = addresses.joinToString("\n")
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_map)
            .setContentTitle(TITLE)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setOnlyAlertOnce(true)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }

    fun cancel(context: Context) {
        context.getSystemService(NotificationManager::class.java).cancel(NOTIFICATION_ID)
    }
}
