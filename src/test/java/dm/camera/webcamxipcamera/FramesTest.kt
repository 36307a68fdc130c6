/*
 * Checks which fed frames get encoded, counted by the rise of
 * MyCameraManager.lastAvailableImageNumber, and how far lastReadImageNumber may trail before
 * encoding stops. It covers both normal mode and battery saver mode.
 */
package dm.camera.webcamxipcamera

import kotlinx.android.synthetic.main.activity_fullscreen.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FramesTest {
    private val behind get() = MyCameraManager.lastAvailableImageNumber - MyCameraManager.lastReadImageNumber

    /** Feeds [n] frames, [together] of them at a time; returns how many were encoded. */
    private fun feed(activity: FullscreenActivity, n: Int, together: Int = 1): Long {
        val start = MyCameraManager.lastAvailableImageNumber
        // n / together rounds down, so feed(activity, 7, 2) feeds three batches of two.
        repeat(n / together) { PhoneCamera.feedFrame(activity.camera, together) }
        return MyCameraManager.lastAvailableImageNumber - start
    }

    @Test
    fun encodesWhileTheReaderIsAtMostSixtyBehind() {
        val activity = AppHost.launch().get()
        feed(activity, 1)
        MyCameraManager.getLatestImage()
        feed(activity, 65)
        // After a read, 65 frames leave the reader 61 behind. A frame is encoded while at most 60
        // are waiting, so the 61st still goes in and the last four are dropped.
        assertEquals(61, behind)
        MyCameraManager.getLatestImage()
        assertEquals(2, feed(activity, 2))
    }

    @Test
    fun batterySaverEncodesEveryOtherFrame() {
        val activity = AppHost.launch().get()
        activity.battery_saver_button.performClick()
        assertEquals(R.drawable.battery_orange_24, iconOf(activity.battery_saver_button))
        assertEquals("Battery Saver Enabled - FPS limited", snackbarText(activity))
        // One frame and a read first bring the reader level with the encoder before counting
        // starts.
        feed(activity, 1)
        MyCameraManager.getLatestImage()
        assertEquals(4, feed(activity, 8))
        // Frames that the executors process together skip as those processed one by one do.
        assertEquals(3, feed(activity, 6, together = 6))

        activity.battery_saver_button.performClick()
        assertEquals(R.drawable.battery_full_24, iconOf(activity.battery_saver_button))
        assertEquals("Battery Saver Disabled", snackbarText(activity))
        feed(activity, 1)
        assertEquals(3, feed(activity, 3))
    }
}
