/*
 * Binds the app's media browser service found through its manifest, connects a MediaBrowserCompat,
 * and reads state and title back from the session shadow's statics. Its test method prints the
 * menu tree and the results of commands picked by system properties.
 */
package car;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Stand-in for the car's media screen (Android Auto): finds the app's media browser service
 * through its manifest, binds it, connects a MediaBrowserCompat, browses the menu and sends the
 * session the car's commands. The stream and the speakers are Robolectric's ShadowMediaPlayer.
 * Run: mvn -q test -Dtest=CarHost -Dmenu=FILE [-Dplay=ID] [-Dsearch=QUERY]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaSessionShadow.class)
public class CarHost {
    private static final String[] STATES = {"NONE", "STOPPED", "PAUSED", "PLAYING", "FAST_FORWARDING",
            "REWINDING", "BUFFERING", "ERROR", "CONNECTING"};

    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<? extends Service> service;
    public MediaBrowserCompat browser;
    public MediaControllerCompat controller;
    /** The players that the app makes, newest last; like a device's, they throw when used in a wrong state. */
    public final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** Copies the menu file, if there is one, to the app's cache, then binds the service and connects. */
    public void connect(File menu) throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(shadow);
        });
        if (menu.isFile()) {
            Files.copy(menu.toPath(), new File(app.getCacheDir(), "carMenu.cfg").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        Intent intent = new Intent("android.media.browse.MediaBrowserService");
        ServiceInfo info = app.getPackageManager().queryIntentServices(intent, 0).get(0).serviceInfo;
        ComponentName component = new ComponentName(info.packageName, info.name);
        intent.setComponent(component);
        service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class), intent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.get().onBind(intent));
        browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        idle();
        controller = new MediaControllerCompat(app, browser.getSessionToken());
    }

    public List<MediaItem> children(String parentId) {
        List<MediaItem> items = new ArrayList<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaItem> children) {
                items.addAll(children);
            }
        });
        idle();
        browser.unsubscribe(parentId);
        return items;
    }

    /** Sends a command to the app's session, as the car's controls and voice search do. */
    public void send(Consumer<MediaSession.Callback> command) {
        // Unlike a car, which goes through the session's transport controls, this calls the kept
        // callback directly on the test thread. It then idles the main looper so posted work ends
        // before state() or title() is read.
        command.accept(MediaSessionShadow.callback);
        idle();
    }

    public String state() {
        PlaybackStateCompat state = controller.getPlaybackState();
        return state == null ? "NONE" : STATES[state.getState()];
    }

    public String title() {
        MediaMetadata metadata = MediaSessionShadow.metadata;
        return metadata == null ? null : metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void walk(String parentId, String indent) {
        for (MediaItem item : children(parentId)) {
            System.out.println(indent + item.getMediaId() + "  " + item.getDescription().getTitle() + "  "
                    + (item.isBrowsable() ? "folder" : "playable") + "  " + item.getDescription().getIconUri());
            if (item.isBrowsable()) {
                walk(item.getMediaId(), indent + "  ");
            }
        }
    }

    private void report(String command, Consumer<MediaSession.Callback> send) {
        send(send);
        System.out.println(command + ": " + state() + "  " + title());
    }

    @Test
    public void run() throws Exception {
        connect(new File(System.getProperty("menu", "stubs/carMenu.cfg")));
        System.out.println("menu:");
        walk("root", "  ");
        String play = System.getProperty("play");
        if (play != null) {
            report("play " + play, session -> session.onPlayFromMediaId(play, null));
            // The car offers pause, play and stop only for a station that plays.
            if (state().equals("PLAYING")) {
                report("pause", MediaSession.Callback::onPause);
                report("play", MediaSession.Callback::onPlay);
                report("stop", MediaSession.Callback::onStop);
            }
        }
        String search = System.getProperty("search");
        if (search != null) {
            report("search " + search, session -> session.onPlayFromSearch(search, null));
        }
    }
}
