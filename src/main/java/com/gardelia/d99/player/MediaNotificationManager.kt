/*
 * Builds and posts the media notification that keeps RadioService in the foreground. The
 * constructor reads the station title and legend strings once. Each startNotify call rebuilds the
 * whole notification from the playback status. It wires the play/pause and stop buttons to service
 * intents and the notification body to MainActivity, then hands the notification to
 * startForeground. cancelNotify leaves the foreground state and removes the notification. Both
 * paths use the one NOTIFICATION_ID.
 */
package com.gardelia.d99.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.gardelia.d99.MainActivity
import com.gardelia.d99.R

class MediaNotificationManager(private val service: RadioService) {
    companion object {
        private const val PRIMARY_CHANNEL = "PRIMARY_CHANNEL_ID"
        private const val PRIMARY_CHANNEL_NAME = "PRIMARY"
        /**
         * The same id is used for cancel and startForeground, so each startNotify call replaces
         * the single notification instead of adding another.
         */
        private const val NOTIFICATION_ID = 776
    }

    /**
     * Read once at construction; title and legend are taken from it here and are not refreshed by
     * later calls.
     */
    private val resources: Resources? = service.resources
    private val notificationManager: NotificationManagerCompat?
    private val stationTitle: String?
    private val stationTitleSpannable: Spannable
    private val stationLegend: String?

    init {
        stationTitle = resources?.getString(R.string.station_header)
        // Wraps the title now, but the bold span is only applied inside startNotify.
        stationTitleSpannable = SpannableString(stationTitle)
        stationLegend = resources?.getString(R.string.station_legend)
        notificationManager = NotificationManagerCompat.from(service)
    }

    fun startNotify(playbackStatus: String) {
        // aplicando Bold no título
        stationTitleSpannable.setSpan(StyleSpan(Typeface.BOLD), 0, stationTitleSpannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Drawable for the first action button, chosen below from the playback status.
        var icon = 0
        val largeIcon: Bitmap?
        var pauseIntent: PendingIntent?
        val stopIntent: PendingIntent?

        //preparando a imagem grande
        largeIcon = BitmapFactory.decodeResource(resources, R.drawable.d99color)

        // configurando pausar, tocar e parar
        var intent = Intent(service, RadioService::class.java)
        intent.action = RadioService.ACTION_PAUSE
        // Default first button sends ACTION_PAUSE under request code 1.
        pauseIntent = PendingIntent.getService(service, 1, intent, 0)


        //  alternando icone de play/pause
        if (playbackStatus == "PlaybackStatus_PAUSED" || playbackStatus == "PlaybackStatus_IDLE") {
            icon = R.drawable.ic_play_white
            intent.action = RadioService.ACTION_PLAY
            // Reuses the same Intent with its action changed; request code 2 keeps this
            // PendingIntent distinct from the pause one.
            pauseIntent = PendingIntent.getService(service, 2, intent, 0)
        } else {
            icon = R.drawable.ic_pause_white
        }

        //aplicando o botão de parar
        intent = Intent(service, RadioService::class.java)
        intent.action = RadioService.ACTION_STOP
        stopIntent = PendingIntent.getService(service, 3, intent, 0)

        //configurando o icone para abrir o aplicativo

        val contentIntent: PendingIntent?
        val notificationIntent = Intent(service, MainActivity::class.java)
        // The MAIN action and LAUNCHER category match the launcher entry, so tapping the
        // notification opens the app as a launch would.
        notificationIntent.action = Intent.ACTION_MAIN
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        contentIntent = PendingIntent.getActivity(service, 0, notificationIntent, 0)


        // cancelando a notificação anterior
        notificationManager?.cancel(NOTIFICATION_ID)

        val notificationBackground = Color.parseColor("#000080")

        // criando o canal de notificação
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mNotificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(PRIMARY_CHANNEL, PRIMARY_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            mNotificationManager.createNotificationChannel(channel)
        }

        //disparando a notificação
        val builder = NotificationCompat.Builder(service, PRIMARY_CHANNEL)
                .setAutoCancel(false)
                .setContentTitle(stationTitleSpannable)
                .setContentText(stationLegend)
                .setColorized(true) //abilitando o color em todo adesign
                .setColor(notificationBackground)
                .setLargeIcon(largeIcon)
                .setContentIntent(contentIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_stat_name)
                .addAction(icon, "pause", pauseIntent)
                .addAction(R.drawable.ic_pw_off_notification, "stop", stopIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setWhen(System.currentTimeMillis())
        // Compact view shows actions 0 and 1, meaning play/pause and stop in addAction order.
        // Reordering the addAction calls changes which buttons appear there.
        builder.setStyle(androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(service.mediaSession?.sessionToken)
                .setShowActionsInCompactView(0, 1)
                .setShowCancelButton(true)
                .setCancelButtonIntent(stopIntent))
        // Posts the notification and marks the service as foreground in one step.
        service.startForeground(NOTIFICATION_ID, builder.build())
    }

    fun cancelNotify() {
        // Passing true also removes the notification while leaving the foreground state.
        service.stopForeground(true)
    }

}
