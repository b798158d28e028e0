package com.gartano.mp3.koplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest {
    private HttpServer server;
    private volatile String page;
    private String streamUrl;
    private Object result;
    private Looper resultLooper;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page == null ? new byte[0] : page.getBytes("UTF-8");
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void load() throws Exception {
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
        await();
    }

    private void finish(Object value) {
        result = value;
        resultLooper = Looper.myLooper();
    }

    private void await() throws Exception {
        for (int i = 0; i < 500 && result == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertSame(Looper.getMainLooper(), resultLooper);
    }

    @Test
    public void readsStationStatusPage() throws Exception {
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
        assertEquals(streamUrl + " -1", result);
        page = "<html><body>Server busy</body></html>";
        load();
        assertEquals(streamUrl + " -3", result);
    }

    @Test
    public void assetTaskReadsTags() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        // close() is a no-op here: closing a descriptor under Robolectric needs
        // --add-opens java.base/java.io=ALL-UNNAMED, which the test run does not pass.
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64) {
            @Override
            public void close() {
            }
        };
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        new AssetMetadataTask(new TrackInfoListener() {
            @Override
            public void onTrackInfoLoaded(TrackInfo trackInfo) {
                finish(trackInfo);
            }
        }).execute(afd);
        await();
        TrackInfo info = (TrackInfo) result;
        assertEquals("Artist", info.artist);
        assertEquals("", info.album);
        assertEquals("1999", info.year);
        file.delete();
    }
}
