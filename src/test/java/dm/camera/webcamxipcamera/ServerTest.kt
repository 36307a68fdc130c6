/*
 * Runs the app's HTTP server end to end: the viewer page, the status count, and the MJPEG stream
 * of fed frames. It also checks that destroy releases the port and that a new launch takes it
 * again. Without Wi-Fi, the info text must say so, even after a restart.
 */
package dm.camera.webcamxipcamera

import kotlinx.android.synthetic.main.activity_fullscreen.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.DataInputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import javax.imageio.ImageIO
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ServerTest {
    /**
     * Each call opens a new connection to the app's port on the loopback address.
     */
    private fun get(path: String) = URL("http://127.0.0.1:9999$path").openConnection() as HttpURLConnection

    @Test
    fun servesViewerStatusAndTheStreamOfFedFrames() {
        val controller = AppHost.launch(wifi = false)
        val activity = controller.get()
        assertEquals("Please connect to WiFi", activity.info_text.text)
        // The text is cleared so that the restart must write the message again for the next check
        // to pass.
        activity.info_text.text = ""
        controller.pause().stop().restart().start().resume()
        assertEquals("Please connect to WiFi", activity.info_text.text)

        assertTrue(get("/").inputStream.reader().readText().contains("/stream.mjpeg"))
        AppHost.run(activity, 500)
        assertEquals("{\"s\":0}", get("/status.json").inputStream.reader().readText())

        val stream = get("/stream.mjpeg")
        assertEquals("multipart/x-mixed-replace;boundary=boundary", stream.contentType)
        val parts = mutableListOf<ByteArray>()
        // Reads three multipart parts. For each, it reads header lines up to the blank line after
        // a Content-Length, then reads exactly that many bytes as one JPEG.
        thread {
            val input = DataInputStream(stream.inputStream)
            repeat(3) {
                var length = 0
                while (true) {
                    @Suppress("DEPRECATION") val line = input.readLine()
                    if (line.startsWith("Content-Length: ")) length = line.substringAfter(": ").toInt()
                    else if (line.isEmpty() && length > 0) break
                }
                val part = ByteArray(length).also { input.readFully(it) }
                synchronized(parts) { parts += part }
            }
        }
        // The main thread must keep turning and feeding frames for the stream to get parts, so the
        // test waits in AppHost.run instead of joining the thread.
        assertTrue(AppHost.run(activity, 10000) { synchronized(parts) { parts.size == 3 } })
        for (part in parts) assertEquals(640, ImageIO.read(part.inputStream()).width)
        assertFalse(parts[0].contentEquals(parts[2]))
        // status.json wraps a count in {"s":N}; N must cover at least the three parts read.
        val sent = get("/status.json").inputStream.reader().readText().removeSurrounding("{\"s\":", "}").toInt()
        assertTrue(sent >= 3)

        // Closed and opened again, the app serves on the same port.
        controller.pause().stop().destroy()
        assertThrows(ConnectException::class.java) { get("/status.json").inputStream }
        val reopened = AppHost.launch().get()
        assertEquals("Type this URL in SplitCam or Browser: http://127.0.0.1:9999", reopened.info_text.text)
        assertTrue(get("/").inputStream.reader().readText().contains("/stream.mjpeg"))
    }
}
