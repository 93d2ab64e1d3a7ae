/*
 * Config source that reads the encrypted config file bundled in the app assets and decrypts it.
 * The file is picked by device type and falls back to entry 0 of Config.configFiles when the
 * expected name is not in the assets config folder. Its version comes from the appVersion string
 * resource. The decrypted text and the existence check are each computed once and then kept. The
 * context is held weakly, so this provider does not keep it alive.
 */
package com.solrafen.snappii.application.configloader;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.utils.Encryptor;
import com.solrafen.snappii.utils.Utils;
import com.xfusion_media.oregon_athletics.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.apache.commons.lang3.ArrayUtils;

public class AssetsConfigProvider extends ConfigProvider {

    private static final String TAG = AssetsConfigProvider.class.getSimpleName();

    private WeakReference<Context> contextWeakReference = null;
    private String configString = null;
    private Boolean isAvailable = null;
    private final Object availabilityFlagLocker = new Object();

    public AssetsConfigProvider(Context context) {
        contextWeakReference = new WeakReference<>(context);
    }

    @Override
    public ConfigVersion getVersion() {
        // The appVersion resource must parse as a long, or NumberFormatException is thrown.
        long appVersion = Long.parseLong(contextWeakReference.get().getResources().getString(R.string.appVersion));
        return ConfigVersion.fromAppVersion(appVersion);
    }

    @Override
    public String getConfig() {
        // The text is loaded only on the first call that finds a live context. After an
        // IOException it stays null, so a later call tries again.
        if (configString == null && contextWeakReference.get() != null) {
            AssetManager assetManager = contextWeakReference.get().getAssets();
            try {
                String configFileName = getConfigFileName(assetManager);
                configString = Encryptor.DecryptConfig(assetManager, configFileName);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return configString;
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    @Override
    public boolean isAvailable() {
        // Checked again under its own lock so the assets are probed once; a false result is also
        // kept for the life of this object.
        if (isAvailable == null) {
            synchronized (availabilityFlagLocker) {
                if (isAvailable == null) {
                    isAvailable = checkConfigExistsInAssets();
                }
            }
        }
        return isAvailable;
    }

    private boolean checkConfigExistsInAssets() {
        try {
            AssetManager assetManager = contextWeakReference.get().getAssets();
            String configFileName = getConfigFileName(assetManager);
            // The stream is opened only to prove the file exists and is closed at once; any
            // IOException, including a missing file, gives false.
            InputStream iStream = assetManager.open(configFileName);
            iStream.close();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Error while checking config in assets");
        }
        return false;
    }

    /**
     * For example, a device type whose file name is absent from the listing, or maps to no name,
     * leads to configFiles.get(0). ArrayUtils.contains returns false for a null listing, so that
     * case also falls back. The path returned always starts with "config/".
     */
    public static String getConfigFileName(AssetManager assetManager) throws IOException {
        int deviceType = Utils.getDeviceType();

        String configFileName = Config.configFiles.get(deviceType);
        String[] configs = assetManager.list("config");
        String fileToShow = Config.configFiles.get(0); // default config;
        if (ArrayUtils.contains(configs, configFileName)) { // expected config
            fileToShow = configFileName;
        }

        return "config/" + fileToShow;
    }
}
