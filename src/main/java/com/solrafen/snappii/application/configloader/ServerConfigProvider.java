/*
 * Fetches an app's configuration and its version number over the network through a shared
 * requestor, for subclasses that supply the exact request command. getVersion asks the server for
 * a numeric app version and wraps it in a ConfigVersion. getConfig downloads the config text once
 * and keeps it in memory for later calls, unless the download gave null. Network failures are
 * logged and turned into null results instead of exceptions.
 */
package com.solrafen.snappii.application.configloader;

import android.util.Log;

import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.commands.GetAppConfigCommand;

import java.io.IOException;

public abstract class ServerConfigProvider extends ConfigProvider {

    private static final String TAG = ServerConfigProvider.class.getSimpleName();
    private final long appDbId;
    private final String iTunesVersion;
    private final boolean isPreview;
    private String configString;
    private final NewSnappiiRequestor requestor;

    public ServerConfigProvider(final NewSnappiiRequestor requestor, final long appDbId, final String iTunesVersion, boolean isPreview) {
        this.requestor = requestor;
        this.appDbId = appDbId;
        this.iTunesVersion = iTunesVersion;
        this.isPreview = isPreview;
    }

    @Override
    public ConfigVersion getVersion() {
        // Stays null when the server gives no version or the request fails with an IOException, so
        // callers must handle a null version.
        ConfigVersion result = null;
        try {
            Long serverAppVersion = requestAppVersionFromServer();
            if (serverAppVersion != null) {
                result = ConfigVersion.fromAppVersion(serverAppVersion.longValue());
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return result;
    }

    @Override
    public String getConfig() {
        // A non-null string is reused as is; a null result from the server leaves the field null,
        // so the next call downloads again.
        if (configString == null) {
            String loadFromServerResult = loadConfigFromServer();
            try {
                configString = loadFromServerResult;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                configString = null;
            }
        }
        return configString;
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    /**
     * Protected so a subclass can change where the version comes from; the IOException it declares
     * is caught in getVersion.
     */
    protected Long requestAppVersionFromServer() throws IOException {
        return requestor.getAppVersion(appDbId);
    }

    protected String loadConfigFromServer() {
        String result = null;
        try {
            GetAppConfigCommand command = createServerCommand();
            // On an IOException null is returned, so the config is requested again next time.
            result = requestor.getAppConfigExt(command, null).validResponse;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            result = null;
        }
        return result;
    }

    protected String getiTunesVersion() {
        return iTunesVersion;
    }

    protected long getAppDbId() {
        return appDbId;
    }

    /**
     * Subclasses build the request sent by loadConfigFromServer, which calls this on every
     * download attempt.
     */
    protected abstract GetAppConfigCommand createServerCommand();
}
