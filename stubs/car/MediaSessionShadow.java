package car;

import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSession;

/**
 * Stand-in for Android's media session service, which Robolectric leaves out: it keeps the
 * callback and the metadata that the app gives its session, so that the car stand-in can send
 * the session its commands and read back what it published.
 */
@Implements(MediaSession.class)
public class MediaSessionShadow extends ShadowMediaSession {
    public static MediaSession.Callback callback;
    public static MediaMetadata metadata;

    /**
     * Unlike the real session, which posts calls to the handler, this ignores it and keeps one
     * static callback for CarHost.
     */
    @Implementation
    protected void setCallback(MediaSession.Callback callback, Handler handler) {
        MediaSessionShadow.callback = callback;
    }

    @Implementation
    protected void setMetadata(MediaMetadata metadata) {
        MediaSessionShadow.metadata = metadata;
    }
}
