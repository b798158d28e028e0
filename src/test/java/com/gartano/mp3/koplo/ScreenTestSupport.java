package com.gartano.mp3.koplo;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.gartano.mp3.koplo.stub.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs a screen as the system would: opens it from the launcher's list, connects its bindings to real
 * AudioService and AudioCacheService instances and runs every service it starts (IntentServices on their
 * worker) until nothing is left. Every played source gets a 5 s MediaInfo unless the test adds its own.
 * The row, menu and text helpers act on the screen opened last (after a recreate, its new instance).
 * As a test's rule it ends the services and the stub after each test.
 */
class ScreenTestSupport extends ExternalResource {
    /** Row context-menu labels. */
    static final int TRACK_INFO = R.string.audio_context_menu_track_info, SHARE = R.string.audio_context_menu_share,
            DOWNLOAD = R.string.audio_context_menu_download, DELETE = R.string.audio_context_menu_delete_download,
            PLAY = R.string.audio_context_menu_play, PAUSE = R.string.audio_context_menu_pause,
            STOP = R.string.audio_context_menu_stop, RESTART = R.string.audio_context_menu_restart;
    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;
    private ActivityController<? extends Activity> controller;
    /** Stand-in for the stream host (R.string.stream_host), on a free port once started. */
    StubServer stub;
    /** Robolectric also lists bind intents as started: this one, which names no action, is skipped; AudioService's are delivered. */
    private final Intent cacheBind = new Intent(app, AudioCacheService.class);

