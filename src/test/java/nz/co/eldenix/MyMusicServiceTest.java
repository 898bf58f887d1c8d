/*
 * Robolectric tests that drive the app's media browser service the way a car's media screen would,
 * through CarHost. Each test connects with a menu written to a temporary file and browses the
 * children of a parent id. It then sends session commands and checks three things: the playback
 * state and metadata the service published, the state of the newest ShadowMediaPlayer, and the
 * app's audio focus requests. JUnit builds a new instance for every test, so each test gets its
 * own CarHost, player list and temporary folder.
 */
package nz.co.eldenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;
import static org.robolectric.shadows.ShadowMediaPlayer.State.IDLE;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STOPPED;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat.MediaItem;

import car.CarHost;
import car.MediaSessionShadow;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaSessionShadow.class)
public class MyMusicServiceTest {
    /**
     * In the tests, a key's children are the keys one colon level below it. For example, news has
     * news:local and news:world but not news:local:city. An entry with an empty src and children
     * shows as browsable, and one with a src shows as playable.
     */
    private static final String MENU = """
            [{"itemKey": "news", "title": "News", "src": "", "icon": "http://radio.test/news.png"},
             {"itemKey": "news:local", "title": "Local", "src": "", "icon": ""},
             {"itemKey": "news:local:city", "title": "City News FM", "src": "http://radio.test/city", "icon": ""},
             {"itemKey": "news:world", "title": "World News", "src": "http://radio.test/world", "icon": ""},
             {"itemKey": "rock", "title": "Rock Wave", "src": "http://radio.test/rock", "icon": "http://radio.test/rock.png"},
             {"itemKey": "goodnews", "title": "Good News", "src": "", "icon": ""},
             {"itemKey": "goodnews:gospel", "title": "Gospel", "src": "http://radio.test/gospel", "icon": ""}]""";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final CarHost car = new CarHost();

    private void connect() throws Exception {
        File menu = folder.newFile();
        // The JSONArray gets a single element, the whole MENU text as one string, so the file
        // holds an array with one escaped string in it.
        Files.writeString(menu.toPath(), new JSONArray().put(MENU).toString());
        car.connect(menu);
    }

    /** Connects and browses the root, as the car does before it plays anything. */
    private void browse() throws Exception {
        connect();
        car.children("root");
    }

    private void play(String mediaId) {
        // The extras are null because no test needs them.
        car.send(session -> session.onPlayFromMediaId(mediaId, null));
    }

    private ShadowMediaPlayer player() {
        // CarHost appends each player as the app creates it, so the last one is the newest. The
        // call throws if the app has made no player yet.
        return car.players.get(car.players.size() - 1);
    }

    private ShadowAudioManager audio() {
        // getLastAudioFocusRequest on this shadow stays null until the service asks for focus,
        // which unknownIdStartsNothing relies on.
        return shadowOf((AudioManager) car.app.getSystemService(Context.AUDIO_SERVICE));
    }

    private static List<String> ids(List<MediaItem> items) {
        return items.stream().map(MediaItem::getMediaId).collect(Collectors.toList());
    }

    @Test
    public void carFindsServiceAndConnectsAndDestroyReleasesSession() throws Exception {
        connect();
        // The browser only has a root and a session token once connect has idled the main looper,
        // so these checks prove the bind and connection completed.
        assertEquals("root", car.browser.getRoot());
        assertNotNull(car.browser.getSessionToken());
        car.service.destroy();
        // The session shadow keeps whatever callback the service last set, so null here shows the
        // service set a null callback while being destroyed.
        assertNull(MediaSessionShadow.callback);
    }

    @Test
    public void browseListsRootKeysAndDirectChildrenOnly() throws Exception {
        connect();
        List<MediaItem> root = car.children("root");
        // Only keys with no colon are listed, in the order of the file.
        assertEquals(List.of("news", "rock", "goodnews"), ids(root));
        assertTrue(root.get(0).isBrowsable());
        assertTrue(root.get(1).isPlayable());
        assertEquals(Uri.parse("http://radio.test/rock.png"), root.get(1).getDescription().getIconUri());
        Bundle hints = root.get(1).getDescription().getExtras();
        assertEquals(1, hints.getInt(MyMusicService.CONTENT_STYLE_BROWSABLE_HINT));
        assertEquals(2, hints.getInt(MyMusicService.CONTENT_STYLE_PLAYABLE_HINT));
        // The grandchild news:local:city and goodnews:gospel, which only holds "news:", are not listed.
        assertEquals(List.of("news:local", "news:world"), ids(car.children("news")));
    }

