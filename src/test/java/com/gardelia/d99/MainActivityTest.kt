package com.gardelia.d99

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {

    @Test
    fun startOpensTheScreenAndPlaysTheStream() {
        val activity = launch().get()
        for (id in listOf(R.id.website_button, R.id.power_button, R.id.volume_down, R.id.volume_up,
                R.id.twitter_icon, R.id.facebook_icon, R.id.instagram_icon, R.id.spotify_icon,
                R.id.equalizer_animation, R.id.volume_seekbar)) {
            assertNotNull(activity.findViewById<View>(id))
        }
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.indeterminateBar).visibility)
        assertEquals(listOf("/live"), streamPaths.distinct())
    }
}
