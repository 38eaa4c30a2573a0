/*
 * Drives AudioCacheService through its intents under Robolectric, with a local HTTP server for
 * downloads. Robolectric records the services the service starts instead of running them. So each
 * test takes the next recorded intent, builds that IntentService and calls onHandleIntent on the
 * test thread. It then idles the main looper so the resulting broadcasts reach the service's
 * receivers. Assertions read state through the service's CacheStore methods and the broadcasts the
 * app sent.
 */
package com.quavevik.micdropsongs;

import static com.quavevik.micdropsongs.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The service's jobs, started as the host starts it. A test runs each intent that the service
 * starts, as the host would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Five bytes served as every response body and written into the files that cachedFile creates,
     * so files can be compared byte for byte.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4, 5};
    private Application app;
    private HttpServer server;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // Port 0 asks the system for a free port; url() reads back the port it got.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/song.mp3", "audio/mpeg");
        // The charset parameter checks that FileDownloader strips parameters before comparing
        // against refused types.
        serve("/page.html", "text/html; charset=utf-8");
        server.start();
    }

    private void serve(String path, final String contentType)
    {
        server.createContext(path, exchange ->
        {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The fixed length sets Content-Length to the five bytes written below.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try(OutputStream out = exchange.getResponseBody())
            {
                out.write(AUDIO);
            }
        });
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent action(String action)
    {
        return new Intent(app, AudioCacheService.class).setAction(action);
    }

    private AudioCacheService start(Intent intent)
    {
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, as for a first start;
        // later commands in the tests use higher ids.
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1).get();
    }

    private Intent nextStarted(Class<?> serviceClass)
    {
        // Takes the oldest intent recorded by startService; null means nothing was started, and
        // the next line then fails.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void idle()
    {
        // Runs the work queued on the main looper, such as broadcast delivery; until then the
        // service's receivers have not reacted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> sent(String action)
    {
        List<Intent> intents = new ArrayList<Intent>();
        // Holds every broadcast the app sent during the test, in order, including those from
        // earlier service instances.
        for(Intent intent : shadowOf(app).getBroadcastIntents())
            if(action.equals(intent.getAction()))
                intents.add(intent);
        return intents;
    }

    private List<String> statusChanges()
    {
        List<String> statuses = new ArrayList<String>();
        // Each status change broadcast carries the new status as its name string.
        for(Intent intent : sent(BROADCAST_STATUS_CHANGE))
            statuses.add(intent.getStringExtra(EXTRA_STATUS));
        return statuses;
    }

    private String cachedFile(AudioCacheService service, String uri) throws Exception
    {
        String path = service.generatePath(uri);
        // The cache directory may not exist yet, so it is created before the write.
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), AUDIO);
        service.setFilePath(uri, path);
        service.setDownloaded(uri, true);
        // Path, flag and DOWNLOADED status together make isCached true, as after a finished
        // download.
        service.setStatus(uri, CacheItem.Status.DOWNLOADED);
        return path;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void startsAndBindsAndReportsStatusChanges()
    {
        Intent intent = action(ACTION_START);
        AudioCacheService service = start(intent);
        // Starting the service registers three receivers.
        assertEquals(3, shadowOf(app).getRegisteredReceivers().size());
        // onBind hands back a LocalBinder, and the object it holds is the service itself, used as
        // a CacheStore.
        CacheStore store = ((LocalBinder<AudioCacheService>) service.onBind(intent)).getService();
        assertSame(service, store);

        final List<String> heard = new ArrayList<String>();
        store.setListener((uri, status) -> heard.add(uri + " " + status));
        store.setStatus("http://a/1.mp3", CacheItem.Status.READY);
        idle();
        assertEquals(Arrays.asList("http://a/1.mp3 READY"), heard);
        Intent broadcast = sent(BROADCAST_STATUS_CHANGE).get(0);
        assertEquals("READY", broadcast.getStringExtra(EXTRA_STATUS));
        // The status change broadcast names the URI under EXTRA_FILE.
        assertEquals("http://a/1.mp3", broadcast.getStringExtra(EXTRA_FILE));
    }

    @Test
    public void downloadsIntoTheCache() throws Exception
    {
        AudioCacheService service = start(action(ACTION_START));
        String uri = url("/song.mp3");
        // Start id 2 makes this a later command to the service that already exists.
        service.onStartCommand(action(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri).putExtra(EXTRA_AUTOPLAY, true), 0, 2);
        Intent download = nextStarted(FileDownloader.class);
        // Runs the download against the local server on the test thread; idle then lets the
        // service react to the broadcasts.
        Robolectric.buildService(FileDownloader.class, download).create().get().onHandleIntent(download);
        idle();

        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        assertEquals(1, sent(BROADCAST_DOWNLOADING).size());
        assertTrue(sent(BROADCAST_DOWNLOADED).get(0).getBooleanExtra(EXTRA_AUTOPLAY, false));
        // One status change per stage, in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges());
    }

    @Test
    public void refusesAnUnacceptableContentType()
    {
        AudioCacheService service = start(action(ACTION_START));
        String uri = url("/page.html");
        // It answers true once the download is handed off, before the type has been checked.
        assertTrue(service.startDownload(uri, false, false));
        Intent download = nextStarted(FileDownloader.class);
        Robolectric.buildService(FileDownloader.class, download).create().get().onHandleIntent(download);
        idle();

        assertEquals(CacheItem.Status.ERROR, service.getStatus(uri));
        // The ERROR broadcast's EXTRA_FILE holds the refused MIME type.
        assertTrue(sent(BROADCAST_ERROR).get(0).getStringExtra(EXTRA_FILE).contains("text/html"));
        // The downloader refuses before opening the file, so nothing exists at the path.
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertTrue(sent(BROADCAST_DOWNLOADING).isEmpty());
    }

    @Test
    public void startsNoDownloadWhenCachedOrOffline() throws Exception
    {
        AudioCacheService service = start(action(ACTION_START));
        String cached = "http://a/cached.mp3";
        cachedFile(service, cached);
        // A cached URI answers true, turns READY and broadcasts ALREADY_IN_CACHE without starting
        // FileDownloader.
        assertTrue(service.startDownload(cached, false, true));
        idle();
        assertEquals(CacheItem.Status.READY, service.getStatus(cached));
        assertEquals(cached, sent(BROADCAST_ALREADY_IN_CACHE).get(0).getStringExtra(EXTRA_FROM_URI));
        assertNull(shadowOf(app).getNextStartedService());

        // With the active network removed, startDownload answers false and queues nothing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.startDownload(url("/song.mp3"), false, false));
        assertNull(shadowOf(app).getNextStartedService());
    }

    private void finishDeleteTask() throws Exception
    {
        // AsyncTask runs its tasks one after another, so this one ends after the delete has.
        FutureTask<Void> after = new FutureTask<Void>(() -> {}, null);
        // Queued behind the delete task. Waiting up to five seconds for it means the delete's
        // background work is over, and idle then runs its onPostExecute.
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get(5, TimeUnit.SECONDS);
        idle();
    }

    @Test
    public void deletesACachedFile() throws Exception
    {
        AudioCacheService service = start(action(ACTION_START));
        String uri = "http://a/1.mp3";
        String path = cachedFile(service, uri);
        service.onStartCommand(action(ACTION_DELETE).putExtra(EXTRA_FROM_URI, uri), 0, 2);
        finishDeleteTask();

        assertFalse(new File(path).exists());
        // After a successful delete the item is no longer cached and goes back to READY.
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.Status.READY, service.getStatus(uri));
        Intent deleted = sent(BROADCAST_DELETED).get(0);
        assertEquals(uri, deleted.getStringExtra(EXTRA_FROM_URI));
        // DELETED carries both the URI and the path that was removed.
        assertEquals(path, deleted.getStringExtra(EXTRA_TO_PATH));
    }

    @Test
    public void deleteBranches() throws Exception
    {
        AudioCacheService service = start(action(ACTION_START));
        // A non-empty folder at the path can't be deleted.
        String folder = "http://a/folder";
        String path = service.getCacheDirectory() + "/folder";
        new File(path, "inside").mkdirs();
        service.setFilePath(folder, path);
        service.setDownloaded(folder, true);
        // The answer is true because the delete was started; the failure arrives later by
        // broadcast.
        assertTrue(service.deleteAudio(folder));
        finishDeleteTask();
        Intent error = sent(BROADCAST_ERROR).get(0);
        // The message is the unable_to_delete_file string formatted with the path; the item stays
        // cached.
        assertEquals(app.getString(R.string.unable_to_delete_file, path), error.getStringExtra(EXTRA_ERROR_MESSAGE));
        assertTrue(error.getStringExtra(EXTRA_ERROR_MESSAGE).contains(path));
        assertEquals(folder, error.getStringExtra(EXTRA_FILE));
        assertTrue(service.isCached(folder));

        // A file already gone resets the item with no broadcast.
        String gone = "http://a/gone.mp3";
        service.setFilePath(gone, path + "/missing.mp3");
        service.setDownloaded(gone, true);
        // The reset happens within deleteAudio itself, since these asserts pass without running
        // the delete task.
        assertTrue(service.deleteAudio(gone));
        assertFalse(service.isCached(gone));
        assertEquals(CacheItem.Status.READY, service.getStatus(gone));
        assertTrue(sent(BROADCAST_DELETED).isEmpty());

        // A URI with no entry has nothing to delete, so the answer is false.
        assertFalse(service.deleteAudio("http://a/not-cached.mp3"));

        // A delete that ends after the service stops still deletes and reports.
        String late = "http://a/late.mp3";
        String latePath = cachedFile(service, late);
        assertTrue(service.deleteAudio(late));
        service.onDestroy();
        finishDeleteTask();
        assertFalse(new File(latePath).exists());
        // get(0) is this delete's broadcast, because neither earlier delete sent DELETED.
        assertEquals(late, sent(BROADCAST_DELETED).get(0).getStringExtra(EXTRA_FROM_URI));
    }

    @Test
    public void savesLoadsAndSavesBackOnStop() throws Exception
    {
        AudioCacheService first = start(action(ACTION_START));
        cachedFile(first, "http://a/1.mp3");
        first.setStatus("http://a/2.mp3", CacheItem.Status.QUEUED);
        // The save copies the whole current map, both the cached item and the queued one.
        first.onStartCommand(action(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "test.dat"), 0, 2);
        Intent save = nextStarted(AudioCacheSaver.class);
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        idle();
        assertEquals("test.dat", sent(BROADCAST_SAVED).get(0).getStringExtra(EXTRA_FILENAME));

        // The second instance reads the file the first one wrote, since both use the app's private
        // files.
        AudioCacheService second = start(action(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "test.dat"));
        Intent load = nextStarted(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        idle();
        // Only the second instance's load sent LOADED, so there is exactly one.
        assertEquals(1, sent(BROADCAST_LOADED).size());
        assertTrue(second.isCached("http://a/1.mp3"));
        assertEquals(first.getFilePath("http://a/1.mp3"), second.getFilePath("http://a/1.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, second.getStatus("http://a/1.mp3"));
        assertEquals(CacheItem.Status.QUEUED, second.getStatus("http://a/2.mp3"));
        // Items come back with their stored status and flag; the queued one is still not cached.
        assertFalse(second.isCached("http://a/2.mp3"));

        second.setStatus("http://a/2.mp3", CacheItem.Status.ERROR);
        idle();
        // Status changes on the loaded map still produce broadcasts, so the listener is attached
        // to it.
        assertTrue(statusChanges().contains("ERROR"));

        second.onDestroy();
        // Destroying the service saves back under the name it last loaded, not the default.
        assertEquals("test.dat", nextStarted(AudioCacheSaver.class).getStringExtra(EXTRA_FILENAME));
    }

    @Test
    public void saveAndLoadBranches()
    {
        AudioCacheService service = start(action(ACTION_START));
        service.setStatus("http://a/1.mp3", CacheItem.Status.QUEUED);
        service.onStartCommand(action(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "missing.dat"), 0, 2);
        Intent load = nextStarted(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        idle();
        // A missing file gives one ERROR from the loader, and the map in use is left as it was.
        assertEquals(1, sent(BROADCAST_ERROR).size());
        assertEquals(CacheItem.Status.QUEUED, service.getStatus("http://a/1.mp3"));

        service.onStartCommand(action(ACTION_SAVE_CACHE), 0, 3);
        Intent save = nextStarted(AudioCacheSaver.class);
        // With no EXTRA_FILENAME, the save uses DEFAULT_FILENAME.
        assertEquals(DEFAULT_FILENAME, save.getStringExtra(EXTRA_FILENAME));
        // A load asked for while the save runs starts only when the save ends.
        service.onStartCommand(action(ACTION_LOAD_CACHE), 0, 4);
        assertNull(shadowOf(app).getNextStartedService());
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        idle();
        // The deferred load starts once the save's broadcast is handled, also under
        // DEFAULT_FILENAME.
        assertEquals(DEFAULT_FILENAME, nextStarted(AudioCacheLoader.class).getStringExtra(EXTRA_FILENAME));
    }
}
