/*
 * Displays an audio value and plays it back, with a title, play/pause and stop buttons, a seek bar
 * and an elapsed/total time text. setValue accepts only a valid URL string and prepares a
 * MediaPlayer asynchronously; onPrepared enables the controls and sizes the seek bar to the
 * duration in milliseconds. setPlayState is a small state machine over PlayState that moves into
 * startPlaying, pausePlaying, stopPlaying or onPlaybackComplete, and each of these updates the
 * icon, the progress timer and the registered listener. Stop works by releasing the player and
 * preparing it again from mediaUrl, so the next play starts from the beginning.
 */
package com.alradex.android.block.data.dataitem.audio;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.block.data.DataItemFieldInfo;
import com.alradex.android.block.data.dataitem.DataItemField;
import com.alradex.android.block.data.dataitem.DataItemFieldDeploymentTarget;
import com.alradex.android.block.data.dataitem.DataItemFieldHelper;
import com.alradex.android.block.data.dataitem.DataItemLoader;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.time.DurationFormatUtils;

/**
 * 录音查看字段
 *
 */
public class AudioDataItemField extends FrameLayout implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        DataItemField<DataItemFieldInfo>, DataItemFieldDeploymentTarget {

    private TextView titleView;
    /**
     * Field metadata given in setItemFieldInfo; it supplies the view id and the title.
     */
    protected DataItemFieldInfo mFieldInfo;
    private ImageButton playButton;
    private TextView playTimeView;
    /**
     * Duration reported by the last prepared player. It stays unchanged after release, so
     * stopPlaying can still show it as the total.
     */
    private int durationMs;
    /**
     * Null unless the last setValue received a valid URL string.
     */
    private String mediaUrl;
    /**
     * Formats the time text as "elapsed / total".
     */
    private static final String TIME_PATTERN = "%s / %s";
    /**
     * Assigned as soon as prepareAsync is issued, before preparation has finished, and set to null
     * on release.
     */
    protected MediaPlayer mPlayer;

    /**
     * Starts as STOP. releasePlayer and onPrepared set it back to STOP without notifying the
     * listener.
     */
    private PlayState playState = PlayState.STOP;
    private SeekBar seekBar;
    private ImageButton stopButton;
    /**
     * Holds a single listener; setting a new one replaces the previous one.
     */
    private OnPlayStateChangedListener playStateListener;
    private Timer elapsedTimer;
    /**
     * Interval in milliseconds between updates of the time text and seek bar while playing.
     */
    private static final long PROGRESS_INTERVAL_MS = 100;

    /**
     * Every constructor ends here, so initialize, which subclasses may override, runs during
     * construction.
     */
    public AudioDataItemField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    public AudioDataItemField(Context context) {
        this(context, null);
    }

