// The start, on the host side: hosts FullscreenActivity in Robolectric as a phone would run it,
// with the camera, Wi-Fi and JPEG stand-ins of this folder, answers its permission request as a
// user tapping Allow would, and keeps it serving on port 9999 for the seconds given.
// `mvn -q test-compile exec:exec -Dseconds=60`
package dm.camera.webcamxipcamera

import android.content.pm.PackageManager
import android.os.Looper
import kotlinx.android.synthetic.main.activity_fullscreen.*
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.time.Instant
import kotlin.system.exitProcess

object AppHost {
    /** Launches the app as the launcher does and answers its permission request. */
    fun launch(grant: Boolean = true, wifi: Boolean = true): ActivityController<FullscreenActivity> {
        PhoneCamera.install()
        if (wifi) LoopbackWifi.install()
        val controller = Robolectric.buildActivity(FullscreenActivity::class.java).setup()
        val activity = controller.get()
        // None is asked for once granted earlier in the process.
        shadowOf(activity).lastRequestedPermission?.let { request ->
            if (grant) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
        }
        if (grant) {
            PhoneCamera.bindSurface(activity.camera)
            run(activity) { PhoneCamera.openCamera(activity.camera)?.let { shadowOf(it).isPreviewing } == true }
        }
        return controller
    }

    /**
     * Runs the main thread while the camera gives a frame every 40 ms, until [done] or [ms] pass.
     * Returns whether [done] came true.
     */
    fun run(activity: FullscreenActivity, ms: Long = 5000, done: () -> Boolean = { false }): Boolean {
        // Instant, not System.currentTimeMillis: Robolectric turns the latter into its own clock.
        val end = Instant.now().plusMillis(ms)
        while (Instant.now() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
            if (done()) return true
            PhoneCamera.feedFrame(activity.camera)
            Thread.sleep(40)
        }
        return done()
    }
}

@RunWith(RobolectricTestRunner::class)
class AppHostRun {
    @Test
    fun serve() {
        val activity = AppHost.launch().get()
        println(activity.info_text.text)
        AppHost.run(activity, System.getProperty("seconds").toLong() * 1000)
    }
}

fun main(args: Array<String>) {
    System.setProperty("seconds", args.firstOrNull() ?: "60")
    val result = JUnitCore.runClasses(AppHostRun::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
