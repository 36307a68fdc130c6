/*
 * Answers the permission request through AppHost both ways. Allow must leave the camera previewing
 * and the server address in the info text; Deny must show a toast, finish the activity and leave
 * no camera open.
 */
package dm.camera.webcamxipcamera

import kotlinx.android.synthetic.main.activity_fullscreen.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    @Test
    fun grantedStartsTheCameraAndTheServer() {
        val activity = AppHost.launch().get()
        assertTrue(shadowOf(PhoneCamera.openCamera(activity.camera)).isPreviewing)
        assertEquals("Type this URL in SplitCam or Browser: http://127.0.0.1:9999", activity.info_text.text)
    }

    @Test
    fun deniedClosesTheActivity() {
        // With grant set to false, AppHost also skips binding the surface and waiting for the
        // preview.
        val activity = AppHost.launch(grant = false).get()
        assertEquals("Permissions not granted by the user.", latestToast())
        assertTrue(activity.isFinishing)
        assertNull(PhoneCamera.openCamera(activity.camera))
    }
}
