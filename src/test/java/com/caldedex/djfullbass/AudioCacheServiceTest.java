/*
 * Tests AudioCacheService end to end under Robolectric through AndroidHost. Each test drives the
 * service by started intents or direct calls, runs the host until idle, then checks the broadcasts
 * collected in got, item statuses, cache files written to app storage, the server's hit count and
 * the foreground notification. A loopback HttpServer on a free port answers each request with the
 * bytes of its own path, so a downloaded file's content names the URL it came from. Static map
 * registrations are reset before the host is built, and tearDown opens the gate so a held response
 * can finish before the server stops.
 */
package com.caldedex.djfullbass;

import static com.caldedex.djfullbass.CacheItem.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * The audio cache as Android runs it ({@link AndroidHost}): AudioCacheService's intents and methods
 * in; its broadcasts, item statuses, notification and files out, with its helper services and a
 * track server on loopback doing their real work.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Common prefix of every action and extra name; helpers append the rest, such as
     * "AudioCache.broadcast." or "extra.".
     */
    private static final String P = "com.caldedex.djfullbass.";

    /**
     * Every AudioCache broadcast received, in arrival order. seen() filters it, and tests clear it
     * so that earlier broadcasts do not count.
     */
    private final List<Intent> got = new ArrayList<>();
    /**
     * Counts handled requests over all paths, so tests can tell whether a download reached the
     * network: 0 offline, and still 1 when the cache answers a repeat.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Released once the slow response's first part is flushed; the cancel test's user thread waits
     * on it before cancelling.
     */
    private final CountDownLatch sent = new CountDownLatch(1);
    /**
     * Holds the slow response before its second part. The cancel test opens it after cancelling,
     * and tearDown opens it in every test.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    private AndroidHost host;
    private Application app;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // The registered maps outlive a test.
        for (String name : List.of("a.cache", "b.cache", "old.cache", "gone.cache")) {
            // Clears each name the tests use before the service exists, so a map one test
            // registered cannot be reused by the next.
            AudioCacheService.putCacheMap(name, null);
        }
        // The host must exist before listen is called: its constructor resets the broadcast
        // manager's instance, so receivers are registered on the one for this test's application.
        host = new AndroidHost();
        app = host.app;
        service = host.service(AudioCacheService.class);
        for (String name : List.of("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED",
                "LOADED", "STATUS_CHANGE")) {
            // All eight names feed the same list, so their relative order is kept.
            listen(P + "AudioCache.broadcast." + name, got::add);
        }
        // Serves its path as audio; /page... as text/html, /gone... as 404, and /slow... in two
        // parts, the second once the test opens the gate.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            final String path = exchange.getRequestURI().getPath();
            // The body is the path itself, e.g. "/song.mp3", which the download test reads back
            // from the cached file.
            final byte[] body = path.getBytes();
            final boolean slow = path.startsWith("/slow");
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
            // For slow paths a length of 0 makes HttpServer send a chunked body of unknown length,
            // so the first part reaches the client before the rest is written. Other paths
            // announce their exact length, and /gone paths answer 404.
            exchange.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, slow ? 0 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
                if (slow) {
                    // The flush pushes the first part out so the downloader can report progress
                    // before the gate opens.
                    out.flush();
                    sent.countDown();
                    gate.await(10, TimeUnit.SECONDS);
                    // 1 << 20 is 1048576 bytes; the cancel test checks that no progress report
                    // reaches that size.
                    out.write(new byte[1 << 20]);
                }
            } catch (IOException | InterruptedException e) {
                // the downloader hung up on a cancelled download
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // The gate is opened before stop(0) so that a slow handler stops waiting.
        gate.countDown();
        server.stop(0);
    }

    // ---- helpers

    private void listen(String action, Consumer<Intent> receiver) {
        final IntentFilter filter = new IntentFilter(action);
        // An intent carrying a category matches only a filter listing it, and the broadcasts these
        // tests send add CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiver.accept(intent);
            }
        }, filter);
    }

    /** Downloads the URL into the cache and returns its file's path. */
    private String download(String url) {
        service.downloadFile(url);
        // downloadFile only queues the job; run delivers the intents and the download itself
        // before the path is read.
        host.run();
        return service.getFilePath(url);
    }

    /** Puts a directory with a file in it at the path: it cannot be deleted. */
    private static void makeUndeletable(String path) {
        // Both steps must succeed: the downloaded file is removed and path/x is created, which
        // leaves a non-empty directory that File.delete cannot remove.
        assertTrue(new File(path).delete() && new File(path, "x").mkdirs());
    }

    /** The extra of each AudioCache broadcast of that name, in order. */
    private List<String> seen(String name, String extra) {
        final List<String> values = new ArrayList<>();
        for (Intent intent : got) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + name)) {
                // An intent without that extra adds null.
                values.add(intent.getStringExtra(P + "extra." + extra));
            }
        }
        return values;
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private Intent command(String action) {
        // An explicit intent with an action, so AndroidHost.run does not treat it as a binding and
        // hands it to AudioCacheService.
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    private void writeCache(String filename, String url) throws IOException {
        // Builds a map whose only item is flagged, which the load tests expect isDownloaded to
        // report after reading the file.
        final AudioCacheMap map = new AudioCacheMap(8, null);
        map.setItemPath(url, "/music/x.mp3");
        map.setItemFlag(url, true);
        map.write(app, filename);
    }

    private void useCache(String filename) {
        service.setCurrentFilename(filename);
        host.run();
        // Drops the broadcasts of the switch, such as the ERROR for a file not yet written, so the
        // test sees only its own broadcasts.
        got.clear();
    }

    // ---- the jobs

    @Test
    public void downloadFetchesTheUrlIntoTheCacheDirectory() throws IOException {
        final String url = url("/song.mp3");
        final List<String> shown = new ArrayList<>();
        // Reads the posted notification at each progress broadcast; a single expected entry means
        // one progress report for this small body.
        listen(P + "FileDownloader.broadcast.PROGRESS", intent -> {
            final Bundle extras = shadowOf(app.getSystemService(NotificationManager.class))
                    .getNotification(R.id.audio_download_notification).extras;
            shown.add(extras.getCharSequence(Notification.EXTRA_TITLE) + " "
                    + extras.getCharSequence(Notification.EXTRA_TEXT));
        });
        app.startService(command("DOWNLOAD").putExtra(P + "extra.FROM_URI", url));
        host.run();
        final String path = service.getFilePath(url);
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), seen("STATUS_CHANGE", "STATUS"));
        assertEquals(List.of(path), seen("DOWNLOADING", "TO_PATH"));
        assertEquals(List.of(path), seen("DOWNLOADED", "TO_PATH"));
        assertTrue(path, path.startsWith(service.getCacheDirectory() + "/"));
        assertEquals("/song.mp3", new String(Files.readAllBytes(new File(path).toPath())));
        assertTrue(service.isDownloaded(url));
        assertEquals(List.of("Downloading song.mp3"), shown);
        // The foreground state ends once the download is done.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlPageOrAServerErrorEndsTheDownloadInError() {
        final String page = url("/page.mp3");
        final String gone = url("/gone.mp3");
        service.downloadFile(page);
        // Both downloads are queued before one run, so their ERROR broadcasts arrive in queue
        // order: page, then gone.
        service.downloadFile(gone);
        host.run();
        assertEquals(List.of(page, gone), seen("ERROR", "FILE"));
        assertEquals(List.of("The server sent text/html instead of audio", "The server answered 404"),
                seen("ERROR", "ERROR_MESSAGE"));
        assertEquals(ERROR, service.getCacheItem(page).status);
        assertEquals(ERROR, service.getCacheItem(gone).status);
        // A failed download leaves no file at its path.
        assertFalse(new File(service.getFilePath(page)).exists());
        assertFalse(service.isDownloaded(page));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** Stands for a device without a network. */
    @Implements(NetworkUtils.class)
    public static class Offline {
        @Implementation
        protected static boolean isNetworkAvailable() {
            return false;
        }
    }

    @Test
    @Config(shadows = Offline.class)
    public void withoutANetworkADownloadIsRefused() {
        final String url = url("/song.mp3");
        // The refusal comes before anything is queued: no request, no item and no foreground
        // notification follow.
        assertFalse(service.downloadFile(url));
        host.run();
        assertEquals(0, hits.get());
        assertFalse(service.containsItem(url));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aFileStillInTheCacheIsNotFetchedAgain() {
        final String url = url("/song.mp3");
        final String path = download(url);
        assertTrue(service.downloadFile(url));
        host.run();
        // The repeat is answered from the cache with the same path, the server is not asked again,
        // and the item is READY.
        assertEquals(List.of(path), seen("ALREADY_IN_CACHE", "TO_PATH"));
        assertEquals(1, hits.get());
        assertEquals(READY, service.getCacheItem(url).status);
        assertTrue(shadowOf(service).isForegroundStopped());
        // A file gone from the disk is fetched again.
        assertTrue(new File(path).delete());
        service.downloadFile(url);
        host.run();
        assertEquals(2, hits.get());
        assertTrue(new File(path).exists());
    }

    @Test
    public void cancelEndsAQueuedAndARunningDownload() throws InterruptedException {
        final String slow = url("/slow.mp3");
        final String queued = url("/queued.mp3");
        // The downloader starts its queue once the host has handed it every intent of the round.
        final FileDownloader downloader = host.service(FileDownloader.class);
        // Paused, the downloader's worker handles nothing until AndroidHost.run idles this looper,
        // which happens after every intent of the round has reached onStartCommand.
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).pause();
        final List<Long> progress = new ArrayList<>();
        listen(P + "FileDownloader.broadcast.PROGRESS",
                intent -> progress.add(intent.getLongExtra(P + "extra.PROGRESS_BYTES", 0)));
        service.downloadFile(slow);
        service.downloadFile(queued);
        // This cancel comes before any run, so the queued URL never reaches the server.
        service.cancelDownload(queued);
        // The user cancels the slow one while it downloads. This thread hands the cancel on, as the
        // main thread would, since the host holds the main thread while the downloader works.
        final Thread user = new Thread(() -> {
            try {
                sent.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // If interrupted, it cancels nothing and the status assertions fail.
                return;
            }
            service.cancelDownload(slow);
            downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 0);
            gate.countDown();
        });
        user.start();
        host.run();
        user.join();
        assertEquals(CANCELLED, service.getCacheItem(slow).status);
        assertEquals(CANCELLED, service.getCacheItem(queued).status);
        // Only the slow URL was requested.
        assertEquals(1, hits.get());
        assertFalse(new File(service.getFilePath(slow)).exists());
        // The running one stopped after its first part instead of reading on to the end.
        assertTrue(progress.toString(), progress.stream().allMatch(bytes -> bytes < 1 << 20));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() {
        final String one = url("/one.mp3");
        final String two = url("/two.mp3");
        final String first = download(one);
        final String second = download(two);
        // The second path is now a non-empty directory, so its delete fails.
        makeUndeletable(second);
        got.clear();
        app.startService(command("DELETE").putExtra(P + "extra.FROM_URI", one));
        // The call returns true although the delete will fail; the failure arrives later as an
        // ERROR broadcast with the path.
        assertTrue(service.deleteCachedFile(two));
        host.run();
        assertEquals(List.of(first), seen("DELETED", "TO_PATH"));
        assertEquals(List.of(one), seen("DELETED", "FROM_URI"));
        assertFalse(new File(first).exists());
        // After a delete the item stays with status READY, while isDownloaded turns false.
        assertEquals(READY, service.getCacheItem(one).status);
        assertFalse(service.isDownloaded(one));
        assertEquals(List.of("Unable to delete " + second), seen("ERROR", "ERROR_MESSAGE"));
        assertTrue(service.isDownloaded(two));
    }

    @Test
    public void saveCacheWritesTheMapOnlyIfItChanged() throws IOException {
        final String url = url("/song.mp3");
        useCache("a.cache");
        // Changes the map so that a save is due.
        service.setItemStatus(url, QUEUED);
        // A save answer for a file that is not being saved does not count as a save.
        final Intent stray = new Intent(P + "AudioCacheSaver.broadcast.SAVED").addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).sendBroadcast(stray.putExtra(P + "extra.FILENAME", "b.cache"));
        host.run();
        app.startService(command("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        host.run();
        app.startService(command("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        host.run();
        // Of two ONLY_IF_CHANGED requests, one writes a.cache; the second finds nothing changed
        // since.
        assertEquals(List.of("a.cache"), seen("SAVED", "FILENAME"));
        // Reading the file back shows that the status was written.
        assertEquals(QUEUED, AudioCacheMap.read(app, "a.cache", 8).getItemStatus(url));
    }

    @Test
    public void loadCacheTakesTheCurrentFileAndKeepsWhatIsInMemory() throws IOException {
        final String a = url("/a.mp3");
        final String b = url("/b.mp3");
        final String c = url("/c.mp3");
        final String unnamed = url("/unnamed.mp3");
        service.setItemStatus(unnamed, QUEUED);
        service.setCurrentFilename("a.cache");
        host.run();
        // Loading a.cache before it exists yields exactly one ERROR broadcast.
        assertEquals(List.of(""), seen("ERROR", "FILE"));
        writeCache("a.cache", a);
        writeCache("b.cache", b);
        service.setItemStatus(c, QUEUED);
        app.startService(command("LOAD_CACHE"));
        // One request names no file and one names b.cache; only the current file, a.cache, is
        // loaded.
        app.startService(command("LOAD_CACHE").putExtra(P + "extra.FILENAME", "b.cache"));
        host.run();
        assertEquals(List.of("a.cache"), seen("LOADED", "FILENAME"));
        assertTrue(service.isDownloaded(a));
        assertTrue(service.containsItem(c));
        // Items held in memory before the load, c and the one added before any file was chosen,
        // remain next to the loaded a.
        assertTrue(service.containsItem(unnamed));
        assertFalse(service.containsItem(b));
        // Answers for a file that is not being loaded are dropped.
        for (String answer : List.of("FILE_NOT_FOUND", "ERROR")) {
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "AudioCacheLoader.broadcast." + answer)
                    .addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "extra.FILENAME", "a.cache"));
        }
        host.run();
        // Still only the earlier error: the two answers added none.
        assertEquals(1, seen("ERROR", "FILE").size());
    }

    @Test
    public void switchingSavesTheOldMapAndReusesARegisteredOne() throws IOException {
        final String a = url("/a.mp3");
        final String b = url("/b.mp3");
        useCache("a.cache");
        service.setItemStatus(a, QUEUED);
        final AudioCacheMap registered = new AudioCacheMap(8, null);
        registered.setItemStatus(b, DOWNLOADING);
        // A map registered under b.cache, holding b as DOWNLOADING, so switching uses it instead
        // of reading a file and no LOADED follows.
        AudioCacheService.putCacheMap("b.cache", registered);
        service.setCurrentFilename("b.cache");
        host.run();
        assertEquals(List.of("a.cache"), seen("SAVED", "FILENAME"));
        // The switch saved the old map, and its item is in a.cache on disk.
        assertTrue(AudioCacheMap.read(app, "a.cache", 8).containsItem(a));
        assertTrue(service.containsItem(b));
        assertFalse(service.containsItem(a));
        assertEquals(List.of(), seen("LOADED", "FILENAME"));
        // The reused map now reports its changes.
        service.setItemStatus(b, DOWNLOADED);
        host.run();
        // Index 0 is a's change from before the switch; index 1 shows that the reused map's change
        // is broadcast.
        assertEquals(b, seen("STATUS_CHANGE", "FILE").get(1));
    }

    @Test
    public void mergeAndDeleteTakesInAnOldFileOnce() throws IOException {
        final String a = url("/a.mp3");
        final String old = url("/old.mp3");
        useCache("a.cache");
        service.setItemStatus(a, QUEUED);
        writeCache("old.cache", old);
        service.requestMergeAndDelete("old.cache");
        // gone.cache was never written.
        service.requestMergeAndDelete("gone.cache");
        host.run();
        // Only old.cache is loaded; the missing file gives no LOADED broadcast.
        assertEquals(List.of("old.cache"), seen("LOADED", "FILENAME"));
        assertTrue(service.isDownloaded(old));
        assertTrue(service.containsItem(a));
        assertFalse(app.getFileStreamPath("old.cache").exists());
        // The merged file is deleted and its registration cleared.
        assertNull(AudioCacheService.getCacheMap("old.cache"));
        // Neither the merged nor the missing file is asked for again.
        service.requestMergeAndDelete("old.cache");
        service.requestMergeAndDelete("gone.cache");
        // No intent is started for either repeat.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsWrittenIntoThatFile() throws IOException {
        final String url = url("/song.mp3");
        final String other = url("/other.mp3");
        useCache("a.cache");
        service.downloadFile(url);
        // The switch comes before the queued download runs, yet it still finishes into a.cache's
        // map.
        service.setCurrentFilename("b.cache");
        host.run();
        assertEquals(List.of(url), seen("DOWNLOADED", "FROM_URI"));
        assertEquals(List.of(), seen("DOWNLOADING", "FROM_URI"));
        final AudioCacheMap saved = AudioCacheMap.read(app, "a.cache", 8);
        assertTrue(saved.isDownloaded(url));
        // The saved map records the same path the DOWNLOADED broadcast reported.
        assertEquals(seen("DOWNLOADED", "TO_PATH").get(0), saved.getFilePath(url));
        assertTrue(new File(saved.getFilePath(url)).exists());
        assertFalse(service.containsItem(url));
        assertTrue(shadowOf(service).isForegroundStopped());
        // A failure of a download for another file is not the current map's.
        final Intent failed = new Intent(P + "FileDownloader.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT);
        // A failure tagged for a.cache while b.cache is current.
        LocalBroadcastManager.getInstance(app).sendBroadcast(failed.putExtra(P + "extra.FROM_URI", other)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "a.cache").putExtra(P + "extra.ERROR_MESSAGE", "x"));
        host.run();
        // The list still holds a single ERROR, so the tagged failure added no ERROR broadcast and
        // no item.
        assertEquals(List.of(""), seen("ERROR", "FILE"));
        assertFalse(service.containsItem(other));
    }

    @Test
    public void aBoundClientQueriesAndUpdatesItems() {
        final String url = url("/song.mp3");
        final List<AudioCacheService> bound = new ArrayList<>();
        // The binding goes to the binder AndroidHost registered; run idles the main looper so that
        // onServiceConnected is called.
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound.add(((ServiceBinder<AudioCacheService>) binder).getService());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        host.run();
        // The host keeps one instance per service class, so changes made through the client show
        // through service.
        final AudioCacheService client = bound.get(0);
        client.updateItem(url, 7, DOWNLOADING);
        client.setItemStatus(url, DOWNLOADING);
        client.setItemFlag(url, true);
        host.run();
        // Of the three calls, a single STATUS_CHANGE, DOWNLOADING for url, is broadcast.
        assertEquals(List.of("DOWNLOADING"), seen("STATUS_CHANGE", "STATUS"));
        assertEquals(List.of(url), seen("STATUS_CHANGE", "FILE"));
        assertEquals(7, service.getCacheItem(url).progress);
        // The title is the URL's last path segment.
        assertEquals("song.mp3", service.getItemTitle(url));
        assertTrue(service.isDownloaded(url));
    }

    // ---- the rules

    @Test
    public void theNotificationEndsWithTheLastTrackedDownload() {
        final String one = url("/one.mp3");
        final List<Boolean> stopped = new ArrayList<>();
        listen(P + "FileDownloader.broadcast.DOWNLOADED",
                intent -> stopped.add(shadowOf(service).isForegroundStopped()));
        service.downloadFile(one);
        service.downloadFile(url("/two.mp3"));
        // A repeat of a download that is already queued returns true and adds no request: hits
        // ends at 2.
        assertTrue(service.downloadFile(one));
        host.run();
        // The first finish leaves the foreground on (false); only the second ends it (true).
        assertEquals(List.of(false, true), stopped);
        assertEquals(2, hits.get());
    }

    @Test
    public void theLeastRecentlyUsedItemIsDroppedWithItsFile() {
        final String one = url("/one.mp3");
        final String two = url("/two.mp3");
        service.downloadFile(one);
        service.downloadFile(two);
        host.run();
        // One was put in first but is used last.
        final String second = service.getFilePath(two);
        final String first = service.getFilePath(one);
        // Makes one's file undeletable for the last eviction below.
        makeUndeletable(first);
        got.clear();
        // With the two downloads, capacity minus 1 new items put the cache one item over, so one
        // item, two, is evicted together with its file.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity() - 1; i++) {
            service.setItemProgress(url("/" + i), 0);
        }
        host.run();
        assertEquals(List.of(two), seen("DELETED", "FROM_URI"));
        assertEquals(List.of(second), seen("DELETED", "TO_PATH"));
        assertFalse(new File(second).exists());
        assertFalse(service.containsItem(two));
        assertTrue(service.containsItem(one));
        // One more item evicts one; its file cannot be deleted, so an ERROR broadcast names one's
        // URL and the path.
        service.setItemProgress(url("/last"), 0);
        host.run();
        assertEquals(List.of(one), seen("ERROR", "FILE"));
        assertEquals(List.of("Unable to delete " + first), seen("ERROR", "ERROR_MESSAGE"));
    }
}
