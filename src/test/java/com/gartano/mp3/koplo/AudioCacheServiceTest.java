/*
 * Robolectric tests of AudioCacheService and the IntentServices it starts: AudioCacheLoader,
 * AudioCacheSaver and FileDownloader, run against a local HttpServer. Commands go straight to
 * onStartCommand; each service the code starts is then built from the recorded intent, and its
 * worker looper is idled so the work finishes before the asserts. The slow route holds its body on
 * two latches, so a test can act while a download is in progress. setUp and tearDown both clear
 * the cache registered for CACHE_FILE, so no map is carried from one test to the next.
 */
package com.gartano.mp3.koplo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the actions and extras that send builds.
     */
    private static final String P = "com.gartano.mp3.koplo.";
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * The body served as audio: 3000 zero bytes, compared byte for byte with the cached file.
     */
    private static final byte[] AUDIO = new byte[3000];

    /**
     * Opened once the slow route has sent its first bytes, so the download is known to be in
     * progress.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Holds the slow route's remaining bytes until the test, or tearDown, releases it.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Every service built here, so tearDown can destroy them all.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    /**
     * Written on the server's thread and read by the test, hence volatile.
     */
    private volatile String accept;
    private Application app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clears any cache registered for this file name, so each test starts with nothing loaded.
        AudioCacheService.putCache(CACHE_FILE, null);
        // Port 0 lets the system pick a free port; base is built from the port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", ex -> respond(ex, "audio/mpeg", AUDIO, false));
        server.createContext("/slow.mp3", ex -> respond(ex, "audio/mpeg", AUDIO, true));
        server.createContext("/page.mp3", ex -> respond(ex, "text/html; charset=utf-8", "<html/>".getBytes(), false));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Releases a slow response first, so no handler is left blocked for its full 10 seconds
        // during shutdown.
        slowRelease.countDown();
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
        server.stop(0);
        AudioCacheService.putCache(CACHE_FILE, null);
    }

    private void respond(HttpExchange ex, String type, byte[] body, boolean slow) throws IOException {
        // Records the request's Accept header, which the download test checks.
        accept = ex.getRequestHeaders().getFirst("Accept");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        // A slow response writes only the first 10 bytes, signals, waits up to 10 seconds for
        // release, then writes the other 2990.
        out.write(body, 0, slow ? 10 : body.length);
        if (slow) {
            out.flush();
            slowStarted.countDown();
            try {
                slowRelease.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            out.write(body, 10, body.length - 10);
        }
        out.close();
    }

    private AudioCacheService newCacheService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return controller.get();
    }

    /**
     * The AUTOPLAY flag is true only when a PendingIntent is given, and the intent travels in its
     * own extra.
     */
    private void send(AudioCacheService service, String action, String url, PendingIntent autoPlay) {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        intent.putExtra(P + "extra.FROM_URI", url);
        intent.putExtra(P + "extra.AUTOPLAY", autoPlay != null);
        intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoPlay);
        // Calls onStartCommand directly with start id 1, bypassing the system.
        service.onStartCommand(intent, 0, 1);
    }

    /** Starts the service the code started last, as the system would; its worker runs the intent. */
    private <S extends IntentService> S start(Class<S> cls) {
        Intent intent = shadowOf(app).getNextStartedService();
        // Fails if the service started last is not the expected class, so each step also checks
        // what the code started.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ServiceController<S> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        controllers.add(controller);
        return controller.get();
    }

    /** Waits until the service's worker is idle, then delivers the broadcasts it sent. */
    private static void finish(Service service) {
        // Reads the IntentService's own worker looper and idles it, so onHandleIntent has run for
        // every queued intent before idle returns.
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(worker).idle();
        // Broadcasts the worker sent are delivered on the main looper, so it is idled second.
        ShadowLooper.idleMainLooper();
    }

    private void run(Class<? extends IntentService> cls) {
        finish(start(cls));
    }

    private AudioCacheService selectedCache() {
        AudioCacheService service = newCacheService();
        // Selecting a file starts AudioCacheLoader; run builds the loader and waits for it, so the
        // map is loaded when this returns.
        service.selectFile(CACHE_FILE);
        run(AudioCacheLoader.class);
        return service;
    }

    @Test
    public void downloadIsCachedSavedAndLoadedBackAndAutoPlays() throws IOException {
        AudioCacheService service = selectedCache();
        String url = base + "/song.mp3";
        PendingIntent autoPlay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        send(service, "DOWNLOAD", url, autoPlay);
        run(FileDownloader.class);

        assertEquals("audio/*", accept);
        File file = new File(service.getPath(url));
        // Cached files live directly in the cache map's directory.
        assertEquals(new File(service.cacheMap.getDirectory()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, service.getItem(url).status);
        // The autoplay PendingIntent is sent once the download completes, as the first broadcast.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // Saving is a separate service run, after which the cache file exists in app storage.
        run(AudioCacheSaver.class);
        assertTrue(app.getFileStreamPath(CACHE_FILE).exists());

        // A new process: nothing registered, the map comes from the file.
        AudioCacheService.putCache(CACHE_FILE, null);
        shadowOf(app).clearStartedServices();
        CacheItem item = selectedCache().getItem(url);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, item.status);
        assertEquals(file.getName(), item.fileName);

        // Asked again, the file is already cached: no download notification is left behind.
        send(service, "DOWNLOAD", url, null);
        // A second download of a cached file leaves no foreground notification.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void unacceptableMimeTypeEndsInError() {
        AudioCacheService service = newCacheService();
        String url = base + "/page.mp3";
        send(service, "DOWNLOAD", url, null);
        run(FileDownloader.class);

        // An HTML body fails the MIME check, so the item ends in ERROR and is not marked
        // downloaded.
        assertEquals(CacheItem.DownloadStatus.ERROR, service.getItem(url).status);
        assertFalse(service.getItem(url).downloaded);
    }

    /** Starts the slow download; its downloader is returned once the first bytes arrived. */
    private FileDownloader startSlowDownload(AudioCacheService service, String url) throws InterruptedException {
        send(service, "DOWNLOAD", url, null);
        FileDownloader downloader = start(FileDownloader.class);
        // Waits up to 10 seconds for the first bytes, so the download is in progress when this
        // returns.
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        return downloader;
    }

    /** Hands the downloader the cancel, then lets the slow download end. */
    private void cancel(FileDownloader downloader, Intent cancel) {
        // The cancel is handed over with start id 2; only after that is the rest of the body
        // released, so the cancel is already seen when the download loop continues.
        downloader.onStartCommand(cancel, 0, 2);
        slowRelease.countDown();
        finish(downloader);
    }

    @Test
    public void cancelDuringDownloadEndsCancelled() throws InterruptedException {
        AudioCacheService service = newCacheService();
        String url = base + "/slow.mp3";
        FileDownloader downloader = startSlowDownload(service, url);
        // Idling the main looper delivers the status update, so the item reads DOWNLOADING.
        ShadowLooper.idleMainLooper();
        assertEquals(CacheItem.DownloadStatus.DOWNLOADING, service.getItem(url).status);

        // cancelDownload starts a service intent; the next started service is that cancel, which
        // is handed to the downloader.
        service.cancelDownload(url);
        cancel(downloader, shadowOf(app).getNextStartedService());

        assertEquals(CacheItem.DownloadStatus.CANCELLED, service.getItem(url).status);
        assertFalse(service.isQueued(url));
        assertFalse(service.getItem(url).downloaded);
    }

    @Test
    public void blanketCancelAfterAnotherCacheFileIsSelectedEndsTheDownload() throws InterruptedException {
        AudioCacheService service = selectedCache();
        String url = base + "/slow.mp3";
        FileDownloader downloader = startSlowDownload(service, url);
        // A different cache file is selected before the cancel, and a bare ACTION_CANCEL with no
        // url still ends the download.
        service.selectFile("other.dat");

        cancel(downloader, new Intent(FileDownloader.ACTION_CANCEL));

        assertFalse(service.isQueued(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() {
        // AsyncTask work runs inline on the calling thread, so the delete is done once the main
        // looper has been idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheService service = newCacheService();
        String url = base + "/song.mp3";
        send(service, "DOWNLOAD", url, null);
        run(FileDownloader.class);
        File file = new File(service.getPath(url));
        assertTrue(file.exists());

        send(service, "DELETE", url, null);
        ShadowLooper.idleMainLooper();

        assertFalse(file.exists());
        assertFalse(service.getItem(url).downloaded);
        // After the delete, the file is gone, the item is no longer downloaded, and the service
        // reports no file for the url.
        assertFalse(service.hasFile(url));
    }
}