    ScreenTestSupport() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Robolectric keeps one default binding: AudioService (bound with several actions) gets it, and the
        // screens' plain AudioCacheService intent gets its own.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind, cacheBind.getComponent(),
                service(AudioCacheService.class).onBind(cacheBind));
    }

    /** The one running instance of a service class, created on first use. */
    <S extends Service> S service(Class<S> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls.getName(), controller);
        }
        return cls.cast(controller.get());
    }

    /** Opens the screen's row of the launcher and returns the started screen, set up and with its services run. */
    <A extends Activity> ActivityController<A> open(Class<A> screen) {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, Arrays.asList(MainActivity.SCREENS).indexOf(screen), 0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<A> opened = Robolectric.buildActivity(screen, intent).setup();
        controller = opened;
        pump();
        return opened;
    }

    Activity screen() {
        return controller.get();
    }

    void startStub() throws IOException {
        stub = new StubServer(new File("stubs/data"), 0);
        stub.start();
    }

    String host() {
        return "http://127.0.0.1:" + stub.getPort();
    }

    /** Points the remote urls the screen built from R.string.stream_host at the stub. */
    void pointAtStub() {
        Playlist playlist = playlist(screen());
        for (int i = 0; i < playlist.size(); i++) {
            playlist.getItem(i).url = playlist.getItem(i).url.replace(app.getString(R.string.stream_host), host());
        }
    }

    /** Refresh re-expands the list; the shell it hands its manager (host R.string.stream_host) gets the stub. */
    void refresh() {
        shadowOf(screen()).clickMenuItem(R.id.refresh);
        Class<?> manager = ReflectionHelpers.loadClass(app.getClassLoader(), screen().getClass().getName() + "_PlaylistManager");
        ReflectionHelpers.<Playlist>callStaticMethod(manager, "getCurrentPlaylist").baseUrl = host();
    }

    static Playlist playlist(Activity screen) {
        return ReflectionHelpers.getField(screen, "playlist");
    }

    RecyclerView list() {
        return (RecyclerView) screen().findViewById(R.id.recycler);
    }

    AudioItem item(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    /** The row's view, scrolled into sight. */
    View row(int position) {
        list().scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /** The entry with that label of the row's context menu, built through the row as a long press does; or null. */
    MenuItem action(int position, int label) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen());
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(app.getString(label))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    void select(int position, int label) {
        MenuItem item = action(position, label);
        assertNotNull(app.getString(label), item);
        assertTrue(screen().onContextItemSelected(item));
        pump();
    }

    void tap(int id) {
        screen().findViewById(id).performClick();
        pump();
    }

    String text(int id) {
        return text(screen().getWindow().getDecorView(), id);
    }

    static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    /** The text of a shown view, "" for a hidden one. */
    static String text(View root, int id) {
        TextView view = (TextView) root.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** Runs posted work until done (tasks and loaders answer from worker threads), 5 s at most. */
    static void await(BooleanSupplier done) {
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5); !done.getAsBoolean() && System.nanoTime() < end; ) {
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(10));
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the track-info dialog: a shown dialog other than the progress dialog. */
    static Dialog awaitTrackInfo() {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    /** The row's track info dialog, once its lookup has finished. */
    Dialog trackInfo(int position) {
        select(position, TRACK_INFO);
        return awaitTrackInfo();
    }

    /** Closes the shown track info, then looks up the first (asset) row, the live row and the remote file row in turn: each dialog shows its own row. */
    void trackInfosShowTheirRows(int live, int remote) {
        awaitTrackInfo().dismiss();
        Dialog dialog = trackInfo(0);
        assertEquals(item(0).title, text(dialog, R.id.title_text));
        dialog.dismiss();
        dialog = trackInfo(live);
        assertTrue(text(dialog, R.id.title_text).startsWith(item(live).title));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
        dialog.dismiss();
        dialog = trackInfo(remote);
        assertEquals(item(remote).title, text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
    }

    /** A stream host with no status page: an error toast, then the live row's title alone, without asking that host again. */
    void badStatusPageToastsOnce(int live) throws IOException {
        try (BareHost bare = new BareHost()) {
            item(live).url = bare.url("/live");
            select(live, TRACK_INFO);
            await(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
            Dialog dialog = trackInfo(live);
            assertEquals(item(live).title, text(dialog, R.id.title_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            dialog.dismiss();
            assertEquals(1, bare.requests.get());
        }
    }

    /** Recreates the screen while the first (asset) row's tags are read and the playlist manager is busy, so the new screen has no list yet. */
    void recreateDuringAnAssetLookupWhileTheManagerIsBusy() {
        CountDownLatch release = new CountDownLatch(1);
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return "asset";
        });
        select(0, TRACK_INFO);
        app.getSharedPreferences(screen().getClass().getName() + ".PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        controller.recreate();
        // The system restores the open progress dialog (3); Robolectric keeps no managed dialogs across a recreate.
        screen().showDialog(3);
        release.countDown();
    }

    /** A player binding whose service disconnected is still released when the screen stops. */
    void playerBindingIsReleasedOnStopAfterADisconnect(String connectionField) {
        ServiceConnection connection = ReflectionHelpers.getField(screen(), connectionField);
        connection.onServiceDisconnected(new ComponentName(app, AudioService.class));
        controller.pause().stop();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
        controller.restart().resume();
    }

    /** Runs posted work and every started service until both are idle. */
    void pump() {
        for (int round = 0; round < 50; round++) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            if (intent.filterEquals(cacheBind)) {
                continue;
            }
            Class<? extends Service> cls;
            try {
                cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            Service service = service(cls);
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(worker).idle();
            }
        }
    }

    /** A stream host with no status page: answers 404, counts the requests and holds them, while hold is set, until closed. */
    static final class BareHost implements AutoCloseable {
        final AtomicInteger requests = new AtomicInteger();
        final AtomicBoolean hold = new AtomicBoolean();
        private final CountDownLatch release = new CountDownLatch(1);
        private final HttpServer server;

        BareHost() throws IOException {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                requests.incrementAndGet();
                if (hold.get()) {
                    try {
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                    }
                }
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            });
            server.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        void release() {
            release.countDown();
        }

        @Override
        public void close() {
            release();
            server.stop(0);
        }
    }

    /** Play, pause, resume, restart and stop from the row's menu, each offered only on the rows it acts on. */
    void rowPlaybackActions(int position, String title) {
        AudioService service = service(AudioService.class);
        select(position, PLAY);
        assertEquals(title, service.getNowPlayingText());
        assertNull(action(0, PAUSE));
        assertNull(action(0, STOP));
        assertNull(action(position, PLAY));
        select(position, PAUSE);
        assertTrue(service.isPaused());
        assertNull(action(position, PAUSE));
        select(position, PLAY);
        assertTrue(service.isPlaying());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        select(position, RESTART);
        assertTrue(service.getPosition() < 1000);
        select(position, STOP);
        assertTrue(service.isStopped());
        assertNull(action(position, STOP));
    }

    /** Tapping row 0 plays it; the title, the times and the seek bar follow, and seeking moves the player. */
    AudioService play(String title) {
        row(0).performClick();
        pump();
        AudioService service = service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(title, text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        SeekBar bar = (SeekBar) screen().findViewById(R.id.seekbar);
        assertEquals(5000, bar.getMax());
        assertEquals("0:02", text(R.id.time_current));
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        pump();
        assertTrue(service.getPosition() >= 3000 && service.getPosition() < 3500);
        assertEquals("0:03", text(R.id.time_current));
        return service;
    }

    /** With the first track playing: pause shows play, play resumes, next and previous move, stop stops. */
    void controls(String first, String second) {
        AudioService service = service(AudioService.class);
        tap(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen().findViewById(R.id.play).getVisibility());
        tap(R.id.play);
        assertTrue(service.isPlaying());
        tap(R.id.next);
        assertEquals(second, text(R.id.track_title));
        tap(R.id.prev);
        assertEquals(first, text(R.id.track_title));
        tap(R.id.stop);
        assertTrue(service.isStopped());
    }

    /** Shuffle and repeat toggle from the buttons and the menu, and the next opening of the screen has them. */
    Playlist modesToggleAndPersist() {
        Playlist playlist = playlist(screen());
        tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        shadowOf(screen()).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
        shadowOf(screen()).clickMenuItem(R.id.shuffle_mode_on);
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        shadowOf(screen()).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);

        Playlist next = playlist(open(screen().getClass()).get());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, next.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, next.repeatMode);
        return next;
    }

    /** The row's download fetches the file from the stub, play plays the cached copy, delete removes it. */
    void downloadPlayAndDelete(int position) {
        String url = item(position).url;
        select(position, DOWNLOAD);
        AudioCacheService cache = service(AudioCacheService.class);
        File file = new File(cache.getPath(url));
        assertTrue(file.exists());
        assertNull(action(position, DOWNLOAD));
        select(position, PLAY);
        MediaPlayer player = ReflectionHelpers.getField(service(AudioService.class), "player");
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player).getDataSource());
        select(position, DELETE);
        // The delete task unmarks the item once the file is gone.
        await(() -> !cache.getItem(url).downloaded);
        assertFalse(file.exists());
    }

    /** The cache scan of the screen's next start keeps an intact download and unmarks one whose file is gone. */
    void restartScansTheCache(int position, String scanTask) {
        String url = item(position).url;
        select(position, DOWNLOAD);
        AudioCacheService cache = service(AudioCacheService.class);
        restart(scanTask);
        assertTrue(cache.getItem(url).downloaded);
        assertTrue(new File(cache.getPath(url)).delete());
        restart(scanTask);
        assertFalse(cache.getItem(url).downloaded);
        assertNotNull(action(position, DOWNLOAD));
    }

    /** Restarts the screen and waits until the scan task it keeps in that field has finished and delivered its result. */
    private void restart(String scanTask) {
        controller.pause().stop().restart().resume();
        pump();
        await(() -> {
            AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(screen(), scanTask);
            return task != null && task.getStatus() == AsyncTask.Status.FINISHED;
        });
    }

    @Override
    protected void after() {
        destroy();
    }

    void destroy() {
        // The support library's LocalBroadcastManager is a static singleton that outlives the test's application.
        ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        if (stub != null) {
            stub.stop();
        }
    }
}
