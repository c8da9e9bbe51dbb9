package com.media.tronplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the tronplayer native player core (libtronplayer.so, reached through TronMediaPlayer's native
 * methods), which can't be had: a Robolectric shadow of TronMediaPlayer for the host, to be used with
 * {@code @Config(shadows = TronPlayerCoreStandIn.class, instrumentedPackages = "com.media.tronplayer")}.
 * It decodes and draws nothing. native_setup gives the player a core handle and keeps the player's weak
 * reference as the native side does. Prepare opens the data source (a readable file, or an http(s) address
 * answering 2xx; the length comes from the response's X-Content-Duration header, in seconds, else it is
 * unknown, as for a live stream) and answers MEDIA_PREPARED; a source it cannot open answers MEDIA_ERROR
 * with the open error (AVError: the HTTP status's code, EHOSTUNREACH, or AVERROR_EXIT for a file), all
 * through the player's own native-event path. Start plays: the position follows the clock from where it
 * stands, and at the end of a known length the core answers MEDIA_PLAYBACK_COMPLETE. Pause, seek, stop and
 * reset are kept. Every other native method is left to Robolectric's default (no effect, default result).
 */
@Implements(value = TronMediaPlayer.class, isInAndroidSdk = false)
public class TronPlayerCoreStandIn {

    private static long nextHandle = 1;

    @RealObject
    private TronMediaPlayer player;

    private Object weakPlayer;
    private final Handler clock = new Handler(Looper.getMainLooper());
    private final Runnable completion = this::complete;

    private String path;
    private boolean prepared;
    private boolean playing;
    private long durationMs;
    private long positionMs;
    private long playingSince;

    @Implementation
    protected void native_setup(Object weakThis) {
        weakPlayer = weakThis;
        try {
            Field handle = TronMediaPlayer.class.getDeclaredField("mNativeMediaPlayer");
            handle.setAccessible(true);
            synchronized (TronPlayerCoreStandIn.class) {
                handle.setLong(player, nextHandle++);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void _setDataSource(String source, String[] keys, String[] values) {
        path = source;
    }

    @Implementation
    protected synchronized int _prepareAsync() {
        try {
            durationMs = open(path);
        } catch (OpenError e) {
            postEventFromNative(TronMediaPlayer.MEDIA_ERROR, e.code, 0);
            return 0;
        }
        positionMs = 0;
        prepared = true;
        postEventFromNative(TronMediaPlayer.MEDIA_PREPARED, 0, 0);
        return 0;
    }

    @Implementation
    protected synchronized int _start() {
        if (!prepared) {
            return -1;
        }
        if (!playing) {
            playing = true;
            playingSince = SystemClock.uptimeMillis();
            scheduleCompletion();
        }
        return 0;
    }

    @Implementation
    protected synchronized int _pause() {
        positionMs = position();
        playing = false;
        clock.removeCallbacks(completion);
        return 0;
    }

    @Implementation
    protected synchronized boolean _isCorePaused() {
        return prepared && !playing;
    }

    @Implementation
    protected synchronized int seekTo(long msec) {
        if (!prepared) {
            return -1;
        }
        positionMs = durationMs > 0 ? Math.min(Math.max(msec, 0), durationMs) : Math.max(msec, 0);
        playingSince = SystemClock.uptimeMillis();
        if (playing) {
            scheduleCompletion();
        }
        postEventFromNative(TronMediaPlayer.MEDIA_SEEK_COMPLETE, 0, 0);
        return 0;
    }

    @Implementation
    protected synchronized boolean isPlaying() {
        return playing;
    }

    @Implementation
    protected synchronized long getCurrentPosition(boolean precisely) {
        return position();
    }

    @Implementation
    protected synchronized long getDuration() {
        return durationMs;
    }

    @Implementation
    protected synchronized int _stop() {
        _pause();
        positionMs = 0;
        return 0;
    }

    @Implementation
    protected synchronized void _reset() {
        _stop();
        prepared = false;
        durationMs = 0;
        path = null;
    }

    @Implementation
    protected synchronized int _release() {
        _reset();
        return 0;
    }

    private long position() {
        if (!playing) {
            return positionMs;
        }
        long now = positionMs + SystemClock.uptimeMillis() - playingSince;
        return durationMs > 0 ? Math.min(now, durationMs) : now;
    }

    private void scheduleCompletion() {
        clock.removeCallbacks(completion);
        if (durationMs > 0) {
            clock.postDelayed(completion, Math.max(durationMs - position(), 0));
        }
    }

    private synchronized void complete() {
        positionMs = durationMs;
        playing = false;
        postEventFromNative(TronMediaPlayer.MEDIA_PLAYBACK_COMPLETE, 0, 0);
    }

    /** Opens the source as the core's demuxer would, and gives its length in ms (0: not known). */
    private static long open(String source) throws OpenError {
        if (source == null) {
            throw new OpenError(AVError.AVERROR_EXIT);
        }
        if (source.startsWith("http://") || source.startsWith("https://")) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(source).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                int status = connection.getResponseCode();
                if (status == 403) {
                    throw new OpenError(AVError.AVERROR_HTTP_FORBIDDEN);
                } else if (status == 404) {
                    throw new OpenError(AVError.AVERROR_HTTP_NOT_FOUND);
                } else if (status >= 500) {
                    throw new OpenError(AVError.AVERROR_HTTP_SERVER_ERROR);
                } else if (status < 200 || status >= 300) {
                    throw new OpenError(AVError.AVERROR_HTTP_OTHER_4XX);
                }
                String seconds = connection.getHeaderField("X-Content-Duration");
                return seconds == null ? 0 : (long) (Double.parseDouble(seconds) * 1000);
            } catch (IOException | NumberFormatException e) {
                throw new OpenError(AVError.EHOSTUNREACH);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        File file = new File(source.startsWith("file://") ? source.substring("file://".length()) : source);
        if (!file.isFile() || !file.canRead()) {
            throw new OpenError(AVError.AVERROR_EXIT);
        }
        return 0;
    }

    private static final class OpenError extends Exception {
        final int code;

        OpenError(int code) {
            this.code = code;
        }
    }

    private void postEventFromNative(int what, int arg1, int arg2) {
        try {
            Method post = TronMediaPlayer.class.getDeclaredMethod("postEventFromNative",
                    Object.class, int.class, int.class, int.class, Object.class);
            post.setAccessible(true);
            post.invoke(null, weakPlayer, what, arg1, arg2, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
