/*
 * Wraps one shared Android MediaPlayer as a lazily created singleton that plays a URL, tracks
 * loading and prepared state, and steps through an optional play list. Callers set a listener,
 * context and play list, then call prepareAsync. The player's callbacks into this object update
 * isLoading and isPrepared, notify the listener, and on completion move to the next list entry.
 * Once a context is set, preparation and completion each send an action broadcast carrying "ready"
 * or "auto_next". Audio focus is requested once, when the instance is built, and focus changes
 * pause or resume the same player.
 */
package com.obvizo.v2.core.common.utils.media;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.common.utils.GBLog;

import java.util.ArrayList;

public class SoundManager implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener {

    /**
     * Single shared instance, created on the first call to instance().
     */
    private static SoundManager instance;

    private MediaPlayer mp;
    /**
     * True only from onPrepared until the next stop, reset, error or end of list;
     * isPrepared(String) also checks the data source.
     */
    private boolean isPrepared;
    /**
     * Set when preparation or buffering starts and cleared by onPrepared, buffering end or an
     * error; isPlaying() reports false while it is set.
     */
    private boolean isLoading;
    public String dataSource;
    private MediaPlayerListener listener;
    /**
     * Records that playback was paused by a transient focus loss, so that regaining focus resumes
     * only in that case.
     */
    private boolean isPlayed = false;
    private ArrayList<String> mPlayList;
    /**
     * Index of dataSource in mPlayList, or -1 before any match; while it is -1, next() only stops
     * playback.
     */
    private int mDataSourcePositionInPlayList = -1;
    /**
     * Stays null until setContext is called, and the broadcasts in onPrepared and onCompletion are
     * skipped while it is null.
     */
    private Context mAppContext = null;

    private static final String TAG = SoundManager.class.getSimpleName();

    public interface MediaPlayerListener {
        public void onError(String errorMessage);

        public void onReadyToPlay();

        public void onBufferingStart();

        public void onBufferingEnd();
    }

    /**
     * Private, so instances only come from instance(); this object is registered for every player
     * callback before any data source is set.
     */
    private SoundManager() {
        mp = new MediaPlayer();
        mp.setOnErrorListener(this);
        mp.setOnInfoListener(this);
        mp.setOnPreparedListener(this);
        mp.setOnBufferingUpdateListener(this);
        mp.setOnCompletionListener(this);
        initPhoneStateListener();
    }

