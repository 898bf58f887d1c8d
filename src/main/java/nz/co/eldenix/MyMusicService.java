/*
 * Serves a browsable media tree to media browser clients and plays the chosen stream through one
 * shared MediaPlayer. Each browse request reads a cached JSON file, and the parsed entries are
 * kept in the static mediaItems. The session callback later searches that list by item key or by
 * title to find what to play, so an item can only play after a browse has filled it. Playback
 * changes are published as PlaybackStateCompat on the session, and the audio focus listener
 * starts, pauses or releases the same player. onCreate builds the session, audio manager and
 * attributes that every callback depends on.
 */
package nz.co.eldenix;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.media.MediaBrowserServiceCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMusicService extends MediaBrowserServiceCompat {

    /**
     * Root id returned to every client; listing it yields only entries whose itemKey contains no
     * ":".
     */
    private static final String MY_MEDIA_ROOT_ID = "root";
    /**
     * Extra keys put on every item, asking for folders as a list (1) and playable items as a grid
     * (2).
     */
    public static final String CONTENT_STYLE_BROWSABLE_HINT = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT";
    public static final String CONTENT_STYLE_PLAYABLE_HINT = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT";
    public static final int CONTENT_STYLE_LIST_ITEM_HINT_VALUE = 1;
    public static final int CONTENT_STYLE_GRID_ITEM_HINT_VALUE = 2;

    /**
     * Outer array parsed from the cache file; its first element holds a string that is itself the
     * JSON text of the item array.
     */
    public static JsonArray mediaItemArray = null;
    /**
     * Parsed item objects shared by browsing and playback, replaced by each successful parse in
     * getMediaItems and kept unchanged when the parse fails.
     */
    public static JSONArray mediaItems = new JSONArray();

    /**
     * Internal codes that setMediaPlaybackState maps to PlaybackStateCompat states.
     */
    private static final int PLAY = 1;
    private static final int PAUSE = 2;
    private static final int BUFFERING = 3;
    private static final int CONNECTING = 4;
    private static final int STOPPED = 5;


    /**
     * Built in onCreate and passed with each audio focus request in playMedia.
     */
    private AudioAttributes playbackAttributes;
    private AudioManager audioManager;

    private MediaSessionCompat mSession;
    /**
     * Created lazily by playMedia; the focus listener sets it to null after releasing it, so the
     * next playMedia builds a new one.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Gain resumes the player, a transient loss pauses it and rewinds it to 0, and a permanent
     * loss releases it.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (mediaPlayer != null) {
                if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    mediaPlayer.start();
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    mediaPlayer.pause();
                    mediaPlayer.seekTo(0);
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        }
    };

    /**
     * Handles transport controls sent through the session, all acting on the shared mediaPlayer.
     */
    private final class MediaSessionCallback extends MediaSessionCompat.Callback {
        /**
         * Resumes the existing player, and does nothing when no item has been played yet.
         */
        public void onPlay() {
            if (mediaPlayer != null) {
                try {
                    // A stopped player has to be prepared again before it can start.
                    if (mSession.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_STOPPED) {
                        mediaPlayer.prepare();
                    }
                    mediaPlayer.start();
                    setMediaPlaybackState(PLAY);
                } catch (IOException | IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Skip, seek, next, previous and custom actions are accepted and ignored.
         */
        @Override
        public void onSkipToQueueItem(long queueId) {
        }

        @Override
        public void onSeekTo(long position) {
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // An empty metadata object is published first, so clients clear the old title before
            // playMedia sets the new one.
            MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
            mSession.setMetadata(metadataBuilder.build());
            playMedia(mediaId);
        }

        /**
         * Position is always 0 and speed 1. PLAY and PAUSE offer play-pause, BUFFERING and
         * CONNECTING offer stop, and STOPPED offers play-from-media-id. Any other code leaves the
         * builder null, and null is passed to the session.
         */
        private void setMediaPlaybackState(int state) {
            PlaybackStateCompat.Builder playbackstateBuilder = null;
            switch (state) {
                case PLAY:
                    playbackstateBuilder = new PlaybackStateCompat.Builder()
                            .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                            .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1);
                    break;
                case PAUSE:
                    playbackstateBuilder = new PlaybackStateCompat.Builder()
                            .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                            .setState(PlaybackStateCompat.STATE_PAUSED, 0, 1);
                    break;
                case BUFFERING:
                    playbackstateBuilder = new PlaybackStateCompat.Builder()
                            .setActions(PlaybackStateCompat.ACTION_STOP)
                            .setState(PlaybackStateCompat.STATE_BUFFERING, 0, 1);
                    break;
                case CONNECTING:
                    playbackstateBuilder = new PlaybackStateCompat.Builder()
                            .setActions(PlaybackStateCompat.ACTION_STOP)
                            .setState(PlaybackStateCompat.STATE_CONNECTING, 0, 1);
                    break;
                case STOPPED:
                    playbackstateBuilder = new PlaybackStateCompat.Builder()
                            .setActions(PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                            .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1);
                    break;

            }
            mSession.setPlaybackState(playbackstateBuilder != null ? playbackstateBuilder.build() : null);
        }

        private void playMedia(String mediaId){
            // BUFFERING is published before the lookup, so if no entry matches the id the method
            // returns and that state remains.
            setMediaPlaybackState(BUFFERING);

            if (mediaPlayer != null) {
                // reset() throws IllegalStateException only on a released player. A new player
                // replaces it here.
                try {
                    mediaPlayer.reset();
                } catch (Exception error) {
                    mediaPlayer = new MediaPlayer();
                    error.printStackTrace();
                }
            } else {
                mediaPlayer = new MediaPlayer();
            }

            // Linear search by itemKey; the first match wins if keys repeat. Double-quote
            // characters are removed from each value before comparing.
            JSONObject mediaItem = null;
            try {
                for (int i = 0; i < mediaItems.length(); i++) {
                    JSONObject currMediaItem = mediaItems.getJSONObject(i);
                    String itemKey = currMediaItem.get("itemKey").toString().replace("\"", "");

                    if (itemKey.equals(mediaId)) {
                        mediaItem = currMediaItem;
                        break;
                    }
                }

                if (mediaItem == null) {
                    return;
                }

                // title, src and icon must all be present; a missing key throws JSONException,
                // which the catch below turns into STOPPED.
                String title = mediaItem.get("title").toString().replace("\"", "");
                String src = mediaItem.get("src").toString().replace("\"", "");
                String imgSrc = mediaItem.get("icon").toString().replace("\"", "");

                MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                        .putText(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                        .putText(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, imgSrc);

                mSession.setMetadata(builder.build());

                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                mediaPlayer.setDataSource(src);
                // prepare() blocks until the source is ready. Failures land in the catch below,
                // which publishes STOPPED, and the player is then not started.
                mediaPlayer.prepare();

                // Delayed gain is accepted. When focus is delayed or refused, the player stays
                // prepared but not started, and the published state stays BUFFERING. A later
                // AUDIOFOCUS_GAIN reaches the listener, which starts it.
                AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(playbackAttributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(audioFocusChangeListener)
                        .build();
                if (audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    mediaPlayer.start();
                    setMediaPlaybackState(PLAY);
                }

            } catch (Exception e) {
                // Any failure from lookup, data source, prepare or focus request ends here.
                e.printStackTrace();
                setMediaPlaybackState(STOPPED);
            }
        }

        /**
         * Pausing a player in an invalid state throws IllegalStateException, which is logged and
         * leaves the published state unchanged.
         */
        public void onPause() {
            try {
                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                    setMediaPlaybackState(PAUSE);
                }
            } catch (IllegalStateException e) {
                Log.w("MyMusicService", "Pause aufgerufen im falschen State", e);
            }
        }

        /**
         * After stop() the player needs prepare() before it can start again; onPlay does that when
         * it sees the published STOPPED state.
         */
        public void onStop() {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                setMediaPlaybackState(STOPPED);
            }
        }

        @Override
        public void onSkipToNext() {
        }

        @Override
        public void onSkipToPrevious() {
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
        }

        /**
         * Picks the first entry with a non-empty src whose title contains the query, ignoring
         * case; for example "jazz" matches "Smooth Jazz FM". An empty query matches the first such
         * entry. When nothing matches, the first entry in the list is played whatever its src.
         */
        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            // Stop if something is playing
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                setMediaPlaybackState(STOPPED);
            }

            try {
                JSONObject matchingMediaItem = null;
                for (int i = 0; i < MyMusicService.mediaItems.length(); i++) {
                    JSONObject currMediaItem = MyMusicService.mediaItems.getJSONObject(i);
                    String title = currMediaItem.get("title").toString().replace("\"", "").toLowerCase();

                    String src = currMediaItem.get("src").toString().replace("\"", "");
                    if (src.isEmpty()) {
                        continue;
                    }

                    if (title.contains(query.toLowerCase())) {
                        matchingMediaItem = currMediaItem;
                        break;
                    }
                }

                if (matchingMediaItem != null) {
                    // Goes through onPlayFromMediaId so the metadata is reset in the same way as
                    // for a direct selection.
                    onPlayFromMediaId(matchingMediaItem.get("itemKey").toString().replace("\"", ""), null);
                } else {
                    if (MyMusicService.mediaItems.length() > 0) {
                        onPlayFromMediaId(MyMusicService.mediaItems.getJSONObject(0).get("itemKey").toString().replace("\"", ""), null);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The token has to be set on the service before browser clients connect, so the session is
        // created here before any callback runs.
        mSession = new MediaSessionCompat(this, "MyMusicService");
        setSessionToken(mSession.getSessionToken());
        mSession.setCallback(new MediaSessionCallback());
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // The audio manager and attributes are used by playMedia for focus requests and by
        // onDestroy to abandon focus.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        playbackAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    @Override
    public void onDestroy() {
        // Releases the session, then the player if one exists, and abandons focus held through the
        // shared listener.
        mSession.release();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        audioManager.abandonAudioFocus(audioFocusChangeListener);
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root, whatever its package or uid.
        return new BrowserRoot(MY_MEDIA_ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaItem>> result) {
        // The result is sent synchronously, so the config file is read on the calling thread.
        result.sendResult(this.getMediaItems(parentId));
    }

    /**
     * A top-level value that is not an array throws ClassCastException and also leaves an empty
     * array.
     */
    private void readConfigJsonFromFile() {
        JsonParser parser = new JsonParser();
        JsonArray arrayObj = new JsonArray();

        try {
            File mediaItemsFile = new File(this.getCacheDir(), "carMenu.cfg");
            // On IOException, or an empty file (parsed as JSON null), mediaItemArray is set to an
            // empty array, and getMediaItems then returns no items.
            try (FileReader reader = new FileReader(mediaItemsFile.getAbsoluteFile())) {
                arrayObj = (JsonArray) parser.parse(reader);
            }
        } catch (IOException | ClassCastException e) {
            e.printStackTrace();
        }
        mediaItemArray = arrayObj;
    }

    /**
     * Rebuilds the child list from the file on every call. For the root, keys without ":" are
     * listed, e.g. "news" but not "news:local".
     */
    private List<MediaBrowserCompat.MediaItem> getMediaItems(String mediaId) {
        List<MediaBrowserCompat.MediaItem> children = new ArrayList<>();
        this.readConfigJsonFromFile();
        if (mediaItemArray.size() == 0) return children;

        // Only the first element of the outer array is used.
        String jsonString = mediaItemArray.get(0).getAsString();

        try {
            // On a parse error the previous mediaItems stay in place and are listed again below.
            mediaItems = new JSONArray(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Iterate mediaItems
        for (int i = 0; i < mediaItems.length(); i++) {
            try {
                JSONObject currMediaItem = mediaItems.getJSONObject(i);
                String itemKey = currMediaItem.get("itemKey").toString().replace("\"", "");
                String title = currMediaItem.get("title").toString().replace("\"", "");
                String src = currMediaItem.get("src").toString().replace("\"", "");
                String icon = currMediaItem.get("icon").toString().replace("\"", "");

                // For the root, keys containing ":" belong to deeper levels and are skipped.
                if (mediaId.equals(MY_MEDIA_ROOT_ID) && itemKey.contains(":")) {
                    continue;
                }

                // Check depth
                if (!mediaId.equals(MY_MEDIA_ROOT_ID)) {
                    // A child sits exactly one level below its parent. For the id "a:b" (2 parts),
                    // "a:b:c" (3 parts) is listed, while "a:b:c:d" (4 parts) and "a:bc" or "xa:b:c"
                    // (not starting with "a:b:") are skipped.
                    String[] currentId = mediaId.split(":");
                    String[] menuItemKey = itemKey.split(":");
                    int currentIdLength = currentId.length;
                    int menuItemKeyLength = menuItemKey.length;

                    if (!itemKey.startsWith(mediaId + ":") || menuItemKeyLength - 1 != currentIdLength) {
                        continue;
                    }
                }

                // An entry with an empty src is shown as a folder, and any other entry as a playable
                // item.
                int flag = MediaItem.FLAG_BROWSABLE;
                if (!src.isEmpty()) {
                    flag = MediaItem.FLAG_PLAYABLE;
                }

                MediaItem item = this.createMediaItem(
                        itemKey,
                        title,
                        !icon.isEmpty() ? Uri.parse(icon) : null,
                        flag
                );

                children.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return children;
    }

    /**
     * Every item gets both style hints whatever its flag; clients apply the browsable hint to
     * folders and the playable hint to playable items.
     */
    private MediaItem createMediaItem(String mediaId, String title, Uri icon, int flag) {

        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();

        builder.setMediaId(mediaId);
        builder.setTitle(title);

        if (icon != null) {
            builder.setIconUri(icon);
        }

        Bundle extras = new Bundle();

        extras.putInt(CONTENT_STYLE_BROWSABLE_HINT, CONTENT_STYLE_LIST_ITEM_HINT_VALUE);
        extras.putInt(CONTENT_STYLE_PLAYABLE_HINT, CONTENT_STYLE_GRID_ITEM_HINT_VALUE);
        builder.setExtras(extras);

        return new MediaItem(builder.build(), flag);
    }
}