    public AudioDataItemField(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates whatever getLayout returns, so a subclass layout must still contain the title,
     * play, stop, seek_bar and playtime views. The controls start out showing 0:00 / 0:00.
     */
    protected void initialize(Context context) {
        LayoutInflater.from(context).inflate(getLayout(), this, true);
        titleView = findViewById(R.id.title);
        playButton = findViewById(R.id.play);
        playButton.setOnClickListener(this);
        stopButton = findViewById(R.id.stop);
        stopButton.setOnClickListener(this);
        seekBar = (AppCompatSeekBar) findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(this);
        playTimeView = findViewById(R.id.playtime);
        updateTimeDisplay(0, 0);
    }

    @Override
    public int getLayout() {
        return R.layout.audio_record_field_layout;
    }

    /**
     * Applies the ordinary-field padding, adds the field to the layout and returns the id that
     * setItemFieldInfo assigned.
     */
    @Override
    public int deploy(int mode, @NonNull ViewGroup layout, int anchorResId) {
        DataItemFieldHelper.setPaddingForOrdinaryField(getContext(), this, mode, anchorResId);
        layout.addView(this);
        return getId();
    }

    /**
     * The title shows the alias, or the field name when the alias is empty. Visibility depends on
     * displayAlias.
     */
    @Override
    public void setItemFieldInfo(@NonNull DataItemFieldInfo field, @Nullable Object value) {
        mFieldInfo = field;
        setId(mFieldInfo.getId());
        setTitleEnabled(mFieldInfo.displayAlias());
        titleView.setText(TextUtils.isEmpty(mFieldInfo.getAlias()) ? mFieldInfo.getName() : mFieldInfo.getAlias());
        setValue(value);
    }

    @Nullable
    @Override
    public DataItemFieldInfo getDataItemFieldInfo() {
        return mFieldInfo;
    }

    @Nullable
    @Override
    public Object getValue() {
        return mediaUrl;
    }

    /**
     * Any value that is not a String holding a valid URL is treated as no value. Without a value,
     * the player is released, the display reset and the controls disabled. With a value,
     * preparePlayer disables the controls until onPrepared enables them.
     */
    @Override
    public void setValue(Object value) {
        if (value != null && value instanceof String) {
            if (URLUtil.isValidUrl((String) value)) {
                mediaUrl = (String) value;
            } else {
                mediaUrl = null;
            }
        } else {
            mediaUrl = null;
        }
        if (AlradexLog.DEBUG) AlradexLog.d("audio url: %s", mediaUrl);

        if (mediaUrl != null) {
            preparePlayer(mediaUrl);
        } else {
            releasePlayer();
            updateTimeDisplay(0, 0);
            setAudioControllerEnabled(false);
        }
    }

    @NonNull
    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setTitleEnabled(boolean b) {
        titleView.setVisibility(b ? VISIBLE : GONE);
    }

    @Override
    public void registerOnLoadCompleteListener(DataItemLoader.OnLoadCompleteListener listener) {

    }

    /**
     * Play toggles between PLAY and PAUSE. From STOP or DONE it requests PLAY.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.play) {
            setPlayState(playState == PlayState.PLAY ? PlayState.PAUSE : PlayState.PLAY);
        } else if (view.getId() == R.id.stop) {
            setPlayState(PlayState.STOP);
        }
    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onResume() {

    }

    /**
     * pausePlaying acts only while playing, so pausing an idle field does nothing.
     */
    @Override
    public void onPause() {
        pausePlaying();
    }

    @Override
    public void onDestroy() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Switches on the current state. From PLAY it can go to PAUSE, STOP or DONE; from PAUSE or
     * DONE it can go to PLAY or STOP; from STOP only to PLAY. Every other request is ignored, for
     * example DONE while stopped, or PLAY while already playing.
     */
    public void setPlayState(PlayState state) {
        switch (playState) {
            case PLAY: {
                if (state == PlayState.PAUSE) {
                    pausePlaying();
                } else if (state == PlayState.STOP) {
                    stopPlaying();
                } else if (state == PlayState.DONE) {
                    onPlaybackComplete();
                }
                break;
            }
            case DONE:
            case PAUSE: {
                if (state == PlayState.PLAY) {
                    startPlaying();
                } else if (state == PlayState.STOP) {
                    stopPlaying();
                }
                break;
            }
            case STOP: {
                if (state == PlayState.PLAY) {
                    startPlaying();
                }
                break;
            }
        }
    }

    public PlayState getPlayState() {
        return playState;
    }

    /**
     * Shows the pause icon only while playing and the play icon in every other state.
     */
    private void updatePlayButtonIcon(PlayState state) {
        switch (state) {
            case PLAY: {
                playButton.setImageResource(R.drawable.ic_pause_black);
                break;
            }
            case PAUSE:
            case STOP:
            case DONE: {
                playButton.setImageResource(R.drawable.ic_play_arrow_black);
                break;
            }
        }
    }

    /**
     * Any previous player is released first, so at most one player exists. If setDataSource
     * throws, the new player is not kept and the controls stay disabled.
     */
    private void preparePlayer(@NonNull String url) {
        releasePlayer();
        setAudioControllerEnabled(false);
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(url);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnErrorListener(this);
            player.setOnCompletionListener(this);
            player.setOnBufferingUpdateListener(this);
            player.prepareAsync();
            mPlayer = player;
        } catch (IllegalStateException e) {
            AlradexLog.e(e, "invalid state");
        } catch (IOException e) {
            AlradexLog.e(e, "prepare() failed");
        }
    }

    /**
     * The timer is stopped before the player is released, so no further progress ticks are
     * scheduled. The state is reset to STOP silently, without calling the listener.
     */
    private void releasePlayer() {
        stopElapsedTimer();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        playState = PlayState.STOP;
        updatePlayButtonIcon(PlayState.STOP);
    }

    private void setAudioControllerEnabled(boolean b) {
        int color = b ? Color.BLACK : Color.GRAY;
        playButton.setEnabled(b);
        playButton.setColorFilter(color);
        stopButton.setEnabled(b);
        stopButton.setColorFilter(color);
        seekBar.setEnabled(b);
    }

    /**
     * Negative inputs are clamped to zero. For example, 65,000 ms of 180,000 ms shows "1:05 /
     * 3:00" and moves the seek bar to 65,000, because its maximum is the duration in milliseconds.
     */
    private void updateTimeDisplay(int elapsedMs, int durationMs) {

        int ems = Math.max(0, elapsedMs);
        int dms = Math.max(0, durationMs);
        String p = DurationFormatUtils.formatDuration(ems, "m:ss");
        String d = DurationFormatUtils.formatDuration(dms, "m:ss");
        playTimeView.setText(String.format(TIME_PATTERN, p, d));
        seekBar.setProgress(ems);
    }

