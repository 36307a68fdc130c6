/*
 * Walks the rewarded-ad unlock in the resolution dialog: an unfilled load fails, a filled load
 * followed by a second tap grants the reward, and then the PRO rows lose their watch-video tag and
 * interstitials stay hidden.
 */
package dm.camera.webcamxipcamera

import android.os.Looper
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardedAd
import kotlinx.android.synthetic.main.activity_fullscreen.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val mainLooper = shadowOf(Looper.getMainLooper())

    private fun watchAd(activity: FullscreenActivity) {
        activity.resolution_button.performClick()
        clickItem(dialogItems().indexOfFirst { it.endsWith(" - PRO - watch video") })
        clickButton()
        mainLooper.idle()
    }

    @Test
    fun watchAdFailsWithoutAnAdAndARewardUnlocksProSizesAndStopsInterstitials() {
        InterstitialAd.fillNext = true
        val controller = AppHost.launch()
        val activity = controller.get()

        watchAd(activity)
        assertEquals("Loading ad. Please try again later", latestToast())
        // RewardedAd answers each load through a main-thread post delayed 500 ms, so the plain
        // idle in watchAd cannot deliver it and a second of idling does.
        mainLooper.idleFor(Duration.ofSeconds(1))
        assertEquals("Failed to load ad", latestToast())

        // Only the next rewarded load is filled: the following watchAd starts that load, and the
        // one after it shows the loaded ad.
        RewardedAd.fillNext = true
        watchAd(activity)
        mainLooper.idleFor(Duration.ofSeconds(1))
        assertEquals("Ad loaded", latestToast())
        watchAd(activity)
        assertEquals("PRO resolutions unlocked", latestToast())
        activity.resolution_button.performClick()
        assertTrue(dialogItems().none { it.endsWith("PRO - watch video") })

        // With an interstitial filled at launch, a camera switch shows one in ControlsTest; after
        // the reward, neither this switch nor the resume may.
        activity.change_camera_button.performClick()
        controller.pause().resume()
        assertEquals(0, InterstitialAd.shown)
    }
}
