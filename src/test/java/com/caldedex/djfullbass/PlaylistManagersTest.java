/*
 * Runs once per row of managers(), each a Manager record with a service class, its action prefix
 * and references to its static status and playlist methods, so the same tests drive all four
 * managers. Each test seeds state through setCurrent, write() or shared preferences, starts
 * intents with run(), then checks the broadcasts caught by the receiver from setUp(), the status
 * read through the record, and the files in app storage. Tests are grouped by action (LOAD,
 * EXPAND, SAVE, CANCEL), followed by the static queries.
 */
package com.caldedex.djfullbass;

import static com.caldedex.djfullbass.PlaylistStatus.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The four playlist managers as Android runs them ({@link AndroidHost}): an intent in; the local
 * broadcasts, the persisted status, the current playlist and the saved file out.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * All four managers share this extras prefix; only actions and broadcasts use the per-manager
     * prefix.
     */
    private static final String EXTRA = "com.caldedex.djfullbass.PlaylistManager.extra.";
    /**
     * One hour in milliseconds, the unit for the file ages and max ages below.
     */
    private static final long HOUR = 3_600_000L;

    /** What differs between the managers: their names, and whether EXPAND keeps the tracks there. */
    record Manager(String name, Class<? extends Service> type, String prefix,
                   Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper> expanding,
                   Predicate<ContextWrapper> loadingPair, Predicate<ContextWrapper> savingPair,
                   Supplier<Playlist> current, Consumer<Playlist> setCurrent,
                   BiFunction<Context, String, Intent> loadIntent, boolean appends) {
        /**
         * The parameter name pattern uses toString, so each run is labelled by the manager name
         * instead of the whole record.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Only the last row sets appends; it also passes isLoading and isSaving where the others
        // pass the combined queries.
        return List.of(new Object[] {new Manager("Main", Audioplayer_Main_PlaylistManager.class,
                        Audioplayer_Main_PlaylistManager.getPrefix(), Audioplayer_Main_PlaylistManager::readStatus,
                        Audioplayer_Main_PlaylistManager::isExpanding,
                        Audioplayer_Main_PlaylistManager::isLoadingOrExpanding,
                        Audioplayer_Main_PlaylistManager::isSavingOrExpanding,
                        Audioplayer_Main_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_Main_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_Main_PlaylistManager::createLoadIntent, false)},
                new Object[] {new Manager("fdff76298b", Audioplayer_1611546065_fdff76298b_PlaylistManager.class,
                        Audioplayer_1611546065_fdff76298b_PlaylistManager.getActionPrefix(),
                        Audioplayer_1611546065_fdff76298b_PlaylistManager::getStatus,
                        Audioplayer_1611546065_fdff76298b_PlaylistManager::isExpanding,
                        Audioplayer_1611546065_fdff76298b_PlaylistManager::isLoadingOrExpanding,
                        Audioplayer_1611546065_fdff76298b_PlaylistManager::isSavingOrExpanding,
                        Audioplayer_1611546065_fdff76298b_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1611546065_fdff76298b_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1611546065_fdff76298b_PlaylistManager::createLoadIntent, false)},
                new Object[] {new Manager("fd8ba16a9a", Audioplayer_1611546072_fd8ba16a9a_PlaylistManager.class,
                        Audioplayer_1611546072_fd8ba16a9a_PlaylistManager.getActionPrefix(),
                        Audioplayer_1611546072_fd8ba16a9a_PlaylistManager::readStatus,
                        Audioplayer_1611546072_fd8ba16a9a_PlaylistManager::isExpanding,
                        Audioplayer_1611546072_fd8ba16a9a_PlaylistManager::isLoadingOrExpanding,
                        Audioplayer_1611546072_fd8ba16a9a_PlaylistManager::isSavingOrExpanding,
                        Audioplayer_1611546072_fd8ba16a9a_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1611546072_fd8ba16a9a_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1611546072_fd8ba16a9a_PlaylistManager::createLoadIntent, false)},
                new Object[] {new Manager("262b02c1db", Audioplayer_1611546072_262b02c1db_PlaylistManager.class,
                        Audioplayer_1611546072_262b02c1db_PlaylistManager.getActionPrefix(),
                        Audioplayer_1611546072_262b02c1db_PlaylistManager::readStatus,
                        Audioplayer_1611546072_262b02c1db_PlaylistManager::isExpanding,
                        Audioplayer_1611546072_262b02c1db_PlaylistManager::isLoading,
                        Audioplayer_1611546072_262b02c1db_PlaylistManager::isSaving,
                        Audioplayer_1611546072_262b02c1db_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1611546072_262b02c1db_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1611546072_262b02c1db_PlaylistManager::createLoadIntent, true)});
    }

    private final Manager m;
    /**
     * Filled by the receiver registered in setUp and cleared at the start of each run().
     */
    private final List<Intent> received = new ArrayList<>();
    private AndroidHost host;
    private Application app;

    public PlaylistManagersTest(Manager manager) {
        this.m = manager;
    }

    @Before
    public void setUp() {
        // The statics outlive a test: the current playlists and AudioService's.
        m.setCurrent.accept(null);
        AudioService.playlist = null;
        // A new host and app for each test, so files and preferences from another test are not
        // seen.
        host = new AndroidHost();
        app = host.app;
        final IntentFilter filter = new IntentFilter();
        for (String name : List.of("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                "ERROR")) {
            // Listens for all five broadcast names under this manager's prefix.
            filter.addAction(m.prefix + "broadcast." + name);
        }
        // A filter may list categories an intent lacks, so broadcasts with and without the default
        // category both match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    // ---- helpers

    private Intent intent(String action) {
        // An explicit intent naming the manager's service class, with no data URI.
        return new Intent(m.prefix + "action." + action, null, app, m.type);
    }

    private Intent load(String filename) {
        return intent("LOAD").putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand(String filename, boolean save) {
        final Intent intent = intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.catalog_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.catalog_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.catalog_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.catalog_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
        // A null name leaves the FILENAME extra absent, while "" sets it, and the tests treat
        // these two cases differently.
        return filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
    }

    /** Starts the intents (in one round: every onStartCommand before the worker) and runs the app. */
    private void run(Intent... intents) {
        // Clearing first makes broadcasts() report only this round.
        received.clear();
        for (Intent intent : intents) {
            app.startService(intent);
        }
        // All starts happen before host.run(), which lets a CANCEL in the same round reach the
        // service before the earlier intent's work runs.
        host.run();
    }

    private List<String> broadcasts() {
        // Strips the prefix, so "<prefix>broadcast.ERROR" compares as "ERROR".
        return received.stream().map(i -> i.getAction().replace(m.prefix + "broadcast.", "")).toList();
    }

    private String extra(int broadcast, String name) {
        return received.get(broadcast).getStringExtra(EXTRA + name);
    }

    private void assertStatus(PlaylistStatus status, String... broadcasts) {
        // Checks both the persisted status and the exact order of the broadcasts in this round.
        assertEquals(status, m.status.apply(app));
        assertEquals(List.of(broadcasts), broadcasts());
    }

    /** Asserts an ERROR broadcast (the last) carrying the status, and the file name if any. */
    private void assertError(PlaylistStatus status, String filename, String playlistId) {
        final int last = received.size() - 1;
        assertEquals("ERROR", broadcasts().get(last));
        // The ERROR broadcast carries the status as its enum name, and an absent extra reads back
        // as null.
        assertEquals(status.name(), extra(last, "STATUS"));
        assertEquals(filename, extra(last, "FILENAME"));
        assertEquals(playlistId, extra(last, "PLAYLIST_ID"));
    }

    /** The first report of a cancelled expansion tells the cancel, and nothing is expanded. */
    private void assertCancelledExpansion() {
        assertEquals("ERROR", broadcasts().get(0));
        assertEquals(CANCELLED_EXPANDING.name(), extra(0, "STATUS"));
        assertEquals("p1", extra(0, "PLAYLIST_ID"));
        // Only the first report and the absence of PLAYLIST_EXPANDED are checked, so any later
        // broadcasts in the round are not checked.
        assertFalse(broadcasts().contains("PLAYLIST_EXPANDED"));
    }

    private static Playlist playlist(String id, String... files) {
        final Playlist playlist = new Playlist(id, "Title of " + id);
        playlist.description = "About " + id;
        playlist.files = files;
        // Each track's values derive from its file, so "a.wav" gives "Title a.wav", "About a.wav"
        // and "audio/ogg".
        playlist.titles = Arrays.stream(files).map(f -> "Title " + f).toArray(String[]::new);
        playlist.descriptions = Arrays.stream(files).map(f -> "About " + f).toArray(String[]::new);
        playlist.trackTypes = Arrays.stream(files).map(f -> "audio/ogg").toArray(String[]::new);
        return playlist;
    }

    /** Each track as "file|title|description|type". */
    private static List<String> tracks(Playlist playlist) {
        final List<String> tracks = new ArrayList<>();
        for (int i = 0; i < playlist.files.length; i++) {
            tracks.add(playlist.files[i] + "|" + playlist.titles[i] + "|" + playlist.descriptions[i] + "|"
                    + playlist.trackTypes[i]);
        }
        return tracks;
    }

    private static List<Object> fields(Playlist p) {
        // Lists every field plus the flattened tracks, so list equality compares playlists field
        // by field.
        return Arrays.asList(p.id, p.title, p.description, p.section, p.category, p.artist, p.artwork, p.author,
                p.link, p.metadata, p.settings, tracks(p));
    }

    /** Saves the playlist as the app does, dated the given time ago (negative: in the future). */
    private void write(String filename, Playlist playlist, long ageMillis) throws IOException {
        new Playlist.PlaylistLoader(playlist).save(app, filename);
        // setLastModified returns false on failure, hence the assert. A negative age puts the date
        // ahead of now, e.g. -HOUR is one hour in the future.
        assertTrue(app.getFileStreamPath(filename).setLastModified(System.currentTimeMillis() - ageMillis));
    }

    private Playlist read(String filename) throws IOException {
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Reads the file back through the app's own loader, so round trips test the same format
        // the app writes.
        loader.load(app, filename);
        return loader.getPlaylist(app);
    }

    // ---- LOAD

    @Test
    public void loadMakesTheFilesPlaylistCurrentAndTellsAudioService() throws IOException {
        final Playlist saved = playlist("p1", "a.wav", "b.wav");
        saved.artwork = "cover.png";
        // The file is dated 400 days back, which the default one-day limit would reject.
        write("list.json", saved, 400 * 24 * HOUR);
        run(m.loadIntent.apply(app, "list.json")); // max age 0: any age
        assertStatus(FRESH, "PLAYLIST_LOADED");
        assertEquals("list.json", extra(0, "FILENAME"));
        assertEquals("p1", extra(0, "PLAYLIST_ID"));
        // Every field round-trips, including the artwork set above.
        assertEquals(fields(saved), fields(m.current.get()));
        // The manager hands AudioService the very object it made current.
        assertSame(m.current.get(), AudioService.playlist);
    }

    /** Loads a file dated ageMillis ago with the given MAX_AGE extra (null: none) and checks the outcome. */
    private void assertLoad(long ageMillis, Long maxAge, boolean fresh) throws IOException {
        final Playlist previous = playlist("previous");
        // A distinct previous playlist and a null AudioService playlist make a rejected load
        // visible: both must stay as they are.
        m.setCurrent.accept(previous);
        AudioService.playlist = null;
        // Each call overwrites list.json, so one test can check several ages in turn.
        write("list.json", playlist("p1", "a.wav"), ageMillis);
        final Intent intent = load("list.json");
        run(maxAge == null ? intent : intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge.longValue()));
        if (fresh) {
            assertStatus(FRESH, "PLAYLIST_LOADED");
            assertEquals("p1", m.current.get().id);
            assertSame(m.current.get(), AudioService.playlist);
        } else {
            assertNotLoaded(STALE, previous);
        }
    }

    private void assertNotLoaded(PlaylistStatus status, Playlist previous) {
        assertStatus(status, "PLAYLIST_NOT_LOADED");
        assertEquals(status.name(), extra(0, "STATUS"));
        assertEquals("list.json", extra(0, "FILENAME"));
        assertSame(previous, m.current.get());
        assertNull(AudioService.playlist);
    }

    @Test
    public void aLoadWithoutMaxAgeTakesFilesUpToOneDayOld() throws IOException {
        assertLoad(HOUR, null, true);
        assertLoad(23 * HOUR, null, true);
        // With no MAX_AGE extra the limit is one day, so 23 hours passes and 25 hours is stale.
        assertLoad(25 * HOUR, null, false);
    }

    @Test
    public void aFutureDatedFileIsStaleUnlessAnyAgeIsAccepted() throws IOException {
        assertLoad(-HOUR, null, false);
        // A file dated one hour ahead is stale both by default and under a two-hour limit; only 0,
        // meaning any age, accepts it.
        assertLoad(-HOUR, 2 * HOUR, false);
        assertLoad(-HOUR, 0L, true);
    }

    @Test
    public void theMaxAgeExtraSetsTheLimit() throws IOException {
        // Two hours old against a one-hour limit is stale, and thirty minutes passes.
        assertLoad(2 * HOUR, HOUR, false);
        assertLoad(HOUR / 2, HOUR, true);
        // Under max age 0 even a file 1000 days old loads.
        assertLoad(1000 * 24 * HOUR, 0L, true);
    }

    @Test
    public void loadReportsAMissingOrUnreadableFile() throws IOException {
        final Playlist previous = playlist("previous");
        m.setCurrent.accept(previous);
        run(m.loadIntent.apply(app, "list.json"));
        // A missing file reports NOT_FOUND and leaves the previous playlist current.
        assertNotLoaded(NOT_FOUND, previous);
        try (OutputStream out = app.openFileOutput("list.json", Context.MODE_PRIVATE)) {
            // A truncated JSON array makes the file unreadable, which gives ERROR_LOADING, not
            // NOT_FOUND.
            out.write("{\"id\": \"p1\", \"files\": [".getBytes());
        }
        run(m.loadIntent.apply(app, "list.json"));
        assertNotLoaded(ERROR_LOADING, previous);
    }

    @Test
    public void loadWithAnEmptyNameIsAnError() {
        run(m.loadIntent.apply(app, ""));
        // An empty name gives ERROR, not PLAYLIST_NOT_LOADED. It still carries "" as the file
        // name, has no playlist id, and no playlist becomes current.
        assertStatus(ERROR_LOADING, "ERROR");
        assertError(ERROR_LOADING, "", null);
        assertNull(m.current.get());
    }

    // ---- EXPAND

    private static final List<String> CATALOG = List.of(
            "tone-a.wav|Tone A|A placeholder tone in A|audio/wav",
            "tone-c.wav|Tone C|A placeholder tone in C|audio/wav",
            "tone-e.wav|Tone E|A placeholder tone in E|audio/wav");

    @Test
    public void expandAddsTheCatalogAndMakesTheResultCurrent() {
        final Playlist before = playlist("p1", "old.wav");
        m.setCurrent.accept(before);
        run(expand(null, false));
        assertStatus(EXPANDED, "PLAYLIST_EXPANDED");
        assertEquals("p1", extra(0, "PLAYLIST_ID"));
        final Playlist after = m.current.get();
        // Expansion yields a new object, and the id and title are copied from the previous one.
        assertNotSame(before, after);
        assertSame(after, AudioService.playlist);
        assertEquals(List.of("p1", "Title of p1"), List.of(after.id, after.title));
        // Only 262b02c1db starts from the tracks already there; the others start from none.
        final List<String> expected = new ArrayList<>(m.appends ? tracks(before) : List.of());
        expected.addAll(CATALOG);
        assertEquals(expected, tracks(after));
        // The previous playlist still holds only its own track, so expansion built the result
        // without changing it.
        assertEquals(List.of("old.wav|Title old.wav|About old.wav|audio/ogg"), tracks(before));
        // With saving off, nothing is written to app storage.
        assertEquals(0, app.fileList().length);
    }

    @Test
    public void expandWithoutACurrentPlaylistIsAnError() {
        // Even with saving asked for and a name given, a missing current playlist ends in
        // ERROR_EXPANDING with no file written.
        run(expand("list.json", true));
        assertStatus(ERROR_EXPANDING, "ERROR");
        assertError(ERROR_EXPANDING, null, null);
        assertNull(m.current.get());
        assertEquals(0, app.fileList().length);
    }

    @Test
    public void saveAfterExpandingWritesTheExpandedPlaylist() throws IOException {
        m.setCurrent.accept(playlist("p1"));
        run(expand("list.json", true));
        // Two broadcasts in order: the expansion, then the save, which carries the file name.
        assertStatus(SAVED, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals("list.json", extra(1, "FILENAME"));
        assertEquals(CATALOG, tracks(m.current.get()));
        // The saved file reads back with the same fields as the expanded playlist now current.
        assertEquals(fields(m.current.get()), fields(read("list.json")));
    }

    @Test
    public void anEmptyNameTurnsSavingAfterExpandingOffButANullNameFailsTheSave() {
        m.setCurrent.accept(playlist("p1"));
        // An empty name only expands and ends at EXPANDED.
        run(expand("", true));
        assertStatus(EXPANDED, "PLAYLIST_EXPANDED");
        // A null name with saving asked for expands first, then fails the save. The expanded
        // playlist keeps id p1 and nothing is written.
        run(expand(null, true));
        assertStatus(ERROR_SAVING, "PLAYLIST_EXPANDED", "ERROR");
        assertError(ERROR_SAVING, null, null);
        assertEquals("p1", m.current.get().id);
        assertEquals(0, app.fileList().length);
    }

    // ---- SAVE

    @Test
    public void saveWritesTheCurrentPlaylistWithAllItsFields() throws IOException {
        final Playlist playlist = playlist("p1", "a.wav", "b.wav");
        // Every optional field is set, so the round trip below covers all of them.
        playlist.section = "section";
        playlist.category = "category";
        playlist.artist = "artist";
        playlist.artwork = "artwork";
        playlist.author = "author";
        playlist.link = "link";
        playlist.metadata = "{\"year\": 2021}";
        playlist.settings = "shuffle=true";
        m.setCurrent.accept(playlist);
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
        assertStatus(SAVED, "PLAYLIST_SAVED");
        assertEquals("list.json", extra(0, "FILENAME"));
        assertEquals(fields(playlist), fields(read("list.json")));
        // Saving keeps the same current object.
        assertSame(playlist, m.current.get());
    }

    @Test
    public void saveWithoutAPlaylistOrANameIsAnError() {
        // With no current playlist, the save fails and echoes the name given.
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
        assertStatus(ERROR_SAVING, "ERROR");
        assertError(ERROR_SAVING, "list.json", null);
        m.setCurrent.accept(playlist("p1", "a.wav"));
        // With a playlist but no FILENAME extra, the name reads back as null.
        run(intent("SAVE"));
        assertStatus(ERROR_SAVING, "ERROR");
        assertError(ERROR_SAVING, null, null);
        // An empty name also fails and echoes "". None of the three cases writes a file.
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", ""));
        assertStatus(ERROR_SAVING, "ERROR");
        assertError(ERROR_SAVING, "", null);
        assertEquals(0, app.fileList().length);
    }

    // ---- CANCEL

    @Test
    public void aCancelDeliveredWithTheLoadOutranksTheFinishedLoad() throws IOException {
        final Playlist previous = playlist("previous");
        m.setCurrent.accept(previous);
        write("list.json", playlist("p1", "a.wav"), HOUR);
        // The file is one hour old, within the default day, yet the CANCEL started in the same
        // round ends the load as CANCELLED_LOADING and the previous playlist stays current.
        run(m.loadIntent.apply(app, "list.json"), intent("CANCEL"));
        assertStatus(CANCELLED_LOADING, "ERROR");
        assertError(CANCELLED_LOADING, "list.json", null);
        assertSame(previous, m.current.get());
    }

    @Test
    public void aCancelStopsTheExpansionAndEveryLaterLoadOrExpansion() throws IOException {
        final Playlist previous = playlist("p1", "old.wav");
        m.setCurrent.accept(previous);
        // Cancels the expansion in the same round it was started.
        run(expand("list.json", true), intent("CANCEL"));
        assertCancelledExpansion();
        write("list.json", playlist("p2", "a.wav"), HOUR);
        // The cancel persists into later rounds: this load of a fresh file is cancelled too.
        run(m.loadIntent.apply(app, "list.json"));
        assertStatus(CANCELLED_LOADING, "ERROR");
        assertError(CANCELLED_LOADING, "list.json", null);
        run(expand(null, false));
        assertCancelledExpansion();
        assertSame(previous, m.current.get());
        // The file still holds the playlist written above, so nothing after that overwrote it, and
        // the previous playlist stays current.
        assertEquals("p2", read("list.json").id);
    }

    // ---- the static queries

    @Test
    public void theStaticQueriesReadThePersistedStatus() {
        // With no status stored yet, each manager reports UNKNOWN.
        assertEquals(UNKNOWN, m.status.apply(app));
        final SharedPreferences prefs = app.getSharedPreferences(
                m.prefix.substring(0, m.prefix.length() - 1), Context.MODE_PRIVATE);
        for (PlaylistStatus status : PlaylistStatus.values()) {
            assertTrue(prefs.edit().putString("STATUS", status.name()).commit());
            assertEquals(status, m.status.apply(app));
            // Runs each status through all three predicates: isExpanding is true only for
            // EXPANDING, and the two pair queries also take LOADING or SAVING.
            assertEquals(status == EXPANDING, m.expanding.test(app));
            assertEquals(status == LOADING || status == EXPANDING, m.loadingPair.test(app));
            assertEquals(status == SAVING || status == EXPANDING, m.savingPair.test(app));
        }
        final Playlist playlist = playlist("p1");
        m.setCurrent.accept(playlist);
        assertSame(playlist, m.current.get());
        // Setting null clears the current playlist.
        m.setCurrent.accept(null);
        assertNull(m.current.get());
    }
}
