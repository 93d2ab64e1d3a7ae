/*
 * Turns a barcode scan result into an image file off the main thread. The format and text from the
 * scan-result intent are copied into an encode intent, read back, encoded with ZXing's
 * MultiFormatWriter into a black-and-white bitmap, and saved as a PNG under the Codes storage
 * folder. The given SCodeValue is filled with the file path, text and format. It is passed to the
 * handler's onSuccess after the progress dialog closes.
 */
package com.solrafen.snappii.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.android.encode.EncodeActivity;
import com.google.zxing.common.BitMatrix;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SCodeValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

public class EncodeCodeAsync extends AsyncTask<String, Void, SCodeValue> {
    private static final String TAG = EncodeCodeAsync.class.getSimpleName();
    private SCodeValue value;
    private Intent data;
    private Context context;
    private ProgressDialog dialog;
    private AsyncHandler<SCodeValue> handler;
    private int width;
    private int height;

    public EncodeCodeAsync(Context context, SCodeValue sCodeValue, Intent data, AsyncHandler<SCodeValue> handler){
        this.context = context;
        this.data = data;
        this.value = sCodeValue;
        this.handler = handler;
        // The default size is a square computed from the display; the second constructor overrides
        // it after this line runs.
        this.width = this.height = getDefaultSize(context);
    }

    public EncodeCodeAsync(Context context, SCodeValue sCodeValue, Intent data, int width, int height, AsyncHandler<SCodeValue> handler){
        this(context, sCodeValue, data, handler);
        this.width = width;
        this.height = height;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            // A failure to show the dialog is only logged; dialog stays null, and onPostExecute
            // then skips dismissing it.
            dialog = ProgressDialog.show(context, "", Utils.getLocalString("loadingLabel"), true);
        } catch (Exception ex) {
            Log.w(TAG, ex.getMessage());
        }
    }

    @Override
    protected SCodeValue doInBackground(String... params) {
        Intent intent = new Intent(context, EncodeActivity.class);
        intent.setAction("com.google.zxing.client.android.ENCODE");
        // Copies the SCAN_RESULT_FORMAT and SCAN_RESULT extras. The format must be a BarcodeFormat
        // constant name, because valueOf parses it later.
        intent.putExtra("ENCODE_FORMAT", data.getStringExtra("SCAN_RESULT_FORMAT"));
        intent.putExtra("ENCODE_DATA", data.getStringExtra("SCAN_RESULT"));

        // QR codes are additionally tagged with the text encode type.
        if (BarcodeFormat.QR_CODE.toString().equals(data.getStringExtra("SCAN_RESULT_FORMAT"))) {
            intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
        }

        return getEncodeBitmap(intent, context, value);
    }

    @Override
    protected void onPostExecute(SCodeValue value) {
        super.onPostExecute(value);
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                Log.w(TAG, ex.toString());
            }
        }
        // The handler receives null when there was no text to encode or the writer rejected the
        // format.
        handler.onSuccess(value);
    }

    private SCodeValue getEncodeBitmap(Intent intent, Context context, SCodeValue codeValue) {
        FileOutputStream fileOutputStream = null;
        try {
            String contents = intent.getStringExtra("ENCODE_DATA");
            String format = intent.getStringExtra("ENCODE_FORMAT");
            // BarcodeFormat.valueOf throws on a null or unknown format name. Like any exception
            // here, it ends in the catch, and the passed codeValue is returned without its fields
            // set.
            CodeBitmapEncoder encoder = new CodeBitmapEncoder(BarcodeFormat.valueOf(format),
                    contents, width, height);
            Bitmap bitmap = encoder.encodeAsBitmap();
            if (bitmap != null) {
                File file = SnappiiApplication.getInstance().getFileManager()
                        .fileToStorage("Codes", Long.toString(System.currentTimeMillis()), "png");
                fileOutputStream = new FileOutputStream(file);
                // PNG is lossless, so the quality value 90 has no effect. The bitmap is recycled
                // right after, so it must not be used again.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
                bitmap.recycle();
                codeValue.setPath(file.getPath());
                codeValue.setTextValue(contents);
                codeValue.setEmpty(false);
                codeValue.setFormat(format);
                return codeValue;
            } else {
                // Nothing could be encoded
                return null;
            }
        } catch (Exception ex) {
        } finally {
            // Closing the stream in finally releases the file handle on both the success path and
            // the exception path.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
        return codeValue;
    }

    private int getDefaultSize(Context context){
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        int smallerDimension = width < height ? width : height;
        // Multiplying before dividing keeps integer precision: a 720 by 1280 display gives 720 * 7
        // / 8 = 630 pixels per side.
        smallerDimension = smallerDimension * 7 / 8;
        return smallerDimension;
    }

    private class CodeBitmapEncoder {

        private final BarcodeFormat format;
        private final String data;
        private final int width;
        private final int height;

        public CodeBitmapEncoder(BarcodeFormat format, String data, int width, int height) {
            this.format = format;
            this.data = data;
            this.width = width;
            this.height = height;
        }

        public Bitmap encodeAsBitmap() throws WriterException {
            String contents = data;
            if (contents == null) {
                return null;
            }
            Map<EncodeHintType,Object> hints = null;
            String encoding = "UTF-8";
            if (encoding != null) {
                hints = new EnumMap<EncodeHintType,Object>(EncodeHintType.class);
                hints.put(EncodeHintType.CHARACTER_SET, encoding);
            }
            MultiFormatWriter writer = new MultiFormatWriter();
            BitMatrix result;
            try {
                // Only IllegalArgumentException is mapped to null; a WriterException propagates
                // out of encodeAsBitmap.
                result = writer.encode(contents, format, width, height, hints);
            } catch (IllegalArgumentException iae) {
                // Unsupported format
                return null;
            }
            // The pixel array is sized from the returned matrix rather than the requested size, so
            // it matches whatever dimensions the writer produced.
            int width = result.getWidth();
            int height = result.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    // Filled row by row: a set module becomes opaque black and an unset one opaque
                    // white; at 630 by 630 the array holds 396,900 ints.
                    pixels[offset + x] = result.get(x, y) ? 0xff000000 : 0xffFFFFFF;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        }
    }

}
