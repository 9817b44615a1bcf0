/*
 * Runs every test once for each screen class in screens(), against a local HttpServer that serves
 * placeholder tone bytes and counts requests in hits. setUp clears the static playlists,
 * AudioService's fields and the loader's cache map, then stores the server URL as the track server
 * preference. Tests open a screen with start(), tap or long-press list items, and let queued work
 * finish with host.run() before checking AudioService, toasts, dialogs and files.
 * setUpSecondProcess resets in-memory state but leaves files on disk, so a second start() shows
 * what a restarted app reads back.
 */
package com.caldedex.djfullbass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The three player screens, each opened as the app opens it, against a loopback track server.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row pairs a screen class with the line its info dialog makes from the genre and
        // year tags. Two screens show the year and one shows the genre, and the name pattern
        // labels each run with the class.
        return Arrays.asList(new Object[][] {
                {Audioplayer_Main_crop_PlayerActivity.class, "Year: 2021"},
                {Audioplayer_1611546071_73adbb16d6.class, "Genre: Bass"},
                {Audioplayer_1611546072_fd8ba16a9a.class, "Year: 2021"},
        });
    }

    private final Class<? extends PlayerScreen> type;
    /** The line that the screen's info dialog makes of the genre tag "Bass" and the year tag "2021". */
    private final String tagLine;
    /**
     * Counts every request, including 404s, so a test can prove that a track was downloaded only
     * once.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;
    private String base;
    private AndroidHost host;
    private ActivityController<? extends PlayerScreen> controller;

    public PlayerScreensTest(Class<? extends PlayerScreen> type, String tagLine) {
        this.type = type;
        this.tagLine = tagLine;
    }

    @Before
    public void setUp() throws Exception {
        // These statics outlive a single test, so each run clears them first to avoid seeing a
        // playlist, player or playing path left by an earlier run.
        Audioplayer_1611546072_262b02c1db_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_Main_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1611546072_fd8ba16a9a_PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        AudioService.player = null;
        AudioService.playingPath = null;
        AudioCacheService.putCacheMap(ItemLoader.CACHE_FILENAME, null);
        // Port 0 binds any free port on the loopback address; the backlog of 0 leaves the queue
        // length to the system.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            // Strips the leading slash, so a request for "/tone-a.wav" is served under the name
            // "tone-a.wav".
            final String name = exchange.getRequestURI().getPath().substring(1);
            try (InputStream in = exchange.getRequestBody(); OutputStream out = exchange.getResponseBody()) {
                // Only names starting with "tone-" exist; any other name gets a 404 with -1,
                // meaning no body. The try block closes both streams, which ends the exchange.
                if (name.startsWith("tone-")) {
                    exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                    exchange.sendResponseHeaders(200, body(name).length);
                    out.write(body(name));
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            }
        });
        server.start();
        // The real port is read after binding, because port 0 above only asks for a free one.
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        host = new AndroidHost();
        // Screens read the track server URL from this preference, so the write must commit before
        // start() opens a screen.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString(PlayerScreen.PREF_TRACK_SERVER_URL, base).commit();
        // Gives every data source a 1000 ms duration and no preparation delay, so the shadow
        // player can prepare and start the placeholder bytes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * The name is part of the bytes, so a downloaded file can be matched to its track:
     * "tone-a.wav" yields "RIFF placeholder tone-a.wav".
     */
    private static byte[] body(String name) {
        return ("RIFF placeholder " + name).getBytes(StandardCharsets.UTF_8);
    }

    private PlayerScreen start() {
        controller = Robolectric.buildActivity(type).setup();
        // setup() drives the activity to resumed; host.run() then finishes the screen's background
        // work, so the list is filled before tests read it.
        host.run();
        return controller.get();
    }

    private static RecyclerView list(PlayerScreen screen) {
        // Takes the first child of the content view as the track list.
        return (RecyclerView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static View track(PlayerScreen screen, int position) {
        // Treats child index as list position, which holds only while every item is laid out and
        // the list is not scrolled.
        return list(screen).getChildAt(position);
    }

    /** Taps the track and returns the local file that plays. */
    private String play(PlayerScreen screen, int position) {
        track(screen, position).performClick();
        host.run();
        return AudioService.playingPath;
    }

    /** Long-presses the track; returns how many dialogs were shown, dialog 3 (removed since) first. */
    private int info(PlayerScreen screen, int position) {
        // Counts dialogs from this point, so the first new one must be the progress dialog and the
        // total tells whether an info alert followed.
        final int before = ShadowDialog.getShownDialogs().size();
        track(screen, position).performLongClick();
        host.run();
        assertTrue(ShadowDialog.getShownDialogs().get(before) instanceof ProgressDialog);
        // After the work has run, the screen must no longer hold a dialog with id 3.
        assertNull(shadowOf(screen).getDialogById(3));
        return ShadowDialog.getShownDialogs().size() - before;
    }

    private String shownInfo() {
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private String expectedInfo(String title, String artist, String album, String tags, String file) {
        // Comment stays empty and URL is the server base plus the file, e.g. base + "tone-a.wav".
        return "Title: " + title + "\nArtist: " + artist + "\nAlbum: " + album + "\n" + tags
                + "\nComment: \nURL: " + base + file;
    }

    private static String titles(PlayerScreen screen) {
        final StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list(screen).getChildCount(); i++) {
            // Every child is read as a TextView and followed by '|', so three tracks give "Tone
            // A|Tone C|Tone E|".
            titles.append(((TextView) track(screen, i)).getText()).append('|');
        }
        return titles.toString();
    }

    @Test
    public void firstStartListsAndSavesTheCatalog() {
        final PlayerScreen screen = start();

        assertTrue(list(screen).getLayoutManager() instanceof ColumnGridLayoutManager);
        assertEquals("Tone A|Tone C|Tone E|", titles(screen));
        // The first start must also write its playlist file, which later tests read back after a
        // restart.
        assertTrue(screen.getFileStreamPath(screen.getPlaylistFilename()).exists());
    }

    @Test
    public void laterStartListsTheSavedPlaylist() throws Exception {
        final PlayerScreen first = start();
        final String filename = first.getPlaylistFilename();
        final JSONObject saved = new JSONObject(new String(
                Files.readAllBytes(first.getFileStreamPath(filename).toPath()), StandardCharsets.UTF_8));
        // Changing only the first title makes the next start's list show whether it came from this
        // file or was built anew.
        saved.getJSONArray("titles").put(0, "Saved tone");
        Files.write(first.getFileStreamPath(filename).toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
        // The edited file stays on disk, so the second start must read it.
        setUpSecondProcess();

        assertEquals("Saved tone|Tone C|Tone E|", titles(start()));
    }

    /** What a new process of the app starts from: no playlist in memory, new service instances. */
    private void setUpSecondProcess() {
        Audioplayer_1611546072_262b02c1db_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_Main_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1611546072_fd8ba16a9a_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCacheMap(ItemLoader.CACHE_FILENAME, null);
        host = new AndroidHost();
    }

    @Test
    public void tapDownloadsOnceAndPlaysTheTrack() throws Exception {
        final PlayerScreen screen = start();

        final String path = play(screen, 0);
        // The file that plays holds exactly the bytes the server sent for that track.
        assertArrayEquals(body("tone-a.wav"), Files.readAllBytes(Paths.get(path)));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(AudioService.player).getState());
        // Clearing the path lets the second tap prove it sets the path again, and one hit proves
        // that tap reused the downloaded file.
        AudioService.playingPath = null;
        assertEquals(path, play(screen, 0));
        assertEquals(1, hits.get());
    }

    @Test
    public void firstTapAfterARestartPlaysTheTrackCachedBefore() {
        final String path = play(start(), 0);
        // The cache file must be on disk before the restart, since the in-memory map is cleared by
        // setUpSecondProcess.
        assertTrue(host.app.getFileStreamPath(ItemLoader.CACHE_FILENAME).exists());
        setUpSecondProcess();

        assertEquals(path, play(start(), 0));
        // The server is still hit once in total, so after the restart the same local file plays
        // without a second download.
        assertEquals(1, hits.get());
    }

    @Test
    public void onlyFailedOrRefusedLoadsStoreTheMessageShown() throws Exception {
        final PlayerScreen screen = start();

        screen.onTrackClick(new AudioItem("Missing", base + "missing.wav"));
        host.run();
        // A 404 for "missing.wav" is both stored as the error message and shown as a toast.
        assertEquals("The server answered 404", screen.getErrorMessage());
        assertEquals("The server answered 404", ShadowToast.getTextOfLatestToast());
        // An empty URL is refused with the no_network text, and since neither load succeeded,
        // nothing plays.
        screen.onTrackClick(new AudioItem("Nowhere", ""));
        host.run();
        final String refused = screen.getString(R.string.no_network);
        assertEquals(refused, screen.getErrorMessage());
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertNull(AudioService.playingPath);

        // The listener is an inner class, so its constructor takes the enclosing screen first and
        // then the item.
        final ItemLoader.LoadListener listener = (ItemLoader.LoadListener) Class.forName(type.getName() + "$TrackLoadListener")
                .getDeclaredConstructor(type, AudioItem.class).newInstance(screen, new AudioItem("Other", base));
        // An error reported with code -2 leaves the stored message from the refused load
        // unchanged.
        listener.onError("other", -2);
        assertEquals(refused, screen.getErrorMessage());
    }

    @Test
    public void longPressShowsTheTagsOfTheCachedTrack() {
        final PlayerScreen screen = start();
        final String path = play(screen, 0);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Bass");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");

        track(screen, 0).performLongClick();
        // Before host.run() the progress dialog with id 3 is already showing, so the long press
        // shows it before the tags are read.
        assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
        assertTrue(shadowOf(screen).getDialogById(3).isShowing());
        host.run();

        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(expectedInfo("Tone A", "Band", "Live", tagLine, "tone-a.wav"), shownInfo());
        // Showing the info also sets the screen title to the track's title.
        assertEquals("Tone A", screen.getTitle().toString());
    }

    @Test
    public void trackInfoFallsBackWhenUntaggedOrUncachedAndFailsWhenUnreadable() {
        final PlayerScreen screen = start();
        final String tagged = play(screen, 0);
        play(screen, 1);
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
        // Keeps the label and its space but drops the value, so "Year: 2021" becomes "Year: ".
        final String noTags = tagLine.substring(0, tagLine.indexOf(' ') + 1);
        assertEquals(2, info(screen, 0));
        assertEquals(expectedInfo("Tone A", "Band", "Live", noTags, "tone-a.wav"), shownInfo());

        assertEquals(2, info(screen, 1));
        // Track 1 is cached but has no tags, so artist and album come out empty.
        assertEquals(expectedInfo("Tone C", "", "", noTags, "tone-c.wav"), shownInfo());
        assertEquals(2, info(screen, 2));
        assertEquals(expectedInfo("Tone E", "", "", noTags, "tone-e.wav"), shownInfo());
        // Track 2 was never played, yet its info appears with empty fields, and the hit count
        // stays at the two plays, so reading info does not download.
        assertEquals(2, hits.get());

        // Makes reading the tagged file fail. Only the progress dialog appears, a toast reports
        // the failure, and the title keeps the last track shown.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(tagged), new IllegalArgumentException());
        assertEquals(1, info(screen, 0));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals("Tone E", screen.getTitle().toString());
    }

    @Test
    public void trackInfoReadAfterTheScreenClosedShowsNothing() {
        final PlayerScreen screen = start();
        play(screen, 0);
        track(screen, 0).performLongClick();
        final int shown = ShadowDialog.getShownDialogs().size();
        // Destroys the screen after the long press but before the queued work runs.
        controller.destroy();
        host.run();

        // The work finishing after destroy shows no further dialog.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
