/*
 * Adds recording to the audio playback field, so a user can record a voice clip, play it back and
 * delete it. The record button first asks for storage permission and then for microphone
 * permission; only when both are granted does a MediaRecorder write AMR-NB audio in a 3GP
 * container to the file behind outputUri. Stopping the recording finalizes the file and passes its
 * URI to setValue, which makes the parent prepare it for playback. The recorder, the recording
 * flag and outputUri are shared by the record, stop and delete paths. A blink animation and a 500
 * ms elapsed-time timer run only between start and stop, and the delete button is enabled only
 * while a file exists and nothing is playing.
 */
package com.alradex.android.block.data.dataitem.audio;

import android.Manifest;
import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.app.PermissionRequester;
import com.alradex.android.block.data.dataitem.EditableDataItemField;
import com.alradex.android.block.ui.EditTextBlock;
import com.alradex.android.constants.PermissionConstants;
import com.alradex.android.util.DateTimeUtils;
import com.alradex.android.util.ToastUtils;
import com.alradex.android.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.time.DurationFormatUtils;

/**
 * 录音数据项字段
 *
 */
public class AudioDataItemEditField extends AudioDataItemField implements MediaRecorder.OnInfoListener,
        EditableDataItemField, AudioDataItemField.OnPlayStateChangedListener {


    /**
     * Enabled only when a recording file exists and playback is not running, so the file is never
     * deleted while it is being played.
     */
    private ImageButton recordButton;
    private ImageButton deleteButton;
    private TextView recordTimeText;
    /**
     * File the recorder writes to. It is replaced with a fresh location after a successful delete,
     * so the next recording goes to a new file.
     */
    private Uri outputUri;
    /**
     * Non-null only between a successful prepare() and stopRecording or onDestroy. stopRecording
     * uses the null check to tell whether a recording is running.
     */
    private MediaRecorder recorder;
    /**
     * Set true only after both permissions are granted, and cleared again when prepare() fails or
     * recording stops.
     */
    private boolean recording;
    private boolean anchored;
    private Animator blinkAnimator;
    private Timer recordTimer;
    /**
     * Wall-clock start of the current recording, used to compute the elapsed time shown in
     * recordTimeText.
     */
    private long recordStartTime;

    /**
     * Used both as the timer tick for the elapsed-time text and as the length of one half of the
     * button's black-to-red blink.
     */
    private static final long RECORD_TIME_INTERVAL_MS = 500L;

    public AudioDataItemEditField(Context context) {
        super(context);
    }

    /**
     * Runs from the superclass constructor, so super.initialize has already inflated the layout
     * from this class's getLayout before the record, delete and time views are looked up. The
     * field registers itself as its own play-state listener so that playback can control the
     * delete button.
     */
    @Override
    protected void initialize(Context context) {
        super.initialize(context);
        deleteButton = findViewById(R.id.delete);
        deleteButton.setOnClickListener(this);
        recordButton = findViewById(R.id.record);
        recordButton.setOnClickListener(this);
        recordTimeText = findViewById(R.id.recordtime);
        outputUri = createOutputUri(context);
        setOnPlayStateChangedListener(this);
        setDeleteButtonEnabled(false);
    }

    @Override
    public int getLayout() {
        return R.layout.audio_record_input_field_layout;
    }

    @Override
    public void setAnchor(boolean anchor) {
        anchored = anchor;
    }

    @Override
    public boolean isAnchor() {
        return anchored;
    }

    @Nullable
    @Override
    public EditTextBlock getEditable() {
        return null;
    }

    @Override
    public void setError(@Nullable CharSequence charSequence) {

    }

    /**
     * Handles the record and delete buttons here and passes every other view, such as play and
     * stop, to the playback handling in the parent.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.record) {
            toggleRecording();
        } else if (view.getId() == R.id.delete) {
            confirmDelete();
        } else {
            super.onClick(view);
        }
    }

    /**
     * Shows the dialog only while the activity is not finishing. Nothing is removed unless the
     * user presses OK.
     */
    private void confirmDelete() {
        AlradexBaseActivity context = (AlradexBaseActivity) getContext();
        if (!context.isFinishing()) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.confirm_delete_data_item)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteRecording();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /**
     * The field is reset only when the file really existed and its deletion succeeded; if deletion
     * fails, the value, the time text and the delete button stay as they were. setValue(null)
     * releases the player and disables the playback controls.
     */
    private void deleteRecording() {
        File file = new File(outputUri.getPath());
        if (file.exists() && file.canWrite() && file.delete()) {
            outputUri = createOutputUri(getContext());
            recordTimeText.setText(null);
            setValue(null);
            stopPlaying();
            setDeleteButtonEnabled(false);
        }
    }

    /**
     * Only checks that the file at outputUri exists; its content is not inspected.
     */
    private boolean hasRecording() {
        File file = new File(outputUri.getPath());
        return file.exists();
    }

    /**
     * The gray tint is the only visual sign that the button is disabled.
     */
    private void setDeleteButtonEnabled(boolean b) {
        deleteButton.setEnabled(b);
        deleteButton.setColorFilter(b ? Color.BLACK : Color.GRAY);
    }

    /**
     * Finalizes a recording that is still running, so leaving the screen keeps what was captured
     * as the field's value.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopRecording();
    }

    /**
     * Releases a recorder that is still held; the parent releases the media player.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Starting does not set the recording flag itself. Only the permission chain does, after both
     * grants, so a denied permission leaves the field idle.
     */
    private void toggleRecording() {
        if (!recording) {
            // storage permission first, then microphone permission
            PermissionRequester.request((AlradexBaseActivity) getContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    PermissionConstants.RequestCode.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE,
                    new RecordPermissionCallback());
        } else {
            stopRecording();
            recording = false;
        }
    }

    /**
     * MediaRecorder needs this call order: source, then format, then output file and encoder, then
     * prepare() and start(). When prepare() fails, the recorder is released and the flag cleared,
     * so a later press can try again.
     */
    private void startRecording() {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setOutputFile(outputUri.getPath());
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOnInfoListener(this);

        try {
            recorder.prepare();
        } catch (IOException e) {
            AlradexLog.e(e, "prepare() failed");
            recorder.release();
            recorder = null;
            recording = false;
            return;
        }
        // After the recorder starts, the previous value is cleared and its player released,
        // because the recorder is overwriting the same file.
        recorder.start();
        startBlinking();
        startRecordTimer();
        setValue(null);
        stopPlaying();
        setDeleteButtonEnabled(false);
    }

    /**
     * Does nothing when no recorder is held, so onPause, info callbacks and the button can all
     * call it safely.
     */
    private void stopRecording() {
        if (recorder == null) {
            return;
        }
        recording = false;
        boolean stopped = true;
        // MediaRecorder.stop() throws a RuntimeException when no valid audio was captured, for
        // example when it is stopped right after start. The partial file is then deleted and the
        // value becomes null instead of the URI.
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            AlradexLog.e(e, "stop() failed");
            stopped = false;
            new File(outputUri.getPath()).delete();
        }
        recorder.release();
        recorder = null;
        stopBlinking();
        stopRecordTimer();
        // Sets the value to the URI string of the file; the parent keeps it only if it passes
        // URLUtil.isValidUrl.
        setValue(stopped ? outputUri.toString() : null);
        setDeleteButtonEnabled(hasRecording());
    }

    /**
     * Animates the button's colorFilter property between black and red with an ARGB interpolation.
     * Each half takes 500 ms, and the animation reverses and repeats until it is cancelled.
     */
    private void startBlinking() {
        stopBlinking();
        ObjectAnimator animator = ObjectAnimator.ofObject(recordButton, "colorFilter",
                new ArgbEvaluator(), Color.BLACK, Color.RED);
        animator.setDuration(RECORD_TIME_INTERVAL_MS);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.start();
        blinkAnimator = animator;
    }

    /**
     * The Timer runs on its own thread, so each tick posts RecordTimeUpdater to the UI thread. The
     * first tick fires at once and later ticks every 500 ms; no ticks are posted when the context
     * is not an Activity or the Activity is finishing.
     */
    private void startRecordTimer() {
        stopRecordTimer();
        recordStartTime = System.currentTimeMillis();
        recordTimer = new Timer("recordTimeUpdater");
        recordTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getContext() instanceof Activity) {
                    Activity activity = (Activity) getContext();
                    if (!activity.isFinishing()) {
                        activity.runOnUiThread(new RecordTimeUpdater());
                    }
                }
            }
        }, 0, RECORD_TIME_INTERVAL_MS);
    }

    private final class RecordTimeUpdater implements Runnable {

        @Override
        public void run() {
            // For example, 75,300 ms elapsed is shown as "1:15".
            long elapsedTime = System.currentTimeMillis() - recordStartTime;
            recordTimeText.setText(DurationFormatUtils.formatDuration(elapsedTime, "m:ss"));
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the field is set to null and the next
     * recording creates a new Timer.
     */
    private void stopRecordTimer() {
        if (recordTimer != null) {
            recordTimer.purge();
            recordTimer.cancel();
            recordTimer = null;
        }
    }

    /**
     * The black filter is set even when no animator exists, so the button never stays red.
     */
    private void stopBlinking() {
        recordButton.setColorFilter(Color.BLACK);
        if (blinkAnimator != null) {
            blinkAnimator.cancel();
            blinkAnimator = null;
        }
    }

    /**
     * Disables delete while playback runs and enables it again on pause, stop or completion, but
     * only if a recording file exists.
     */
    @Override
    public void onPlayStateChanged(PlayState state) {
        switch (state) {
            case PLAY: {
                setDeleteButtonEnabled(false);
                break;
            }
            case PAUSE:
            case STOP:
            case DONE: {
                setDeleteButtonEnabled(hasRecording());
                break;
            }
        }
    }

    @Override
    public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
        handleRecorderError(what);
    }

    /**
     * Each handled code stops and finalizes the recording, then shows a toast. Any other code is
     * ignored.
     */
    private void handleRecorderError(int what) {
        switch (what) {
            case MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN: {
                stopRecording();
                ToastUtils.showToast(getContext(), R.string.record_voice_unknown_error);
                break;
            }
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED: {
                stopRecording();
                ToastUtils.showToast(getContext(), R.string.record_voice_max_duration_reached);
                break;
            }
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED: {
                stopRecording();
                ToastUtils.showToast(getContext(), R.string.record_voice_max_filesize_reached);
                break;
            }
        }
    }

    /**
     * Prefers the location from Utils.getOutputMediaFile. When that returns null, it falls back to
     * a timestamped .3gp file in the root of external storage.
     */
    private static Uri createOutputUri(@NonNull Context context) {
        File file = Utils.getOutputMediaFile(context, Utils.MEDIA_TYPE_AUDIO);
        if (file != null) {
            return Uri.fromFile(file);
        }
        // fall back to a timestamped file on external storage
        String path = String.format("%s/%s.3gp",
                Environment.getExternalStorageDirectory().getAbsolutePath(),
                DateTimeUtils.getSimpleTimestamp());
        return Uri.parse(path);
    }

    /**
     * First link of the permission chain: only a granted storage permission leads on to the
     * microphone request.
     */
    private final class RecordPermissionCallback implements AlradexBaseActivity.PermissionCallback {
        @Override
        public void onCheckPermission(AlradexBaseActivity context,
                                      String permission,
                                      int request,
                                      boolean granted) {
            if (granted) {
                PermissionRequester.request((AlradexBaseActivity) getContext(),
                        Manifest.permission.RECORD_AUDIO,
                        PermissionConstants.RequestCode.PERMISSION_REQUEST_RECORD_AUDIO,
                        new AudioPermissionCallback());
            }
        }
    }

    /**
     * Second link: sets the recording flag before startRecording, which clears it again if
     * prepare() fails.
     */
    private final class AudioPermissionCallback implements AlradexBaseActivity.PermissionCallback {

        @Override
        public void onCheckPermission(AlradexBaseActivity context, String permission, int request, boolean granted) {
            if (granted) {
                recording = true;
                startRecording();
            }
        }
    }
}
