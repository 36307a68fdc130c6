// Stand-in for the phone's Wi-Fi connection, on the host side: the connection info's address is
// this machine's loopback, so that the URL that the app shows can be opened here.
package dm.camera.webcamxipcamera

import android.net.wifi.WifiManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress

object LoopbackWifi {
    fun install() {
        val context = RuntimeEnvironment.getApplication()
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress())
        shadowOf(context.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
    }
}
