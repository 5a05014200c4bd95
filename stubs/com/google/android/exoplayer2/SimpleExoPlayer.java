// Stand-in for ExoPlayer 2's SimpleExoPlayer (the library is not served here). It does a player's
// work short of making sound: prepare() opens the source's URL over HTTP on a loader thread and
// reads the MP3 body frame by frame. A body of known length is read to its end and its MPEG audio
// Layer III frames are counted to give the duration before READY; a body of unknown length (a live
// stream) is READY at its first frame and its duration stays C.TIME_UNSET unless it ends. While
// playWhenReady is set in READY the position runs with SystemClock.uptimeMillis(); at the duration
// the state turns ENDED. Listener calls are posted on the looper of the thread that made the player.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {

    // Layer III bitrates (kbit/s) by index, for MPEG 1 and for MPEG 2 / 2.5.
    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    // MPEG 1 sample rates by index; MPEG 2 halves them and MPEG 2.5 quarters them.
    private static final int[] SAMPLE_RATES_V1 = {44100, 48000, 32000};

    private final Handler handler;
    private final List<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();
    private final Runnable endCheck = new Runnable() {
        @Override
        public void run() {
            if (getCurrentPosition() >= durationMs) setState(STATE_ENDED);
            else scheduleEnd();
        }
    };

    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private float volume = 1f;
    private long durationMs = C.TIME_UNSET;
    // The position at anchorTime; it runs on from there only while READY with playWhenReady.
    private long positionMs;
    private long anchorTime;
    // Raised by prepare, stop and release, so that a loader's late results are dropped.
    private volatile int generation;
    private volatile HttpURLConnection connection;

    SimpleExoPlayer() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(MediaSource mediaSource) {
        stopLoading();
        final ExtractorMediaSource source = (ExtractorMediaSource) mediaSource;
        final int loadGeneration = generation;
        positionMs = 0;
        anchorTime = SystemClock.uptimeMillis();
        durationMs = C.TIME_UNSET;
        setState(STATE_BUFFERING);
        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                load(source, loadGeneration);
            }
        }, "SimpleExoPlayer loader");
        loader.setDaemon(true);
        loader.start();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (playWhenReady != this.playWhenReady) update(playWhenReady, state);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return state;
    }

    /** Clamped to 0 .. duration when the duration is known. Seeking back from ENDED makes the player READY again. */
    public void seekTo(long positionMs) {
        this.positionMs = Math.max(0, durationMs != C.TIME_UNSET ? Math.min(positionMs, durationMs) : positionMs);
        anchorTime = SystemClock.uptimeMillis();
        if (state == STATE_ENDED && this.positionMs < durationMs) setState(STATE_READY);
        else scheduleEnd();
    }

    public long getCurrentPosition() {
        long position = positionMs;
        if (state == STATE_READY && playWhenReady) position += SystemClock.uptimeMillis() - anchorTime;
        return durationMs != C.TIME_UNSET ? Math.min(position, durationMs) : position;
    }

    public long getDuration() {
        return durationMs;
    }

    /** Nothing is heard, so the volume is only kept. */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void stop() {
        stop(false);
    }

    /** Ends loading and goes IDLE; with reset the position and duration are forgotten too. */
    public void stop(boolean reset) {
        stopLoading();
        if (state != STATE_IDLE) setState(STATE_IDLE);
        if (reset) {
            positionMs = 0;
            durationMs = C.TIME_UNSET;
        }
    }

    /** Ends loading and drops the listeners and every call still pending for them. */
    public void release() {
        stopLoading();
        listeners.clear();
        handler.removeCallbacksAndMessages(null);
        positionMs = getCurrentPosition();
        state = STATE_IDLE;
    }

    private void setState(int state) {
        update(playWhenReady, state);
    }

    private void update(final boolean playWhenReady, final int state) {
        positionMs = getCurrentPosition();
        anchorTime = SystemClock.uptimeMillis();
        this.playWhenReady = playWhenReady;
        this.state = state;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) listener.onPlayerStateChanged(playWhenReady, state);
            }
        });
        scheduleEnd();
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endCheck);
        if (state == STATE_READY && playWhenReady && durationMs != C.TIME_UNSET)
            handler.postDelayed(endCheck, durationMs - getCurrentPosition());
    }

    private void stopLoading() {
        generation++;
        HttpURLConnection current = connection;
        if (current != null) current.disconnect();
    }

    /** Runs on the loader thread; everything it learns goes to the player's looper. */
    private void load(ExtractorMediaSource source, final int loadGeneration) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(source.uri.toString()).openConnection();
            connection = conn;
            conn.setRequestProperty("User-Agent", source.userAgent);
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            int code = conn.getResponseCode();
            if (code / 100 != 2) throw new IOException("HTTP " + code + " for " + source.uri);
            boolean knownLength = conn.getContentLengthLong() >= 0;
            InputStream in = new BufferedInputStream(conn.getInputStream());
            long frames = 0;
            long durationUs = 0;
            long offset = 0;
            int window = 0;
            int b;
            while (loadGeneration == generation && (b = in.read()) != -1) {
                window = (window << 8) | b;
                if (++offset == 3 && (window & 0xFFFFFF) == 0x494433) {
                    // "ID3": an ID3v2 tag before the audio; its size is 4 bytes of 7 bits each.
                    in.read();
                    in.read();
                    in.read();
                    int size = 0;
                    for (int i = 0; i < 4; i++) size = (size << 7) | (in.read() & 0x7F);
                    skip(in, size);
                    continue;
                }
                int sampleRate = sampleRate(window);
                if (sampleRate == 0) continue;
                boolean v1 = ((window >>> 19) & 3) == 3;
                int kbps = (v1 ? BITRATES_V1 : BITRATES_V2)[(window >>> 12) & 15];
                int frameLength = (v1 ? 144000 : 72000) * kbps / sampleRate + ((window >>> 9) & 1);
                durationUs += (v1 ? 1152 : 576) * 1000000L / sampleRate;
                if (frames++ == 0 && !knownLength) post(loadGeneration, C.TIME_UNSET, null);
                skip(in, frameLength - 4);
                window = 0;
            }
            if (frames == 0) throw new IOException("No MP3 frame in " + source.uri);
            post(loadGeneration, durationUs / 1000, null);
        } catch (IOException e) {
            post(loadGeneration, C.TIME_UNSET, e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** The sample rate of the MPEG audio Layer III frame header h, or 0 when h is not one. */
    private static int sampleRate(int h) {
        int version = (h >>> 19) & 3;
        int bitrateIndex = (h >>> 12) & 15;
        int rateIndex = (h >>> 10) & 3;
        if ((h & 0xFFE00000) != 0xFFE00000 || version == 1 || ((h >>> 17) & 3) != 1
                || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) return 0;
        return SAMPLE_RATES_V1[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
    }

    private static void skip(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() == -1) return;
                skipped = 1;
            }
            count -= skipped;
        }
    }

    /**
     * From the loader: an error, or READY with the duration (C.TIME_UNSET while the end is not yet
     * read). Dropped when the player has since been prepared again, stopped or released.
     */
    private void post(final int loadGeneration, final long duration, final IOException error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (loadGeneration != generation) return;
                if (error != null) {
                    setState(STATE_IDLE);
                    for (EventListener listener : listeners) listener.onPlayerError(new ExoPlaybackException(error));
                    return;
                }
                durationMs = duration;
                if (state == STATE_BUFFERING) setState(STATE_READY);
                else scheduleEnd();
            }
        });
    }
}
