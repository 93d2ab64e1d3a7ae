/*
 * Requests the app config for one app id and device type. The builder subclass sets the fields,
 * and build adds appDbId and deviceType after the base builder's cmd and format entries. For
 * example, app id 42 and device type 1 give cmd getAppConfigExt, format json, appDbId 42,
 * deviceType 1.
 */
package com.solrafen.snappii.network.commands;

import java.util.HashMap;
import java.util.Map;

public class GetAppConfigCommand implements ServerCommand {

    private Map<String, Object> params = new HashMap<>();

    protected GetAppConfigCommand() {
    }

    @Override
    public String getCommand() {
        return "getAppConfigExt";
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * T is the concrete builder type, so setDeviceType chains without casts. deviceType stays 0 if
     * it is never set.
     */
    public static abstract class Builder<T extends Builder> extends CommandBuilder<GetAppConfigCommand> {

        private int deviceType;
        private long appId;
        public Builder(long appId) {
            this.appId = appId;
        }

        public T setDeviceType(int deviceType) {
            this.deviceType = deviceType;
            return (T)this;
        }

        @Override
        public GetAppConfigCommand build() {
            GetAppConfigCommand command = super.build();
            Map<String, Object> params = command.getParams();
            params.put("appDbId", appId);
            params.put("deviceType", deviceType);
            return command;
        }

        @Override
        protected GetAppConfigCommand createNewCommand() {
            return new GetAppConfigCommand();
        }
    }
}
