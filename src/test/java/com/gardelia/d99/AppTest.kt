/*
 * Serves as the base for the Robolectric tests. Each test starts a MockWebServer whose dispatcher
 * answers radio.json with the replaceable radioJson response and any other path with a slow
 * stream. It points both Config URLs at that server and creates RadioService. launch registers the
 * service's binder so that MainActivity's bind reaches the same instance, then polls for the pause
 * icon. waitUntil drains the main looper between checks, because work from the server and reader
 * threads only takes effect once posted callbacks run.
 */
package com.gardelia.d99

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.widget.ImageView
import com.gardelia.d99.player.RadioService
import com.gardelia.d99.utils.Config
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * MockWebServer plays the stream (any path) and radio.json; the test binds the real RadioService
 * in the host's place.
 */
abstract class AppTest {
    val server = MockWebServer()
    val app = RuntimeEnvironment.getApplication()
    /**
     * Synchronized because the dispatcher appends from MockWebServer threads while tests read the
     * list; radio.json requests are never recorded here.
     */
    val streamPaths: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    /**
     * Tests replace this before starting playback; until then every lookup gets a 404.
     */
    var radioJson = MockResponse().setResponseCode(404)
    lateinit var service: RadioService

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.path == "/radio.json") return radioJson
                streamPaths.add(request.path!!)
                // At 16 KiB per second, 1 MiB (1 shl 20 bytes) lasts about 64 seconds, longer than
                // any 10 second wait, so the stream does not end during a test.
                return MockResponse().setBody(Buffer().write(ByteArray(1 shl 20)))
                    .throttleBody(16 * 1024, 1, TimeUnit.SECONDS)
            }
        }
        server.start()
        // Both URLs are replaced before the service is created, so playback and lookups go to this
        // server.
        Config.MEDIA_URL = server.url("/live").toString()
        Config.MEDIA_API = server.url("/radio.json").toString()
        service = Robolectric.setupService(RadioService::class.java)
    }

    @After
    fun stopServer() {
        server.shutdown()
    }

    /** Launches the screen with the service bound, and waits until the stream plays. */
    fun launch(): ActivityController<MainActivity> {
        val intent = Intent(app, RadioService::class.java)
        // A bindService call with an equal intent then receives this service's binder instead of a
        // new service instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, RadioService::class.java), service.onBind(intent)
        )
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil { playIcon(controller.get()) == R.drawable.ic_pause }
        return controller
    }

    fun playIcon(activity: MainActivity) =
        shadowOf(activity.findViewById<ImageView>(R.id.play_button).drawable).createdFromResId

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (condition()) return
            // Throws IllegalStateException with "timed out" after 10 seconds; the sleep gives
            // server and reader threads time to progress between looper drains.
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
        }
    }
}