    /**
     * Requests music-stream audio focus and reacts to focus changes. A transient loss pauses and
     * sets isPlayed, and a gain restarts only if isPlayed is set. A permanent loss pauses without
     * setting isPlayed and abandons focus, so no later gain resumes playback.
     */
    public void initPhoneStateListener() {
        final AudioManager am = (AudioManager) GBApplication.getAppContext().getSystemService(
                Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    if (mp.isPlaying()) {
                        isPlayed = true;
                        mp.pause();
                    }
                    // Pause playback
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    if (isPlayed) {
                        isPlayed = false;
                        mp.start();
                    }
                    // Resume playback
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    if (mp.isPlaying()) {
                        mp.pause();
                    }
                    // Here this is the anonymous focus listener, the same object passed to
                    // requestAudioFocus, so that request is the one released.
                    am.abandonAudioFocus(this);
                }
            }
        };

        // Request audio focus for playback
        am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Synchronized so that two threads calling at once cannot both see null and build two players.
     */
    public synchronized static SoundManager instance() {
        if (SoundManager.instance == null) {
            SoundManager.instance = new SoundManager();
            return SoundManager.instance;
        }
        return SoundManager.instance;
    }

    public void setMediaPlayerListener(MediaPlayerListener l) {
        listener = l;
    }

    public void setContext(Context appContext) {
        mAppContext = appContext;
    }

    /**
     * Start to prepare the audio or video being playing
     * 
     * @param url the url of the audio or video
     */
    public void prepareAsync(String url) {
        // Reset returns the player to idle, which setDataSource needs even if something was
        // playing or prepared.
        mp.reset();
        try {
            this.dataSource = url;
            mp.setDataSource(this.dataSource);
            mp.prepareAsync();
            // Set only after prepareAsync returns; if setDataSource or prepareAsync throws,
            // isLoading keeps its old value and the error is only logged.
            isLoading = true;
            // remember where the new data source sits in the play list
            if (mPlayList != null && mPlayList.size() != 0) {
                // The loop does not break, so with duplicate URLs the last match wins: list [a, b,
                // a] with url a gives index 2. If nothing matches, the previous index is kept.
                for (int i = 0; i < mPlayList.size(); i++) {
                    if (mPlayList.get(i) != null && mPlayList.get(i).equals(dataSource)) {
                        mDataSourcePositionInPlayList = i;
                    }
                }
            }
        } catch (Exception e) {
            GBLog.e(TAG, "Error while preparing sound at url " + url, e);
        }
    }

    public String getDataSource() {
        return this.dataSource;
    }

    public void setPlayList(ArrayList<String> list) {
        mPlayList = list;
    }

    public void pause() {
        mp.pause();
        GBLog.v(TAG, "pause");
    }

    /**
     * stop the current video or audio
     */
    public void stop() {
        isPrepared = false;
        // rtsp streams are reset rather than stopped; either way the player must be prepared again
        // before start.
        if (dataSource.contains("rtsp://")) {
            mp.reset();
        } else {
            mp.stop();
        }
        GBLog.v(TAG, "stop");
    }

    /**
     * reset the mediaplayer
     */
    public void reset() {
        isPrepared = false;
        mp.reset();
        GBLog.e(TAG, "reset");
    }

    /**
     * Advances only while a later entry exists. With 3 items and index 1, the index becomes 2 and
     * that URL is prepared. At index 2, or with index -1, playback stops and isPrepared is
     * cleared.
     */
    public void next() {
        if (mPlayList != null && mDataSourcePositionInPlayList != -1
                && mDataSourcePositionInPlayList < mPlayList.size() - 1) {
            mDataSourcePositionInPlayList = mDataSourcePositionInPlayList + 1;
            this.prepareAsync(mPlayList.get(mDataSourcePositionInPlayList));
        } else {
            isPrepared = false;
            mp.stop();
        }
    }

    public boolean isPlaying() {
        // The player can report playing while it buffers; isLoading masks that, so callers see
        // false until buffering ends.
        boolean playing = mp.isPlaying() && !isLoading;
        GBLog.v(TAG, "isPlaying? " + playing);
        return playing;
    }

    public boolean isPlaying(String pDatasource) {
        // The comparison ignores case, so URLs that differ only in letter case count as the same
        // source.
        boolean playing = isPlaying() && dataSource != null && dataSource.equalsIgnoreCase(pDatasource);
        GBLog.v(TAG, "isPlaying " + pDatasource + "? " + playing);
        return playing;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public boolean isPrepared(String pDatasource) {
        return (isPrepared && dataSource != null && dataSource.equalsIgnoreCase(pDatasource));
    }

    public void start() {
        mp.start();
    }

    public void seekTo(int position) {
        mp.seekTo(position);
    }

    public long getCurrentPosition() {
        return mp.getCurrentPosition();
    }

    public int getDataSourcePositionInPlayList() {
        return mDataSourcePositionInPlayList;
    }

    public int getDuration() {
        return mp.getDuration();
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        String info;
        // Only the two buffering cases change state and call the listener; the others only pick a
        // log label. Returning true marks the info as handled.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                info = "Bad interleaving";
                break;
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                info = "Not seekable";
                break;
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                info = "Metadata update";
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                info = "Video rendering start";
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                info = "Video track lagging";
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                isLoading = true;
                if (listener != null)
                    listener.onBufferingStart();
                info = "Buffering start";
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                isLoading = false;
                if (listener != null)
                    listener.onBufferingEnd();
                info = "Buffering end";
                break;
            default:
                info = "Unknown";
        }

        GBLog.i(TAG, "[Player info] " + info);
        return true;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Both flags are cleared, so isPlaying and isPrepared report false after any error.
        isLoading = false;
        isPrepared = false;
        String error;
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                error = "Server died";
                break;
            default:
                error = "Unknown";
                break;
        }

        String extraString;
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                extraString = "Error IO";
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                extraString = "Malformed";
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                extraString = "Timed out";
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                extraString = "Unsupported";
                break;
            default:
                extraString = "Unknown";
                break;
        }
        String errorString = "[Player error] " + error + " [Extra] " + extraString;
        // Reset puts the player back in idle so that prepareAsync can be called again. Returning
        // true tells MediaPlayer the error was handled, so onCompletion is not called for it.
        mp.reset();
        if (listener != null)
            listener.onError(errorString);
        GBLog.e(TAG, errorString);
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        GBLog.v(TAG, "Buffering update " + percent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        isLoading = false;
        isPrepared = true;
        if (listener != null)
            listener.onReadyToPlay();
        GBLog.v(TAG, "On prepared");
        // broadcast that the media is ready
        if (mAppContext != null) {
            Intent readyIntent = new Intent("com.obvizo.v2.core.common.utils.media.soundmanager.action");
            readyIntent.putExtra("action", "ready");
            PendingIntent readyPendingIntent = PendingIntent.getBroadcast(mAppContext, 2,
                    readyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            try {
                readyPendingIntent.send();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        GBLog.v(TAG, "On completion");
        // next() runs first, so when another entry exists its preparation has already started by
        // the time the auto_next broadcast goes out.
        next();
        if (mAppContext != null) {
            Intent nextIntent = new Intent("com.obvizo.v2.core.common.utils.media.soundmanager.action");
            nextIntent.putExtra("action", "auto_next");
            PendingIntent nextPendingIntent = PendingIntent.getBroadcast(mAppContext, 2,
                    nextIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            try {
                nextPendingIntent.send();
            } catch (Exception e) {
            }
        }
    }

}
