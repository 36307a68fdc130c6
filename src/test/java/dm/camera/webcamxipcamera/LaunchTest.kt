/*
 * Launches FullscreenActivity directly, without AppHost's permission answer, and checks landscape
 * orientation, keep-screen-on and the visible controls. It also checks that only the first launch
 * in the process starts MyAppIntro.
 */
package dm.camera.webcamxipcamera

import android.content.pm.ActivityInfo
import android.view.View
import android.view.WindowManager
import kotlinx.android.synthetic.main.activity_fullscreen.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun opensLandscapeKeptOnWithControlsAndTheIntroOnlyFirst() {
        val activity = Robolectric.buildActivity(FullscreenActivity::class.java).setup().get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        for (control in listOf(activity.change_camera_button, activity.flash_button, activity.resolution_button, activity.wb_button, activity.show_preview_button))
            assertEquals(View.VISIBLE, control.visibility)
        assertTrue(MyAppIntro::class.java.name in startedClasses(activity))

        // A second instance in the same process must not start the intro again, so that state
        // outlives the first activity.
        val again = Robolectric.buildActivity(FullscreenActivity::class.java).setup().get()
        assertFalse(MyAppIntro::class.java.name in startedClasses(again))
    }

    private fun startedClasses(activity: FullscreenActivity) =
        generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component?.className }.toList()
}
