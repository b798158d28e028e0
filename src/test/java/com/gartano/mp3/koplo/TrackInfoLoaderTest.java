/*
 * Runs RemoteTrackInfoLoader against a local HTTP server whose /7.html reply each test chooses
 * through page. It checks the parsed status fields, the error codes and that callbacks come on the
 * main looper. load starts the loader, blocks in ScreenTestSupport.await until finish stores a
 * result, then compares the looper that finish recorded.
 */
package com.gartano.mp3.koplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest {
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it while the test thread writes it.
     */
    private volatile String page;
    private String streamUrl;
    private Object result;
    private Looper resultLooper;

    @Before
    public void startServer() throws Exception {
        // Port 0 binds any free port; streamUrl is then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page == null ? new byte[0] : page.getBytes("UTF-8");
            // A null page gives 404 with length -1, which HttpServer takes as no response body.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The server answers only /7.html, so results for this /stream URL show the loader asks
        // the same host for its status page.
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void load() throws Exception {
        // Cleared so that await does not return at once with the previous result when a test loads
        // twice.
        result = null;
        new RemoteTrackInfoLoader(new RemoteTrackInfoLoader.LoadCallback() {
            @Override
            public void onResult(ShoutcastInfo info) {
                finish(info);
            }

            @Override
            public void onError(String url, int code) {
                finish(url + " " + code);
            }
        }).execute(streamUrl);
        ScreenTestSupport.await(() -> result != null);
        assertSame(Looper.getMainLooper(), resultLooper);
    }

    private void finish(Object value) {
        result = value;
        resultLooper = Looper.myLooper();
    }

    @Test
    public void readsStationStatusPage() throws Exception {
        // The title holds its own comma, so the expected "Song, live" shows every field after the
        // sixth is kept together as the title.
        page = "<html><body>12,1,30,100,9,128,Song, live</body></html>";
        load();
        ShoutcastInfo info = (ShoutcastInfo) result;
        assertEquals("Song, live", info.getTitle());
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(30, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
    }

    @Test
    public void hostWithoutStatusPageGivesRememberCodes() throws Exception {
        page = null;
        load();
        // onError's message is the URL, a space and the code; a 404 gives -1, and a 200 page
        // without the fields gives -3.
        assertEquals(streamUrl + " -1", result);
        page = "<html><body>Server busy</body></html>";
        load();
        assertEquals(streamUrl + " -3", result);
    }
}
