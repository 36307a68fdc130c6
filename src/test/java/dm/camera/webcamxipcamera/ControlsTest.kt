/*
 * Drives the controls of FullscreenActivity one by one and checks what reaches the camera
 * parameters, icons, snackbars and started pages. Each test begins with a fresh AppHost launch
 * that has an interstitial filled. Camera state is polled through params inside await, which keeps
 * the main thread turning and frames coming. touch sends hand-built MotionEvents straight to the
 * camera view.
 */
package dm.camera.webcamxipcamera

import android.app.AlertDialog
import android.content.Intent
import android.hardware.Camera
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.google.android.gms.ads.InterstitialAd
import com.otaliastudios.cameraview.controls.Grid
import kotlinx.android.synthetic.main.activity_fullscreen.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCamera
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ControlsTest {
    private lateinit var activity: FullscreenActivity

    @Before
    fun launch() {
        // Each test starts as a fresh process would: the first resume shows no interstitial.
        FullscreenActivity.isFirstTime = true
        // Only the next interstitial load is filled, so any later load in the same test comes up
        // empty.
        InterstitialAd.fillNext = true
        activity = AppHost.launch().get()
    }

    /**
     * This is null while the view has no camera open, so each await below keeps waiting instead of
     * failing on a null.
     */
    private fun params(): Camera.Parameters? = PhoneCamera.openCamera(activity.camera)?.parameters

    /**
     * AppHost.run turns the main loop and feeds a frame every 40 ms for up to 5 s, and a false
     * result fails the test. This lets settings that land over several loop turns be awaited
     * rather than read at once.
     */
    private fun await(what: () -> Boolean) = assertTrue(AppHost.run(activity, 5000, what))

    /**
     * Sends one MotionEvent with a finger for each value in xs, all at y 200, with pointer ids
     * equal to their indexes. Down and event times are fixed, so only positions shape a gesture.
     */
    private fun touch(action: Int, vararg xs: Float) {
        val props = Array(xs.size) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(xs.size) { i -> MotionEvent.PointerCoords().apply { x = xs[i]; y = 200f } }
        activity.camera.onTouchEvent(MotionEvent.obtain(0, 10, action, xs.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    @Test
    fun switchCameraOpensFrontThenBackWithALoadedInterstitialOnly() {
        activity.change_camera_button.performClick()
        await { ShadowCamera.getLastOpenedCameraId() == 1 && params() != null }
        // The first switch, to camera 1, shows the interstitial that launch loaded with fillNext
        // set.
        assertEquals(1, InterstitialAd.shown)
        activity.change_camera_button.performClick()
        await { ShadowCamera.getLastOpenedCameraId() == 0 && params() != null }
        // The count is still 1 on the way back, because show cleared isLoaded and the first load
        // used up fillNext.
        assertEquals(1, InterstitialAd.shown)
    }

    @Test
    fun flashTurnsTheTorchOnAndOff() {
        activity.flash_button.performClick()
        await { params()?.flashMode == "torch" }
        assertEquals(R.drawable.flash_on_24, iconOf(activity.flash_button))
        activity.flash_button.performClick()
        await { params()?.flashMode == "off" }
        assertEquals(R.drawable.flash_off_24, iconOf(activity.flash_button))
    }

    @Test
    fun aTapFixesFocusAndAutofocusReturnsToAutomatic() {
        // A down and an up of one finger at the same x make a tap, which should switch focus to
        // fixed.
        touch(MotionEvent.ACTION_DOWN, 300f)
        touch(MotionEvent.ACTION_UP, 300f)
        await { activity.autofocus_A.text == "fixed" }
        assertEquals("Fixed focus", snackbarText(activity))
        activity.autofocus_button.performClick()
        assertEquals("A", activity.autofocus_A.text)
        assertEquals("Automatic Focus", snackbarText(activity))
    }

    @Test
    fun exposureSliderSetsTheCompensation() {
        activity.exposure_button.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(View.VISIBLE, activity.exposure_slider.visibility)
        // Progress 15 must read 1.5 and reach the camera as compensation 3, while progress 10
        // gives an empty label and compensation 0, so 10 is the slider's neutral point.
        activity.exposure_slider.progress = 15
        assertEquals("1.5", activity.exposure_A.text)
        assertEquals("Exposure 1.5", snackbarText(activity))
        await { params()?.exposureCompensation == 3 }
        activity.exposure_slider.progress = 10
        assertEquals("", activity.exposure_A.text)
        assertEquals("Exposure 0", snackbarText(activity))
        await { params()?.exposureCompensation == 0 }
    }

    @Test
    fun zoomSliderSetsZoomAndAPinchMovesIt() {
        activity.zoom_button.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        activity.zoom_slider.progress = 7
        assertEquals("0.7", activity.zoom_number.text)
        assertEquals("Zoom 0.7", snackbarText(activity))
        await { params()?.zoom == 7 }

        // Zoom returns to 0 first, so any positive progress after the pinch proves that the pinch
        // moved it.
        activity.zoom_slider.progress = 0
        await { params()?.zoom == 0 }
        touch(MotionEvent.ACTION_DOWN, 250f)
        // Pointer index 1, shifted into the action, marks the second finger going down.
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 250f, 350f)
        // The fingers sit at 300 - span and 300 + span. They start 300 px apart at span 150 and
        // end 900 px apart at span 450, in steps of 100, which makes a spreading pinch.
        for (span in 150..450 step 50) touch(MotionEvent.ACTION_MOVE, 300f - span, 300f + span)
        await { activity.zoom_slider.progress > 0 }
        assertTrue(snackbarText(activity)!!.startsWith("Zoom "))
    }

    @Test
    fun resolutionDialogListsSizesAndMarksProOnes() {
        activity.resolution_button.performClick()
        assertEquals(listOf("1.   1920x1080 - PRO - watch video", "2.   1280x720 - PRO - watch video", "3.   640x480", "4.   320x240"), dialogItems())
        // Position 2, 640x480, is the size checked at launch.
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().listView.checkedItemPosition)
        // Row 1 is PRO, so instead of applying the size it opens an unlock dialog with ad,
        // purchase and cancel buttons.
        clickItem(1)
        val unlock = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(listOf("Watch Ad", "buy PRO", "Cancel"),
            listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE).map { unlock.getButton(it).text })
        clickButton(AlertDialog.BUTTON_NEGATIVE)

        activity.resolution_button.performClick()
        // Row 3, 320x240, is free, and the camera must end up previewing again at width 320.
        clickItem(3)
        await { params()?.previewSize?.width == 320 && shadowOf(PhoneCamera.openCamera(activity.camera)).isPreviewing }
    }

    @Test
    fun gridChoicesSetTheGrid() {
        for ((i, grid) in listOf(Grid.DRAW_3X3, Grid.DRAW_4X4, Grid.DRAW_PHI, Grid.OFF).withIndex()) {
            activity.grid_button.performClick()
            // Row 0 is Off and rows 1 to 3 follow the list order, so i + 1 picks 3x3, 4x4 and phi,
            // and OFF maps to row 0.
            clickItem(if (grid == Grid.OFF) 0 else i + 1)
            assertEquals(grid, activity.camera.grid)
        }
    }

    @Test
    fun whiteBalanceChoicesReachTheCameraWithTheirIcons() {
        val choices = listOf("incandescent" to R.drawable.wb_incandescent_24, "fluorescent" to R.drawable.wb_iridescent_24,
            "daylight" to R.drawable.wb_sunny_24, "cloudy-daylight" to R.drawable.wb_cloudy_24, "auto" to R.drawable.wb_auto_24)
        for ((i, choice) in choices.withIndex()) {
            activity.wb_button.performClick()
            // (i + 1) % 5 picks rows 1 to 4 for the first four choices and wraps to row 0 for auto
            // at i = 4.
            clickItem((i + 1) % 5)
            await { params()?.whiteBalance == choice.first }
            assertEquals(choice.second, iconOf(activity.wb_button))
        }
    }

    @Test
    fun previewTogglesWhileFramesGoOn() {
        AppHost.run(activity, 300)
        // One read lets encoding continue, since FramesTest shows that frames stop being encoded
        // when the reader falls too far behind.
        MyCameraManager.getLatestImage()
        activity.show_preview_button.performClick()
        assertEquals(View.INVISIBLE, activity.camera.visibility)
        assertEquals(R.drawable.preview_off_24, iconOf(activity.show_preview_button))
        assertEquals("Preview Disabled. Better battery life", snackbarText(activity))
        val encoded = MyCameraManager.lastAvailableImageNumber
        // Encoding must go on after the preview is hidden, so the available count has to rise past
        // its value at the switch.
        await { MyCameraManager.lastAvailableImageNumber > encoded }
        activity.show_preview_button.performClick()
        assertEquals(View.VISIBLE, activity.camera.visibility)
        assertEquals(R.drawable.preview_on_24, iconOf(activity.show_preview_button))
        assertEquals("Preview Enabled", snackbarText(activity))
    }

    @Test
    fun infoTogglesTheUrlHelpAndUpgradeOpenPagesAndHintsHide() {
        val looper = shadowOf(Looper.getMainLooper())
        activity.info_button.performClick()
        looper.idleFor(Duration.ofMillis(300))
        assertEquals(0f, activity.info_text.alpha)
        activity.info_button.performClick()
        looper.idleFor(Duration.ofMillis(300))
        assertEquals(1f, activity.info_text.alpha)

        activity.help_button.performClick()
        assertEquals("https://help.example", shadowOf(activity).nextStartedActivity.data.toString())
        activity.upgrade_button.performClick()
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://play.google.com/store/apps/details?id=dm.camera.webcamxipcamerapro", store.action to store.data.toString())

        // After 36 seconds of main-loop time, each of the three hint labels must have faded to
        // alpha 0.
        looper.idleFor(Duration.ofSeconds(36))
        for (hint in listOf(activity.resolution_text, activity.upgrade_text, activity.help_text)) assertEquals(0f, hint.alpha)
    }

    @Test
    fun focusChangeSetsImmersiveFullScreen() {
        activity.onWindowFocusChanged(true)
        val flags = activity.window.decorView.systemUiVisibility
        for (flag in listOf(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, View.SYSTEM_UI_FLAG_FULLSCREEN))
            assertTrue(flags and flag != 0)
    }
}
