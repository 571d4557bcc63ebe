package tv.belveza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class PortalJobsTest {
    static final String MOVIES = "http://portal.example:25461/movie/ana/secreto/";

    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private PortalStub portal;
    private Application app;

    @Before
    public void startPortal() throws Exception {
        portal = new PortalStub("stubs/portal.json");
        app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getStringExtra(BixiDownloadService.EXTRA_EVENT) + " "
                        + intent.getStringExtra(BixiDownloadService.EXTRA_MESSAGE));
            }
        }, new IntentFilter(BixiDownloadService.ACTION_DOWNLOAD_EVENT), Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    /** Waits, running the main looper, until done holds; fails after 20 seconds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static CatalogSyncService sync(Context context, String username, String password) throws Exception {
        context.getSharedPreferences("bixi.native", Context.MODE_PRIVATE).edit()
                .putString("username", username).putString("password", password).commit();
        return runSync();
    }

    static CatalogSyncService runSync() throws Exception {
        CatalogSyncService service = Robolectric.setupService(CatalogSyncService.class);
        assertTrue(service.onStartJob(null));
        waitFor(() -> shadowOf(service).getIsJobFinished());
        return service;
    }

    private JSONObject payload(String id, String url) throws Exception {
        return new JSONObject().put("id", id).put("title", "Pelicula " + id).put("url", url)
                .put("type", "movie").put("username", "ana");
    }

    private Intent start(JSONObject payload) {
        return new Intent(app, BixiDownloadService.class)
                .setAction(BixiDownloadService.ACTION_START_DOWNLOAD)
                .putExtra(BixiDownloadService.EXTRA_PAYLOAD, payload.toString());
    }

    /** Runs one download to its end and returns its events ("name message"). */
    private List<String> download(JSONObject payload) throws Exception {
        events.clear();
        Robolectric.buildService(BixiDownloadService.class, start(payload)).create().startCommand(0, 1);
        waitFor(() -> !events.isEmpty() && events.get(events.size() - 1).matches("(complete|error) .*"));
        return new ArrayList<>(events);
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void syncCachesBothSectionsNewestFirst() throws Exception {
        assertFalse(shadowOf(sync(app, "ana", "secreto")).getIsRescheduleNeeded());
        JSONArray movies = MainActivity.readSectionCache(app, "movie");
        assertEquals(6, movies.length());
        JSONObject newest = movies.getJSONObject(0);
        assertEquals("Noche Clara", newest.getString("title"));
        assertEquals("Peliculas", newest.getString("group"));
        assertEquals(MOVIES + "102.mkv", newest.getString("url"));
        assertEquals("https://img.example/102.jpg", newest.getString("logo"));
        assertEquals("102", newest.getString("contentId"));
        JSONObject next = movies.getJSONObject(1);
        assertEquals("El Puerto", next.getString("title"));
        assertEquals("Accion", next.getString("group"));
        assertEquals("https://image.tmdb.org/t/p/w500/poster101.jpg", next.getString("logo"));
        assertEquals("Ultimo Tren", movies.getJSONObject(5).getString("title"));

        JSONArray series = MainActivity.readSectionCache(app, "series");
        assertEquals("Casa Grande", series.getJSONObject(0).getString("title"));
        assertEquals("Comedia", series.getJSONObject(0).getString("group"));
        assertEquals("bixi-series:7", series.getJSONObject(0).getString("url"));
        assertEquals("Series", series.getJSONObject(1).getString("group"));
        assertEquals("https://image.tmdb.org/t/p/w500/b8.jpg", series.getJSONObject(1).getString("logo"));
    }

    @Test
    public void syncWithoutValidCredentials() throws Exception {
        assertFalse(shadowOf(sync(app, "", "")).getIsRescheduleNeeded());
        assertEquals(0, portal.requests());
        assertTrue(shadowOf(sync(app, "ana", "mala")).getIsRescheduleNeeded());
        assertEquals(1, portal.requests());
        assertEquals(0, MainActivity.readSectionCache(app, "movie").length());
    }

    @Test
    public void downloadsASyncedMovieOnce() throws Exception {
        sync(app, "ana", "secreto");
        JSONObject movie = MainActivity.readSectionCache(app, "movie").getJSONObject(1);
        List<String> run = download(payload(movie.getString("contentId"), movie.getString("url")));
        assertEquals("started ", run.get(0));
        assertTrue(run.size() > 3 && run.subList(1, run.size() - 1).stream().allMatch("progress "::equals));
        assertEquals("complete ", run.get(run.size() - 1));
        assertEquals(300000, new File(app.getFilesDir(), "bixi-offline/101.mp4").length());
        JSONObject stored = new JSONArray(read("bixi-offline/bixi-downloads.json")).getJSONObject(0);
        assertEquals("101", stored.getString("id"));
        assertEquals("ready", stored.getString("status"));
        assertEquals("[]", read("bixi-offline/bixi-active-downloads.json"));
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2647);
        assertEquals("BIXI - descarga lista", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        assertEquals(Arrays.asList("complete "), download(payload("101", movie.getString("url"))));
    }

    @Test
    public void refusesWhatItCannotSave() throws Exception {
        assertEquals("error Este formato no permite descarga directa", last(download(payload("7", MOVIES + "7.m3u8"))));
        assertEquals("error Descarga invalida", last(download(payload("", MOVIES + "101.mp4"))));
        assertEquals("error Descarga invalida", last(download(payload("../101", MOVIES + "101.mp4"))));
        assertEquals("error HTTP 404", last(download(payload("999", MOVIES + "999.mp4"))));
        assertEquals("[]", read("bixi-offline/bixi-active-downloads.json"));
        File index = new File(app.getFilesDir(), "bixi-offline/bixi-downloads.json");
        assertFalse(index.exists());

        String cutShort = "[{\"id\":\"103\",\"type\":\"movie\",\"username\":\"ana\"";
        Files.write(index.toPath(), cutShort.getBytes(StandardCharsets.UTF_8));
        assertTrue(last(download(payload("104", MOVIES + "104.mp4"))).startsWith("error "));
        assertEquals(cutShort, read("bixi-offline/bixi-downloads.json"));
    }

    @Test
    public void keepsEveryDownloadThatRunsAtOnce() throws Exception {
        portal.hold();
        ServiceController<BixiDownloadService> service = Robolectric.buildService(BixiDownloadService.class).create();
        service.withIntent(start(payload("103", MOVIES + "103.mp4"))).startCommand(0, 1);
        service.withIntent(start(payload("104", MOVIES + "104.mp4"))).startCommand(0, 2);
        waitFor(() -> events.stream().filter("started "::equals).count() == 2);
        service.withIntent(start(new JSONObject())).startCommand(0, 3);
        waitFor(() -> events.contains("error Descarga invalida"));
        ShadowService shadow = shadowOf(service.get());
        assertFalse(shadow.isForegroundStopped() || shadow.isStoppedBySelf());

        portal.open();
        waitFor(shadow::isStoppedBySelf);
        assertTrue(shadow.isForegroundStopped());
        assertEquals(3, shadow.getStopSelfId());
        JSONArray stored = new JSONArray(read("bixi-offline/bixi-downloads.json"));
        assertEquals(2, stored.length());
        assertEquals("[]", read("bixi-offline/bixi-active-downloads.json"));
    }

    @Test
    public void allowsFiveMoviesPerUsername() throws Exception {
        for (String id : new String[] {"103", "104", "105", "106", "101"}) {
            assertEquals("complete ", last(download(payload(id, MOVIES + id + ".mp4"))));
        }
        assertEquals("101", new JSONArray(read("bixi-offline/bixi-downloads.json")).getJSONObject(0).getString("id"));
        assertEquals("error Limite de descargas alcanzado", last(download(payload("102", MOVIES + "102.mkv"))));
        assertEquals("complete ", last(download(payload("102", MOVIES + "102.mkv").put("username", "luis"))));
    }

    private static String last(List<String> run) {
        return run.get(run.size() - 1);
    }
}