    @Test
    public void missingOrEmptyMenuFileGivesEmptyList() throws Exception {
        // CarHost copies nothing for a file that does not exist, so the cache holds no menu at
        // all.
        car.connect(new File("no such menu"));
        assertTrue(car.children("root").isEmpty());
        // An empty file at the cache path is the second case, and it must also give no items
        // rather than fail.
        Files.createFile(new File(car.app.getCacheDir(), "carMenu.cfg").toPath());
        assertTrue(car.children("root").isEmpty());
    }

    @Test
    public void playPublishesTitleAndArtAndPlaysStreamWithFocus() throws Exception {
        browse();
        play("rock");
        assertEquals("PLAYING", car.state());
        assertEquals("Rock Wave", car.title());
        assertEquals("http://radio.test/rock.png",
                MediaSessionShadow.metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI));
        assertEquals(DataSource.toDataSource("http://radio.test/rock"), player().getDataSource());
        assertEquals(STARTED, player().getState());
        assertNotNull(audio().getLastAudioFocusRequest());
    }

    @Test
    public void unknownIdStartsNothing() throws Exception {
        browse();
        play("jazz");
        // player() succeeding shows the service made a player before any play command. The unknown
        // id leaves that player IDLE and asks for no focus.
        assertEquals(IDLE, player().getState());
        assertNull(audio().getLastAudioFocusRequest());
    }

    @Test
    public void pauseResumeAndStop() throws Exception {
        browse();
        play("rock");
        car.send(MediaSession.Callback::onPause);
        assertEquals("PAUSED", car.state());
        assertEquals(PAUSED, player().getState());
        car.send(MediaSession.Callback::onPlay);
        assertEquals("PLAYING", car.state());
        assertEquals(STARTED, player().getState());
        car.send(MediaSession.Callback::onStop);
        assertEquals("STOPPED", car.state());
        assertEquals(STOPPED, player().getState());
        // The players throw in a wrong state, and a stopped player cannot start directly, so
        // STARTED here shows the service prepares the stream again after a stop.
        car.send(MediaSession.Callback::onPlay);
        assertEquals("PLAYING", car.state());
        assertEquals(STARTED, player().getState());
    }

    @Test
    public void voiceSearchPlaysFirstStationWhoseTitleHoldsQueryIgnoringCase() throws Exception {
        browse();
        // The folder "News" comes first but is skipped.
        car.send(session -> session.onPlayFromSearch("NEWS", null));
        // Scanning in file order, "NEWS" ignoring case first hits the folders News and Local
        // (skipped), then City News FM. World News also matches but comes later.
        assertEquals("PLAYING", car.state());
        assertEquals("City News FM", car.title());
    }

    @Test
    public void voiceSearchWithNoMatchPlaysFirstEntry() throws Exception {
        browse();
        car.send(session -> session.onPlayFromSearch("jazz", null));
        // "jazz" matches no title, so the first menu entry's title is published even though that
        // entry is a folder with no src. The state is not checked.
        assertEquals("News", car.title());
    }

    @Test
    public void transientFocusLossPausesAndGainResumes() throws Exception {
        browse();
        play("rock");
        AudioManager.OnAudioFocusChangeListener focus = audio().getLastAudioFocusRequest().listener;
        // The listener comes from the focus request made by play, so these calls reach the same
        // service that owns the player.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PAUSED, player().getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(STARTED, player().getState());
    }

    @Test
    public void playAndStopAfterPermanentFocusLossDontUseReleasedPlayer() throws Exception {
        browse();
        play("rock");
        audio().getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // END means the player was released after the permanent loss.
        assertEquals(END, player().getState());
        car.send(MediaSession.Callback::onPlay);
        car.send(MediaSession.Callback::onStop);
        play("news:world");
        // The released first player is not reused. Play makes a second one, so the list grows from
        // 1 to 2 and player() now returns the new player.
        assertEquals(2, car.players.size());
        assertEquals(STARTED, player().getState());
        assertEquals("PLAYING", car.state());
    }
}