    /**
     * Ticks at once and then every 100 ms on the Timer's thread, and hands each update to the UI
     * thread. No updates are posted when the context is not an Activity or the Activity is
     * finishing.
     */
    private void startElapsedTimer() {
        stopElapsedTimer();
        elapsedTimer = new Timer("elapsedTimeUpdater");
        elapsedTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getContext() instanceof Activity) {
                    Activity activity = (Activity) getContext();
                    if (!activity.isFinishing()) {
                        activity.runOnUiThread(new ElapsedTimeUpdater());
                    }
                }
            }
        }, 0, PROGRESS_INTERVAL_MS);
    }

    private final class ElapsedTimeUpdater implements Runnable {

        @Override
        public void run() {
            // The player can be released between posting and running, hence the null check.
            if (mPlayer != null) {
                updateTimeDisplay(mPlayer.getCurrentPosition(), durationMs);
            }
        }
    }

    private void stopElapsedTimer() {
        if (elapsedTimer != null) {
            elapsedTimer.purge();
            elapsedTimer.cancel();
            elapsedTimer = null;
        }
    }

    /**
     * If already playing, it seeks back to 0 to restart. Otherwise start() resumes from the paused
     * position; after completion, MediaPlayer starts again from the beginning.
     */
    public void startPlaying() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.seekTo(0);
            } else {
                mPlayer.start();
            }
            playState = PlayState.PLAY;
            updatePlayButtonIcon(PlayState.PLAY);
            startElapsedTimer();

            if (playStateListener != null) {
                playStateListener.onPlayStateChanged(PlayState.PLAY);
            }
        }
    }

    public void pausePlaying() {
        if (mPlayer != null && playState == PlayState.PLAY) {
            mPlayer.pause();
            playState = PlayState.PAUSE;
            updatePlayButtonIcon(PlayState.PAUSE);
            stopElapsedTimer();
            if (playStateListener != null) {
                playStateListener.onPlayStateChanged(PlayState.PAUSE);
            }
        }
    }

    /**
     * Resets position by releasing the player and preparing it again from mediaUrl, so the
     * controls stay disabled until onPrepared. The text meanwhile shows 0 of the last known
     * duration.
     */
    public void stopPlaying() {
        if (mPlayer != null) {
            releasePlayer();
            updateTimeDisplay(0, durationMs);

            if (mediaUrl != null) {
                preparePlayer(mediaUrl);
            }
            if (playStateListener != null) {
                playStateListener.onPlayStateChanged(PlayState.STOP);
            }
        }
    }

    /**
     * Keeps the player at its end position instead of releasing it. That is what separates DONE
     * from STOP.
     */
    private void onPlaybackComplete() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            }
            playState = PlayState.DONE;
            updatePlayButtonIcon(PlayState.DONE);
            stopElapsedTimer();
            if (playStateListener != null) {
                playStateListener.onPlayStateChanged(PlayState.DONE);
            }
        }
    }

    /**
     * Only drags by the user seek. Progress set by updateTimeDisplay arrives with fromUser false,
     * so timer updates never seek.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && mPlayer != null) {
            mPlayer.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Every successful preparation, including the one after a stop, ends in the STOP state with
     * the controls enabled.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mPlayer = mediaPlayer;
        playState = PlayState.STOP;
        durationMs = mediaPlayer.getDuration();
        setAudioControllerEnabled(true);
        updateTimeDisplay(0, durationMs);
        seekBar.setMax(durationMs);
    }

    /**
     * Converts the buffered percentage into seek-bar units. For example, a max of 180,000 ms at 40
     * percent gives 72,000.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        seekBar.setSecondaryProgress(seekBar.getMax() * percent / 100);
    }

    /**
     * Returning false lets MediaPlayer go on to call onCompletion after an error.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (AlradexLog.DEBUG) AlradexLog.d("mp: %s, what: %s, extra: %s", mediaPlayer, what, extra);
        return false;
    }

    /**
     * Goes through setPlayState, so DONE is reached only from PLAY; in any other state a
     * completion is ignored.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        setPlayState(PlayState.DONE);
    }

    public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener) {
        playStateListener = listener;
    }

    /**
     * STOP means the player was released or freshly prepared at position 0. DONE means it reached
     * the end and is kept as it is.
     */
    enum PlayState {PLAY, PAUSE, STOP, DONE}

    public interface OnPlayStateChangedListener {

        void onPlayStateChanged(PlayState state);
    }
}
