/*
 * Runs an HTTP server on port 9999 that serves a bundled viewer page, a live MJPEG stream of
 * camera frames and a JSON count of frames sent. The constructor starts the server at once and
 * records the device's Wi-Fi address for display, and stop shuts it down. Stream handlers pull the
 * latest JPEG from MyCameraManager.INSTANCE and bump the shared static status counter, which the
 * status handler reports.
 */
package dm.camera.webcamxipcamera;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public class MyHttpServer {

    /**
     * Total frames written across all stream clients. It is volatile so status reads see updates,
     * and increments happen under the class lock because ++ is not atomic.
     */
    public static volatile int status = 0;

    public static final String JSON_START = "{\"s\":";
    public static final String JSON_END = "}";

    public String address;
    private final HttpServer server;
    public MyHttpServer() throws IOException {
        // A backlog of 0 lets the system pick its default queue length.
        server = HttpServer.create(new InetSocketAddress(9999), 0);
        server.createContext("/", new rootHandler());
        server.createContext("/stream.mjpeg", new streamHandler());
        server.createContext("/status.json", new statusHandler());
        // A cached pool gives each request its own thread. Stream requests never return, so each
        // viewer holds one thread for as long as it stays connected.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        WifiManager wifiMgr = ContextCompat.getSystemService(GlobalApplication.getAppContext(), WifiManager.class);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();
        String ipAddress = Formatter.formatIpAddress(ip);

        address = "http://" + ipAddress + ":9999";
    }

    // Closes the port and every open connection; a stream ends at its next write.
    public void stop() {
        server.stop(0);
    }

    static class rootHandler implements HttpHandler {
        public void handle(HttpExchange t) throws IOException {
            try (InputStream is = GlobalApplication.getAppContext().getResources().openRawResource(R.raw.viewer)) {
                int size = is.available();

                byte[] buffer = new byte[size];
                is.read(buffer);
                t.sendResponseHeaders(200, size);
                OutputStream os = t.getResponseBody();
                os.write(buffer);
                os.close();
            } catch (Exception ex) {
                Log.e(null, ex.getMessage());
            }
        }
    }


    static class statusHandler implements HttpHandler {
        public void handle(HttpExchange t) throws IOException {
            // With status at 42 the body is {"s":42}.
            byte[] data = (JSON_START + status + JSON_END).getBytes();
            t.getResponseHeaders().set("Content-Type", "application/json");
            t.sendResponseHeaders(200, data.length);
            OutputStream os = t.getResponseBody();
            os.write(data);
            t.close();
        }
    }

    static class streamHandler implements HttpHandler {
        private static final String BOUNDARY_ONLY = "boundary";
        private static final String BOUNDARY = "--" + BOUNDARY_ONLY;
        private static final String NL = "\r\n";
        /**
         * Each part starts with CRLF, the boundary line, the JPEG content type and a
         * Content-Length header. The length value and the blank line are appended for each frame.
         */
        private static final String HEAD = NL + BOUNDARY + NL +
                "Content-Type: image/jpeg" + NL +
                "Content-Length: ";

        public void handle(HttpExchange t) throws IOException {
            Headers head = t.getResponseHeaders();
            head.set("Access-Control-Allow-Origin", "*");
            head.set("Cache-Control", "no-store, no-cache, must-revalidate, pre-check=0, post-check=0, max-age=0");
            head.set("Content-Type", "multipart/x-mixed-replace;boundary=" + BOUNDARY_ONLY);
            // A length of 0 tells the server the body length is unknown, so the response is sent
            // chunked and can run indefinitely.
            t.sendResponseHeaders(200, 0);

            OutputStream os = t.getResponseBody();
            // Starting at -1 sends the first available frame immediately. After that, a frame is
            // sent only when the image number has grown.
            long last = -1;
            // Send each new camera frame as a multipart part until the write fails
            while (true) {
                if (last < MyCameraManager.INSTANCE.getLastAvailableImageNumber()) {
                    last = MyCameraManager.INSTANCE.getLastAvailableImageNumber();
                    byte[] data = MyCameraManager.INSTANCE.getLatestImage();
                    synchronized (MyHttpServer.class) {
                        MyHttpServer.status++;
                    }
                    String header = HEAD + data.length + NL + NL;
                    os.write(header.getBytes());
                    os.write(data);
                }

                try {
                    // Polls every 5 ms for a newer frame instead of blocking.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
