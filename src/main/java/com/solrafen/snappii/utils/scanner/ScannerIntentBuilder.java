/*
 * Builds an Intent that opens the ZXing CaptureActivity with a chosen list of barcode formats, an
 * optional camera index and a history flag. Callers construct it with a Context, chain qrMode,
 * barMode, useFrontCamera or saveHistory, then call build(). qrMode and barMode overwrite the same
 * field, so the later call wins. The static helpers find the front-facing camera through camera2
 * on API 21 and later or the legacy Camera API below that, and return its id string or null.
 */
package com.solrafen.snappii.utils.scanner;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;

import java.util.EnumSet;

import org.apache.commons.lang3.StringUtils;

public class ScannerIntentBuilder {

    private static final String TAG = ScannerIntentBuilder.class.getSimpleName();

    /**
     * The one-dimensional formats that barMode selects.
     */
    private static final EnumSet<BarcodeFormat> SUPPORTED_BAR_CODES = EnumSet.of(
            BarcodeFormat.CODABAR, BarcodeFormat.CODE_39, BarcodeFormat.CODE_128, BarcodeFormat.EAN_8,
            BarcodeFormat.EAN_13, BarcodeFormat.ITF, BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_EAN_EXTENSION);
    private static final EnumSet<BarcodeFormat> QR_FORMATS = EnumSet.of(BarcodeFormat.QR_CODE);
    /**
     * Copied so the static block can add QR_CODE without changing SUPPORTED_BAR_CODES; the default
     * format list therefore covers both the bar codes and QR.
     */
    private static final EnumSet<BarcodeFormat> ALL_FORMATS = EnumSet.copyOf(SUPPORTED_BAR_CODES);

    static {
        ALL_FORMATS.addAll(QR_FORMATS);
    }

    /**
     * -1 means build() sends no camera extra; useFrontCamera sets 1, which getCameraId treats as a
     * request to look up the front camera.
     */
    private int cameraId = -1;
    private Context context;
    private String scanMode = "";
    private boolean saveHistory = false;
    /**
     * Points at one of the shared static sets rather than a copy, and stays at all formats until
     * qrMode or barMode replaces it.
     */
    private EnumSet<BarcodeFormat> formats = ALL_FORMATS;

    public ScannerIntentBuilder(Context context) {
        this.context = context;
    }

    /**
     * Walks the camera2 id list and returns the first id whose LENS_FACING is front; returns null
     * when none matches or when a CameraAccessException is caught and logged.
     */
    @TargetApi(21)
    private static String findFrontFacingCameraLollopop(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

        String cameraId = null;
        try {
            String[] cameraIdList = manager.getCameraIdList();
            for (String curCameraId : cameraIdList) {
                CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(curCameraId);
                int orientation = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                if (orientation == CameraCharacteristics.LENS_FACING_FRONT) {
                    cameraId = curCameraId;
                    break;
                }
            }
        } catch (CameraAccessException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return cameraId;
    }

    /**
     * Returns the index of the first front-facing camera as a string, for example "1" when the
     * back camera is 0 and the front is 1; returns null when no camera faces front.
     */
    @TargetApi(14)
    private static String findFrontFacingCameraJB(Context context) {
        int numberOfCameras = Camera.getNumberOfCameras();

        String cameraId = null;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = String.valueOf(i);
                break;
            }
        }

        return cameraId;
    }

    public ScannerIntentBuilder qrMode() {
        formats = QR_FORMATS;
        return this;
    }

    public ScannerIntentBuilder barMode() {
        formats = SUPPORTED_BAR_CODES;
        return this;
    }

    public ScannerIntentBuilder useFrontCamera() {
        cameraId = 1;
        return this;
    }

    public ScannerIntentBuilder saveHistory() {
        this.saveHistory = true;
        return this;
    }

    public Intent build() {
        final Intent intent = new Intent(context, CaptureActivity.class);
        // Joining the EnumSet writes format names in enum declaration order, comma-separated;
        // after qrMode this is just "QR_CODE".
        intent.putExtra("SCAN_FORMATS", StringUtils.join(formats, ","));
        // The extra is added only after useFrontCamera, so a default build lets the scanner choose
        // its own camera.
        if (cameraId != -1) {
            intent.putExtra("SCAN_CAMERA_ID", getCameraId());
        }
        intent.setAction("com.google.zxing.client.android.SCAN");
        intent.putExtra("SAVE_HISTORY", saveHistory);
        return intent;
    }

    /**
     * Always uses the legacy lookup, so the value sent is a numeric legacy index even on API 21
     * and later, where the camera2 id string could not be parsed this way.
     */
    private int getCameraId() {
        // Gives the legacy index of the front camera when one is found, otherwise 0.
        String frontId = cameraId == 1 ? findFrontFacingCameraJB(context) : null;
        return frontId != null ? Integer.parseInt(frontId) : 0;
    }

    /**
     * Chooses the camera API by the runtime SDK level; the legacy path handles older devices.
     */
    @TargetApi(21)
    public static String findFrontFacingCamera(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return findFrontFacingCameraLollopop(context);
        }
        return findFrontFacingCameraJB(context);
    }

    /**
     * True when either lookup finds any front-facing camera.
     */
    public static boolean hasFrontCamera(Context context) {
        String id = findFrontFacingCamera(context);
        return id != null;
    }
}
