/*
 * Server config source that requests one branch of an app's config for a given user. It overrides
 * only command creation. A builder sets the app id, user id and device type, picks production for
 * branch 1 and development for any other value, and then adds the branch parameters to the
 * command's parameter map.
 */
package com.solrafen.snappii.application.configloader;

import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.commands.GetAppConfigCommand;
import com.solrafen.snappii.utils.Utils;

import java.util.Map;

public class BranchedServerConfigProvider extends ServerConfigProvider {

    private int appBranch;
    private UserLoginInfo userLoginInfo;

    /**
     * userLoginInfo must be non-null by the time createServerCommand runs, because getID is called
     * on it there.
     */
    public BranchedServerConfigProvider(NewSnappiiRequestor requestor, long appDbId, String iTunesVersion, UserLoginInfo userLoginInfo, int appBranch) {
        super(requestor, appDbId, iTunesVersion, true);
        this.userLoginInfo = userLoginInfo;
        this.appBranch = appBranch;
    }

    @Override
    protected GetAppConfigCommand createServerCommand() {
        BranchedConfigCommandBuilder commandBuilder = new BranchedConfigCommandBuilder(getAppDbId())
                .setUserId(userLoginInfo.getID())
                .setDeviceType(Utils.getDeviceType());
        // 1 is the production branch
        if (appBranch == 1) {
            commandBuilder.production();
        } else {
            commandBuilder.development();
        }
        return commandBuilder.build();
    }

    /**
     * Starts as development with userId -1, so a builder that is not told otherwise builds a
     * development request.
     */
    private static class BranchedConfigCommandBuilder extends GetAppConfigCommand.Builder<BranchedConfigCommandBuilder> {

        private boolean isProductionVersion = false;
        private long userId = -1;

        public BranchedConfigCommandBuilder(long appDbId) {
            super(appDbId);
        }

        public BranchedConfigCommandBuilder production() {
            isProductionVersion = true;
            return this;
        }

        public BranchedConfigCommandBuilder development() {
            this.isProductionVersion = false;
            return this;
        }

        public BranchedConfigCommandBuilder setUserId(long userId) {
            this.userId = userId;
            return this;
        }

        @Override
        public GetAppConfigCommand build() {
            // Production needs a real user id; development goes through with -1, which is still
            // sent as userId.
            if (isProductionVersion && userId == -1) {
                throw new IllegalStateException("User Id must be specified and > -1");
            }
            GetAppConfigCommand command = super.build();
            // Adds codeVersion, exactly one branch flag (production or forSnappii) and userId to
            // the map returned by getParams.
            Map<String, Object> params = command.getParams();
            params.put("codeVersion", NewSnappiiRequestor.CODE_VERSION);
            if (isProductionVersion) {
                params.put("production", true);
            } else {
                params.put("forSnappii", true);
            }
            params.put("userId", userId);
            return command;
        }
    }
}
