/*
 * Stand-in for the ZXing Barcode Scanner app's capture screen (com.google.zxing.client.android),
 * which no registry serves. The camera is a device and is not here: the screen returns what it is
 * handed (handContents, the codes the camera would see, in order), with the scan intent's extras,
 * and keeps it in the scan history when the intent asks to; with nothing handed, it is cancelled.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.android.history.HistoryManager;

import java.util.ArrayDeque;
import java.util.Queue;

public class CaptureActivity extends Activity {

    private static final Queue<Result> handed = new ArrayDeque<>();

    public static void handContents(String text, BarcodeFormat format) {
        handed.add(new Result(text, null, null, format, System.currentTimeMillis()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With nothing handed, the screen cancels at once; the scanner app would wait for the
        // camera.
        Result result = handed.poll();
        if (result == null) {
            setResult(RESULT_CANCELED);
        } else {
            if (getIntent().getBooleanExtra("SAVE_HISTORY", false)) {
                new HistoryManager(this).addHistoryItem(result);
            }
            setResult(RESULT_OK, new Intent(getIntent().getAction())
                    .putExtra("SCAN_RESULT", result.getText())
                    .putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString()));
        }
        finish();
    }
}
