/*
 * Plays one internet radio stream through ExoPlayer inside an Android service, and keeps a media
 * session, a notification, audio focus and a Wi-Fi lock in step with playback. Commands come from
 * several sources: started intents, media-session transport controls, audio-focus changes,
 * phone-call state and headphone unplugging. Most of them end in resume(), pause() or stop().
 * play() starts a fixed stream at once, then asks a web API for a matching stream URL and switches
 * to it on the main thread. Player state changes become status strings, which are pushed to the
 * source subject and shown through the notification manager.
 */
package com.gardelia.d99.player

import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.text.TextUtils
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.gardelia.d99.R
import com.gardelia.d99.utils.AudioManagerCompat
import com.gardelia.d99.utils.Config
import io.reactivex.subjects.BehaviorSubject
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException

/**
 * Registers itself as the player's event listener and as the listener passed with every
 * audio-focus request, so both kinds of callback land in this class.
 */
class RadioService : Service(), Player.EventListener, AudioManager.OnAudioFocusChangeListener {

    // Binder given to clients
    private val iBinder = LocalBinder()
    private var exoPlayer: SimpleExoPlayer? = null
    private var telephonyManager: TelephonyManager? = null
    private var onGoingCall: Boolean = false
    private var stationTitle: String? = null
    private var stationLegend: String? = null
    /**
     * Emits each status string from onPlayerStateChanged; being a BehaviorSubject, it hands the
     * latest status to any new subscriber. It is null until onCreate runs.
     */
    var source: BehaviorSubject<String>? = null
        private set
    var mediaSession: MediaSessionCompat? = null
        private set
    private var transportControls: MediaControllerCompat.TransportControls? = null
    private var handler: Handler? = null
    private var notificationManager: MediaNotificationManager? = null
    /**
     * Holds one of the "PlaybackStatus_*" strings, set in onCreate and onPlayerStateChanged.
     * isPlaying and onUnbind read it, so it lags behind play() or pause() until the player reports
     * its new state.
     */
    private var status: String? = null

    private var wifiLock: WifiManager.WifiLock? = null

    private var audioManager: AudioManagerCompat? = null
    private var isFocusGranted: Boolean? = false

    /**
     * play() sets this and stop() clears it; it gates notification updates and the delayed stream
     * switch posted from play().
     */
    private var isNotificationOpen: Boolean = true

    inner class LocalBinder : Binder() {
        internal val service: RadioService
            get() = this@RadioService
    }

