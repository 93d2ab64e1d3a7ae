/*
 * Builds its screen in code: a timer text and Record/Stop, Done and Cancel buttons. The recorder
 * field is non-null while a recording runs, and the Record button starts or stops on that test;
 * outputFile names the current temp file, both while recording and after a stop that kept
 * something. A one-second ticker on the main looper shows the elapsed time and stops the recording
 * at the duration limit. Done stops, hands the file back and sets returned so onDestroy keeps it;
 * leaving any other way deletes the file once the activity finishes.
 */
package com.solrafen.snappii.soundrecorder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrafen.snappii.utils.Utils;

import java.io.File;
import java.io.IOException;

/**
 * Records sound with the microphone into an AAC file (.m4a) and returns it: RESULT_OK with the
 * file's Uri as the result data, or RESULT_CANCELED. The caller may limit the length with
 * MediaStore.EXTRA_DURATION_LIMIT (seconds) and choose the quality with EXTRA_QUALITY (the
 * ordinal of the audio input's RecordQuality: 0 low, 1 high).
 */
public class SoundRecorder extends Activity {

    public static final String EXTRA_QUALITY = "com.solrafen.snappii.soundrecorder.SoundRecorder.EXTRA_QUALITY";

    private static final String TAG = SoundRecorder.class.getSimpleName();
    private static final int QUALITY_HIGH = 1;

    /**
     * Bound to the main looper, so the ticker touches the views and the recorder on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private MediaRecorder recorder;
    private File outputFile;
    private long startTime;
    private int durationLimitSeconds;
    private int quality;

    /**
     * Set only once the file has been handed back as the result; onDestroy then leaves it on disk
     * for the caller.
     */
    private boolean returned = false;

    private TextView timeView;
    private Button recordButton;
    private Button doneButton;

    /**
     * Elapsed seconds come from startTime rather than from counting ticks, so a late tick does not
     * make the clock drift. With a limit of 30, the first tick that sees 30 or more seconds calls
     * stopRecording instead of rescheduling itself; a limit of 0 or less means no limit.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            int seconds = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
            showTime(seconds);
            if (durationLimitSeconds > 0 && seconds >= durationLimitSeconds) {
                stopRecording();
            } else {
                handler.postDelayed(this, 1000L);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 0 when the extra is absent, which the ticker treats as unlimited.
        durationLimitSeconds = getIntent().getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0);
        // Any value other than QUALITY_HIGH (1), including the default 0, picks the low settings
        // in startRecording.
        quality = getIntent().getIntExtra(EXTRA_QUALITY, 0);
        setContentView(createLayout());
        // Cancelled stays the result unless finishWithRecording replaces it, so the back key
        // returns RESULT_CANCELED.
        setResult(RESULT_CANCELED);
    }

    private View createLayout() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int padding = Utils.getPixelsFromDp(this, 24);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(Color.BLACK);

        timeView = new TextView(this);
        timeView.setTextColor(Color.WHITE);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48);
        timeView.setGravity(Gravity.CENTER);
        // showTime writes into timeView, so it can run only after the view is created.
        showTime(0);
        layout.addView(timeView);

        recordButton = new Button(this);
        recordButton.setText(Utils.getLocalString("recordButton", "Record"));
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recorder == null) {
                    startRecording();
                } else {
                    stopRecording();
                }
            }
        });
        layout.addView(recordButton);

        doneButton = new Button(this);
        doneButton.setText(Utils.getLocalString("doneButton", "Done"));
        // Stays off until a stop keeps a file.
        doneButton.setEnabled(false);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithRecording();
            }
        });
        layout.addView(doneButton);

        Button cancelButton = new Button(this);
        cancelButton.setText(Utils.getLocalString("cancelButton", "Cancel"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes the file at once; onDestroy would do the same, since returned is still
                // false.
                discardRecording();
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        layout.addView(cancelButton);
        return layout;
    }

    private void startRecording() {
        // A new recording replaces the previous one, whose file is deleted first.
        discardRecording();
        try {
            outputFile = File.createTempFile("recording", ".m4a", getCacheDir());
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // High quality is 44.1 kHz at 128 kbit/s; otherwise 16 kHz at 32 kbit/s.
            if (quality == QUALITY_HIGH) {
                recorder.setAudioSamplingRate(44100);
                recorder.setAudioEncodingBitRate(128000);
            } else {
                recorder.setAudioSamplingRate(16000);
                recorder.setAudioEncodingBitRate(32000);
            }
            recorder.setOutputFile(outputFile.getAbsolutePath());
            // MediaRecorder needs source, format, then encoder and output set before prepare, in
            // that order; a wrong state throws a RuntimeException, which lands in the catch.
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot record", e);
            releaseRecorder();
            discardRecording();
            Toast.makeText(this, Utils.getLocalString("error", "Error"), Toast.LENGTH_SHORT).show();
            return;
        }
        // Timing starts only after start() succeeded, so setup time is not counted.
        startTime = SystemClock.elapsedRealtime();
        showTime(0);
        handler.postDelayed(ticker, 1000L);
        recordButton.setText(Utils.getLocalString("stopButton", "Stop"));
        doneButton.setEnabled(false);
    }

    private void stopRecording() {
        // Removed before the null check so no pending tick survives any stop request, even when no
        // recorder runs.
        handler.removeCallbacks(ticker);
        if (recorder == null) {
            return;
        }
        // stop() throws when called before any data was written; such a file is deleted below.
        boolean recorded = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() fails when nothing was recorded yet
            Log.w(TAG, "Nothing recorded", e);
            recorded = false;
        }
        releaseRecorder();
        if (!recorded) {
            discardRecording();
        }
        recordButton.setText(Utils.getLocalString("recordButton", "Record"));
        // Enabled only when the stopped recording kept a file.
        doneButton.setEnabled(outputFile != null);
    }

    private void finishWithRecording() {
        // Ends any running recording first so the file is complete before it is returned.
        stopRecording();
        // exists() also covers the file having been removed from the cache meanwhile.
        if (outputFile != null && outputFile.exists()) {
            Intent result = new Intent();
            result.setData(Uri.fromFile(outputFile));
            setResult(RESULT_OK, result);
            returned = true;
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private void discardRecording() {
        if (outputFile != null) {
            // The result of delete is ignored; the field is cleared anyway so the file is never
            // returned later.
            outputFile.delete();
            outputFile = null;
        }
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    private void showTime(int seconds) {
        // Minutes and seconds, e.g. 75 shows as 01:15; minutes go past 59 instead of rolling into
        // hours.
        timeView.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends the recording; what was recorded so far is kept.
        stopRecording();
    }

    /**
     * A recording that was not returned is deleted with the screen.
     */
    @Override
    protected void onDestroy() {
        // Drops any pending tick and any recorder still held.
        handler.removeCallbacks(ticker);
        releaseRecorder();
        // Only a finishing screen deletes; a destroy without finishing, as on a configuration
        // change, keeps the file.
        if (isFinishing() && !returned) {
            discardRecording();
        }
        super.onDestroy();
    }
}
