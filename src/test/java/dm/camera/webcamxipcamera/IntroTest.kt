/*
 * Launches FullscreenActivity, then pages through MyAppIntro using its visible button texts. It
 * checks that back is locked, that Done finishes the intro, and that resuming the main activity
 * afterwards shows no interstitial.
 */
package dm.camera.webcamxipcamera

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.google.android.gms.ads.InterstitialAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntroTest {
    /**
     * Returns the view followed by all its descendants, depth first.
     */
    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    private fun View.texts() = all().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    private fun View.click(text: String) {
        all().filterIsInstance<Button>().first { it.isShown && it.text == text }.performClick()
        // Idling lets the fragment transaction, which commits asynchronously, put the next slide
        // on screen before any text is read.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun showsFourSlidesWithBackLockedAndDoneMarksTheIntroShown() {
        InterstitialAd.fillNext = true
        val main = Robolectric.buildActivity(FullscreenActivity::class.java).setup()
        val intro = Robolectric.buildActivity(MyAppIntro::class.java).setup().get()
        val root = intro.window.decorView
        assertTrue(root.texts().any { it.contains("same wi-fi router") })
        assertFalse("Skip" in root.texts())
        // The first slide is already showing, so the count starts at 1 and rises with each Next
        // until the button reads Done.
        var slides = 1
        while ("Next" in root.texts()) { root.click("Next"); slides++ }
        assertEquals(4, slides)
        assertTrue("Website" in root.texts())

        @Suppress("DEPRECATION") intro.onBackPressed()
        assertFalse(intro.isFinishing)
        root.click("Done")
        assertTrue(intro.isFinishing)
        assertTrue(FullscreenActivity.isFirstTime)

        main.pause().resume()
        assertEquals(0, InterstitialAd.shown)
    }
}
