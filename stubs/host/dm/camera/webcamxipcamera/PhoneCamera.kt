// Stand-in for the phone's camera device, on the host side: sets up Robolectric's camera shadow as
// a phone's back and front cameras would be, gives CameraView's SurfaceView its surface, and feeds
// the open camera NV21 frames (a moving pattern) of its preview size.
package dm.camera.webcamxipcamera

import android.hardware.Camera
import android.media.CamcorderProfile
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import com.otaliastudios.cameraview.CameraView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamcorderProfile
import org.robolectric.shadows.ShadowCamera
import org.robolectric.util.ReflectionHelpers
import java.time.Instant

object PhoneCamera {
    private var frameNumber = 0

    fun install() {
        ShadowCamera.clearCameraInfo()
        for ((id, facing) in listOf(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT).withIndex()) {
            // Sensors lie along the display, so that the sizes read as the landscape activity shows
            // them (the shadow writes the display orientation back into the camera's info).
            ShadowCamera.addCameraInfo(id, Camera.CameraInfo().also { it.facing = facing; it.orientation = 0 })
            for ((quality, w, h) in listOf(Triple(CamcorderProfile.QUALITY_1080P, 1920, 1080),
                    Triple(CamcorderProfile.QUALITY_720P, 1280, 720), Triple(CamcorderProfile.QUALITY_QVGA, 320, 240),
                    Triple(CamcorderProfile.QUALITY_HIGH, 1920, 1080), Triple(CamcorderProfile.QUALITY_LOW, 320, 240)))
                ShadowCamcorderProfile.addProfile(id, quality,
                    ShadowCamcorderProfile.createProfile(60, quality, 2, 2, w * h * 4, 30, w, h, 3, 96000, 1, 44100))
            // The shadow keeps each camera's parameters from its first open on.
            val camera = Camera.open(id)
            camera.parameters.apply {
                set("preview-size-values", "1920x1080,1280x720,640x480,320x240")
                set("picture-size-values", "1920x1080,1280x720,640x480,320x240")
                set("flash-mode-values", "off,torch")
                set("flash-mode", "off")
                set("focus-mode-values", "auto,continuous-video,continuous-picture")
                set("max-num-focus-areas", "1")
                set("max-num-metering-areas", "1")
                set("zoom-supported", "true")
                set("max-zoom", "10")
                set("zoom-ratios", (0..10).joinToString(",") { (100 + it * 30).toString() })
                set("zoom", "0")
                set("whitebalance-values", "auto,incandescent,fluorescent,daylight,cloudy-daylight")
                set("whitebalance", "auto")
            }
            camera.release()
        }
    }

    /** The camera that CameraView's engine holds open, or null. */
    fun openCamera(view: CameraView): Camera? =
        ReflectionHelpers.getField<Any>(view, "mCameraEngine").let { ReflectionHelpers.getField(it, "mCamera") }

    /** Gives the preview its surface, as the window system does once the view is laid out. */
    fun bindSurface(view: CameraView) {
        fun find(v: View): SurfaceView? = v as? SurfaceView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        shadowOf(find(view)).fakeSurfaceHolder.emitSurfaceChanged(0, 1280, 720)
    }

    /**
     * Feeds [count] NV21 frames of the preview size to the open camera at once and waits until
     * each is processed; false if none is previewing.
     */
    fun feedFrame(view: CameraView, count: Int = 1): Boolean {
        val camera = openCamera(view) ?: return false
        if (!shadowOf(camera).isPreviewing) return false
        val size = camera.parameters.previewSize
        val ySize = size.width * size.height
        val frames = List(count) {
            val frame = ByteArray(ySize * 3 / 2) { 128.toByte() }
            val shift = frameNumber++ * 8
            for (y in 0 until size.height) for (x in 0 until size.width) frame[y * size.width + x] = ((x + y + shift) and 0xff).toByte()
            frame
        }
        val returned = shadowOf(camera).addedCallbackBuffers.size
        for (frame in frames) shadowOf(camera).invokePreviewCallback(frame)
        // A camera fills only the buffers given back: wait until these frames' are, once processed.
        val end = Instant.now().plusSeconds(5)
        while (shadowOf(camera).addedCallbackBuffers.size < returned + count && Instant.now() < end) Thread.sleep(2)
        return true
    }
}
