/*
 * Builds the server command that fetches an app's config. It extends the base request with an
 * iTunesVersion and an appState parameter. createServerCommand feeds the provider's app id, device
 * type, version string and app state into LiveBuilder. LiveBuilder's build() lets the base builder
 * create the command and then adds its two extra parameters to the command's params map.
 */
package com.solrafen.snappii.application.live;

import com.solrafen.snappii.application.configloader.ServerConfigProvider;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.commands.GetAppConfigCommand;
import com.solrafen.snappii.utils.Utils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LiveServerConfigProvider extends ServerConfigProvider {
    /**
     * The app state passed on to the builder by createServerCommand.
     */
    private Integer appState = null;

    /**
     * appVersion is accepted but not passed to the superclass or stored.
     */
    public LiveServerConfigProvider(NewSnappiiRequestor requestor, long appDbId, long appVersion, String iTunesVersion, boolean isPreview, Integer appState) {
        super(requestor, appDbId, iTunesVersion, isPreview);
        this.appState = appState;
    }

    @Override
    protected GetAppConfigCommand createServerCommand() {
        // setDeviceType comes from the base builder but still returns LiveBuilder through the
        // self-typed generic, so the chain can go on to the setters below.
        return new LiveBuilder(getAppDbId())
                .setDeviceType(Utils.getDeviceType())
                .setITunesVersion(getiTunesVersion())
                .setAppState(appState)
                .build();
    }

    /**
     * The self type parameter lets setters inherited from GetAppConfigCommand.Builder return
     * LiveBuilder instead of the base type.
     */
    public static class LiveBuilder extends GetAppConfigCommand.Builder<LiveBuilder> {
        private String iTunesVersion;
        private Integer appState;

        public LiveBuilder(long appId) {
            super(appId);
        }

        public LiveBuilder setITunesVersion(String iTunesVersion) {
            this.iTunesVersion = iTunesVersion;
            return this;
        }

        /**
         * Private, but still reachable from the enclosing provider class, which is the only caller
         * shown.
         */
        private LiveBuilder setAppState(Integer appState) {
            this.appState = appState;
            return this;
        }

        @Override
        public GetAppConfigCommand build() {
            GetAppConfigCommand getAppConfigCommand = super.build();
            Map<String, Object> params = getAppConfigCommand.getParams();
            // A null or empty version leaves the iTunesVersion key out of the request.
            if (StringUtils.isNotEmpty(iTunesVersion)) {
                params.put("iTunesVersion", iTunesVersion);
            }
            // The key is added only when appState is set on this builder.
            if (appState != null) {
                params.put("appState", appState);
            }
            return getAppConfigCommand;
        }
    }
}
