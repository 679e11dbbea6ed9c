/*
 * Exercises RadioService directly: the radio.json lookup, the foreground notification and its
 * actions, audio focus, calls and unplugging. Tests set radioJson before playing, and they block
 * on server.takeRequest until the lookup has been served, because its answer arrives on another
 * thread. Notification actions pass through command, which feeds the intent to onStartCommand and
 * then replays the resulting transport action on the session callback. Player state is read from
 * the service or, for volume, from the player field by reflection.
 */
package com.gardelia.d99

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.media.AudioManager
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.support.v4.media.session.MediaSessionCompat
import android.telephony.TelephonyManager
import android.text.Spanned
import android.text.style.StyleSpan
import com.gardelia.d99.player.RadioService
import com.gardelia.d99.utils.Config
import com.google.android.exoplayer2.SimpleExoPlayer
import java.util.Collections
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTransportControls
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class RadioServiceTest : AppTest() {

    /**
     * Builds one radio.json array element with a tid and a radio_url on the mock server; for
     * example, entry("1", "/other") points at /other.
     */
    private fun entry(tid: String, path: String) = """{"tid":"$tid","radio_url":"${server.url(path)}"}"""

    /**
     * Toggles playback on and waits until it plays, so it is called only while the service is not
     * playing.
     */
    private fun play() {
        service.playOrPause()
        waitUntil { service.isPlaying }
    }

    /** Android routes the controller's transport controls to the session's callback; here the test does. */
    private fun command(intent: Intent) {
        // The service handles the intent first. The transport action it then performs on its own
        // session controller is read from Robolectric's shadow and replayed on the private
        // callback, which is found by reflection.
        service.onStartCommand(intent, 0, 1)
        val controls = (service.mediaSession!!.controller.mediaController as MediaController).transportControls
        val callback = ReflectionHelpers.getField<MediaSessionCompat.Callback>(service, "mediaSessionCallback")
        when (Shadow.extract<ShadowTransportControls>(controls).lastPerformedAction) {
            PlaybackState.ACTION_PLAY -> callback.onPlay()
            PlaybackState.ACTION_PAUSE -> callback.onPause()
            PlaybackState.ACTION_STOP -> callback.onStop()
        }
    }

    @Test
    fun lookupSwitchesToTheLastEntryOfTheTid() {
        // Two entries carry the configured tid, and the later one, /last, must win over /first and
        // over the entry with tid 1.
        radioJson = MockResponse().setBody(
            "[${entry("1", "/other")},${entry(Config.MEDIA_TID, "/first")},${entry(Config.MEDIA_TID, "/last")}]"
        )
        // An answer that arrives after the user paused leaves the player paused.
        service.playOrPause()
        // Pausing right after the lookup starts makes its answer arrive while the service is
        // paused.
        service.pause()
        // takeRequest blocks for each recorded request; stream requests are skipped until the
        // lookup itself has been served.
        while (server.takeRequest().path != "/radio.json") continue
        // The pause gives the answer time to be handled and posted, and idle applies it before the
        // status is read.
        Thread.sleep(300)
        idle()
        assertEquals("PlaybackStatus_IDLE", service.source!!.value)

        service.playOrPause()
        // This start must use the looked-up URL, so a request for /last has to appear.
        waitUntil { service.isPlaying && streamPaths.lastOrNull() == "/last" }
    }

    @Test
    fun failedOrUnmatchedLookupKeepsTheFirstStream() {
        // Exceptions on background threads are collected rather than lost, so a lookup that
        // crashes while parsing fails the final assertion.
        val crashes = Collections.synchronizedList(mutableListOf<Throwable>())
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        // The answers are a 500 even with a matching tid, a list without the tid, an object and a
        // list holding a number; none of them may change the stream.
        for (answer in listOf(
            MockResponse().setResponseCode(500).setBody("[${entry(Config.MEDIA_TID, "/other")}]"),
            MockResponse().setBody("[${entry("1", "/other")}]"),
            MockResponse().setBody("{}"),
            MockResponse().setBody("[1]")
        )) {
            radioJson = answer
            play()
            while (server.takeRequest().path != "/radio.json") continue
            Thread.sleep(300)
            waitUntil { service.isPlaying }
            // streamPaths accumulates across iterations, so this proves /live was the only stream
            // requested in every round so far.
            assertEquals(listOf("/live"), streamPaths.distinct())
            // Each round pauses first, so the next play() starts again and requests radio.json
            // anew.
            service.pause()
            waitUntil { !service.isPlaying }
        }
        // The handler is restored before asserting, so a failing assertion still leaves it reset.
        Thread.setDefaultUncaughtExceptionHandler(null)
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun notificationActionsReachTheMediaSession() {
        play()
        val shadow = shadowOf(service)
        var notification = shadow.lastForegroundNotification
        // The title must be a Spanned with the station header text, and all its style spans must
        // be bold.
        val title = notification.extras.getCharSequence(Notification.EXTRA_TITLE) as Spanned
        assertEquals(app.getString(R.string.station_header), title.toString())
        val spans = title.getSpans(0, title.length, StyleSpan::class.java)
        assertTrue(spans.isNotEmpty() && spans.all { it.style == Typeface.BOLD })
        assertEquals(app.getString(R.string.station_legend),
            notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(R.drawable.ic_stat_name, notification.smallIcon.resId)
        assertEquals(MainActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className)
        // While playing, the first action pauses and the second stops.
        assertEquals(listOf("pause", "stop"), notification.actions.map { it.title })

        command(shadowOf(notification.actions[0].actionIntent).savedIntent)
        waitUntil { !service.isPlaying }
        notification = shadow.lastForegroundNotification
        // After the pause, the first action must carry ACTION_PLAY so the same slot resumes
        // playback.
        assertEquals(RadioService.ACTION_PLAY,
            shadowOf(notification.actions[0].actionIntent).savedIntent.action)
        command(shadowOf(notification.actions[0].actionIntent).savedIntent)
        waitUntil { service.isPlaying }

        command(shadowOf(notification.actions[1].actionIntent).savedIntent)
        waitUntil { !service.isPlaying }
        // Stop must leave the foreground state and remove the notification.
        assertTrue(shadow.isForegroundStopped)
        assertTrue(shadow.notificationShouldRemoved)
    }

    @Test
    fun audioFocusPausesDucksAndResumes() {
        play()
        val player = ReflectionHelpers.getField<SimpleExoPlayer>(service, "exoPlayer")
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        // Ducking must set the player volume to 0.1.
        assertEquals(0.1f, player.volume)
        // A transient loss keeps focus, so the gain that ends it can arrive.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        waitUntil { !service.isPlaying }
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        assertNull(audio.lastAbandonedAudioFocusRequest)
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        waitUntil { service.isPlaying }
        // A full loss also pauses, the gain after it resumes, and the volume must then be 0.8
        // rather than the ducked 0.1.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        waitUntil { !service.isPlaying }
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        waitUntil { service.isPlaying }
        assertEquals(0.8f, player.volume)

        // When the next focus request fails, a play command must leave the service not playing.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        service.onStartCommand(Intent(RadioService.ACTION_PLAY), 0, 1)
        waitUntil { !service.isPlaying }
    }

    @Test
    fun callsAndUnpluggingStopPlayback() {
        val telephony = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        play()
        // Ringing pauses playback, and returning to idle resumes it because the call caused the
        // pause.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING)
        waitUntil { !service.isPlaying }
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        waitUntil { service.isPlaying }

        // Unplugging pauses playback; a call that starts and ends afterwards must not resume it,
        // because the call did not cause that pause.
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        waitUntil { !service.isPlaying }
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        // Gives a wrong resume time to be posted before the looper is drained and the state is
        // checked.
        Thread.sleep(300)
        idle()
        assertFalse(service.isPlaying)

        // Unbinding must make the service stop itself.
        service.onUnbind(Intent(app, RadioService::class.java))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