    /**
     * On full gain the volume returns to 0.8 and resume() prepares the stream again from scratch.
     * Example: ducking sets the volume to 0.1, and the next AUDIOFOCUS_GAIN raises it to 0.8 and
     * restarts playback through play().
     */
    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                exoPlayer?.volume = 0.8f
                resume()
            }

            AudioManager.AUDIOFOCUS_NONE -> stop()
            // pause() also abandons focus, so after a permanent loss this listener gets no gain
            // that would resume playback.
            AudioManager.AUDIOFOCUS_LOSS -> if (isPlaying) pause()
            // Keeps audio focus, unlike pause(), so the gain that ends the loss resumes playback.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> if (isPlaying) exoPlayer?.playWhenReady = false

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> if (isPlaying) {
                exoPlayer?.volume = 0.1f
            }
        }
    }

    /**
     * Creates the player, session, handler and listeners that every later command path uses, so
     * onCreate must finish before those paths run.
     */
    override fun onCreate() {
        super.onCreate()
        stationTitle = resources.getString(R.string.station_header)
        stationLegend = resources.getString(R.string.station_legend)
        source = BehaviorSubject.create()
        onGoingCall = false
        telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        telephonyManager!!.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)

        /**** Busqueda de AudioFoco  */
        audioManager = AudioManagerCompat.getInstance(this)
        isFocusGranted = audioManager?.requestAudioFocus(
            this,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN
        )

        notificationManager = MediaNotificationManager(this)

        val wifiManager =
            applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        // Acquired only in play() and released by pause() and stop(), which keeps Wi-Fi awake only
        // while a stream is meant to play.
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, getString(R.string.radio_service_wifi_lock_tag))

        mediaSession = MediaSessionCompat(this, this.javaClass.simpleName)

        // These controls call mediaSessionCallback, set below, which maps them to resume, pause
        // and stop.
        transportControls = mediaSession?.controller?.transportControls
        mediaSession!!.isActive = true
        mediaSession!!.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)

        mediaSession!!.setMetadata(
            MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "...")
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, stationLegend)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, stationTitle)
                .build()
        )
        mediaSession!!.setCallback(mediaSessionCallback)

        // onCreate runs on the main thread, so this Handler posts there; play() uses it to hand
        // the stream switch from OkHttp's background thread back to the player's thread.
        handler = Handler()

        val bandwidthMeter = DefaultBandwidthMeter()
        val trackSelectionFactory = AdaptiveTrackSelection.Factory(bandwidthMeter)
        val trackSelector = DefaultTrackSelector(trackSelectionFactory)

        exoPlayer =
            ExoPlayerFactory.newSimpleInstance(applicationContext, trackSelector)
        exoPlayer?.addListener(this)

        // Registered here and unregistered in onDestroy, so the two calls must stay paired.
        registerReceiver(
            becomingNoisyReceiver,
            IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        )
        // Starting as IDLE lets onUnbind stop a service that was bound but never played.
        status = "PlaybackStatus_IDLE"
    }

    override fun onBind(intent: Intent): IBinder? {
        return iBinder
    }

    /**
     * A missing or empty action returns at once and changes nothing. Otherwise focus is requested
     * again. The action is then matched without regard to case and sent through the transport
     * controls, which reach resume, pause or stop via mediaSessionCallback. START_NOT_STICKY means
     * the system does not recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        if (TextUtils.isEmpty(action))
        {
            return START_NOT_STICKY
        }

        isFocusGranted = audioManager?.requestAudioFocus(
            this,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN
        )

        // When focus is refused, stop() runs before any action, even when the action was pause or
        // stop.
        if (!isFocusGranted!!) {
            stop()
            return START_NOT_STICKY
        }

        if (action.equals(ACTION_PLAY, ignoreCase = true)) {
            transportControls?.play()
        } else if (action.equals(ACTION_PAUSE, ignoreCase = true)) {
            transportControls?.pause()
        } else if (action.equals(ACTION_STOP, ignoreCase = true)) {
            transportControls?.stop()
        }

        return START_NOT_STICKY
    }

    override fun onUnbind(intent: Intent): Boolean {
        // The service stops only when idle, so a stream that is playing or loading keeps running
        // after the last client unbinds.
        if (status == "PlaybackStatus_IDLE")
            stopSelf()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        // pause() runs first so that focus is abandoned and the Wi-Fi lock released before the
        // player and session are torn down.
        pause()
        exoPlayer?.release()
        exoPlayer?.removeListener(this)
        telephonyManager?.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        notificationManager?.cancelNotify()
        mediaSession?.release()
        unregisterReceiver(becomingNoisyReceiver)

        super.onDestroy()
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // Example: play() prepares with playWhenReady true, giving BUFFERING then LOADING, and
        // READY then PLAYING. pause() clears playWhenReady and stops the player, so it yields IDLE
        // rather than PAUSED.
        when (playbackState) {
            Player.STATE_IDLE -> status = "PlaybackStatus_IDLE"

            Player.STATE_BUFFERING -> status = "PlaybackStatus_LOADING"

            Player.STATE_READY -> {
                status = if (playWhenReady)
                    "PlaybackStatus_PLAYING"
                else
                    "PlaybackStatus_PAUSED"
            }

            Player.STATE_ENDED -> status = "PlaybackStatus_STOPPED"
            else -> status = "PlaybackStatus_IDLE"
        }

        // status is non-null here because every branch of the when above assigns it.
        source?.onNext(status!!)

        // After stop() clears isNotificationOpen, state changes no longer refresh the
        // notification; the media-session onStop cancels the notification separately.
        if (isNotificationOpen && notificationManager != null) {
            notificationManager!!.startNotify(status!!)
        }
    }

    override fun onLoadingChanged(isLoading: Boolean) {}
    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}
    /**
     * Errors are ignored here, so status changes only through onPlayerStateChanged.
     */
    override fun onPlayerError(error: ExoPlaybackException) {}
    override fun onPositionDiscontinuity(reason: Int) {}
    override fun onRepeatModeChanged(repeatMode: Int) {}
    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}
    override fun onSeekProcessed() {}
    override fun onTracksChanged(
        trackGroups: TrackGroupArray,
        trackSelections: TrackSelectionArray
    ) {
    }

    private val phoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            // Ringing or off-hook stops playback only when it is playing, and onGoingCall records
            // that. Idle resumes only when that flag is set. Example: a call that arrives while
            // paused leaves the stream paused once the call ends.
            when (state) {
                TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_RINGING ->
                    // if at least one call exists or the phone is ringing
                    // stop playback
                    if (isPlaying) {
                        onGoingCall = true
                        stop()
                    }

                TelephonyManager.CALL_STATE_IDLE -> if (onGoingCall) {
                    onGoingCall = false
                    resume()
                }
            }
        }
    }

    private val mediaSessionCallback = object : MediaSessionCompat.Callback() {
        override fun onPlay() {
            super.onPlay()
            resume()
        }

        override fun onPause() {
            pause()
            super.onPause()
        }

        // Unlike a direct stop() call, this path also removes the notification.
        override fun onStop() {
            stop()
            notificationManager?.cancelNotify()
            super.onStop()
        }
    }

    /**
     * Fires when audio output becomes noisy, such as when headphones are unplugged, and pauses so
     * sound does not switch to the speaker.
     */
    private val becomingNoisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            pause()
        }
    }

    /**
     * Each call builds a new data source factory, prepares the fixed stream right away so audio
     * starts without waiting for the network, and then looks up a replacement URL asynchronously.
     */
    private fun play() {
        isNotificationOpen = true

        if (wifiLock != null) {
            if (!wifiLock!!.isHeld) {
                wifiLock!!.acquire()
            }
        }

        val bandwidthMeter = DefaultBandwidthMeter()
        val dataSourceFactory = DefaultDataSourceFactory(
            this, Util.getUserAgent(this, this.javaClass.simpleName), bandwidthMeter
        )

        val mediaSourceFactory = ExtractorMediaSource.Factory(dataSourceFactory)

        var streamUri: Uri = Uri.parse(Config.MEDIA_URL)
        var mediaSource = mediaSourceFactory.createMediaSource(streamUri)
        exoPlayer?.prepare(mediaSource)
        exoPlayer?.playWhenReady = true

        // Look up the current stream URL and switch to it when found
        val client = OkHttpClient()
        val request = Request.Builder()
            .url(Config.MEDIA_API)
            .build()
        // OkHttp runs these callbacks on its own thread; on a failure or a non-success response,
        // the fixed stream simply keeps playing.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, resp: Response) {
                resp.use {
                    if (!resp.isSuccessful) {
                        return
                    }

                    val json = resp.body!!.string()
                    // A body that is not an array, or entries that are not objects, leave the
                    // fixed stream unchanged.
                    val respPrograms = try {
                        JSONArray(json)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        return
                    }
                    // Every matching entry posts its own switch, in order. Example: if two entries
                    // carry the configured tid, two posts run and the player ends on the second
                    // URL.
                    for (i in 0 until respPrograms.length()) {
                        val program = respPrograms.optJSONObject(i) ?: continue
                        // getString turns a numeric tid into its string form, so the comparison
                        // with Config.MEDIA_TID is always done on strings.
                        if (program.has("tid") && program.has("radio_url") && program.getString("tid") == Config.MEDIA_TID) {
                            val url = program.getString("radio_url")
                            streamUri = Uri.parse(url)
                            mediaSource = mediaSourceFactory.createMediaSource(streamUri)
                            // Copies the current source into a val, because mediaSource is
                            // reassigned on later loop passes before the posted block runs.
                            val matched = mediaSource
                            // Drives the player on its own thread, and only while this play() holds:
                            // pause() clears playWhenReady and stop() clears isNotificationOpen.
                            handler?.post {
                                if (isNotificationOpen && exoPlayer?.playWhenReady == true) {
                                    exoPlayer?.prepare(matched)
                                    exoPlayer?.playWhenReady = true
                                }
                            }
                        }
                    }

                }
            }
        })
    }

    fun resume() {
        play()
    }

    /**
     * The player is stopped rather than held, and resume() goes through play() again, so a live
     * stream restarts from the present moment instead of a buffered point.
     */
    fun pause() {
        exoPlayer?.playWhenReady = false
        audioManager?.abandonAudioFocus(this)
        exoPlayer?.stop()
        wifiLockRelease()
    }

    /**
     * Unlike pause(), this leaves playWhenReady set but clears isNotificationOpen, which is what
     * blocks a pending stream switch after a stop.
     */
    fun stop() {
        exoPlayer?.stop()
        isNotificationOpen = false
        audioManager?.abandonAudioFocus(this)
        wifiLockRelease()
    }

    /**
     * Acts on the player directly, then also sends the same action to onStartCommand. That
     * requests focus again and runs the matching transport control, so the action reaches resume()
     * or pause() a second time.
     */
    fun playOrPause() {
        val intent = Intent(this, RadioService::class.java)

        if (!isPlaying) {
            intent.action = ACTION_PLAY
            play()
        } else {
            intent.action = ACTION_PAUSE
            pause()
        }

        PendingIntent.getService(this, 1, intent, 0).send()
    }

    /**
     * This is true only once the player has reported READY with playWhenReady set, so it reads
     * false right after play() is called.
     */
    val isPlaying: Boolean
        get() = status == "PlaybackStatus_PLAYING"


    /**
     * Checking isHeld first avoids releasing a lock that is not held, which WifiLock reports with
     * an exception.
     */
    private fun wifiLockRelease() {
        if (wifiLock != null) {
            if (wifiLock!!.isHeld) {
                wifiLock!!.release()
            }
        }
    }

    /**
     * onStartCommand compares these actions without regard to case.
     */
    companion object {
        const val ACTION_PLAY = "com.gardelia.d99.player.ACTION_PLAY"
        const val ACTION_PAUSE = "com.gardelia.d99.player.ACTION_PAUSE"
        const val ACTION_STOP = "com.gardelia.d99.player.ACTION_STOP"
    }
}
