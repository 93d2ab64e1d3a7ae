/*
 * Payload classes for messages posted on the event bus, most of them plain holders with public
 * fields set in the constructor. ExitFromApplication, ReloadApplication and RefreshApplication
 * carry no data, so subscribers tell them apart by type alone. ChooseAppBranch works in the other
 * direction: it carries a listener, and setBranch hands the chosen branch straight back to whoever
 * posted the event. AppUpdateResponse returns the AppUpdateRequest it answers, so the reply can be
 * matched to its request.
 */
package com.solrafen.snappii.application;

import com.solrafen.snappii.application.configloader.ConfigUpdater;
import com.solrafen.snappii.config.UserLoginInfo;

public class BusMessages {
    public static class NeedSubscription {
        public String callerControlId;

        public NeedSubscription(String callerControlId) {
            this.callerControlId = callerControlId;
        }
    }

    public static class StartPurchaseEvent {
        public String productId;
        public String purchaseItemType;
        public String callerControlId;

        public StartPurchaseEvent(String productId, String itemType, String callerControlId) {
            this.productId = productId;
            purchaseItemType = itemType;
            this.callerControlId = callerControlId;
        }
    }

    public static final class UserInfoChanged {
        public UserLoginInfo loginInfo;

        public UserInfoChanged(UserLoginInfo loginInfo) {
            this.loginInfo = loginInfo;
        }
    }

    /**
     * The receiver answers by calling setBranch, not by posting a reply event.
     */
    public static final class ChooseAppBranch {
        private ChooseBranchListener listener;

        public ChooseAppBranch(ChooseBranchListener listener) {
            this.listener = listener;
        }

        /**
         * Runs the listener on the caller's thread within this same call; a null listener would
         * throw here.
         */
        public void setBranch(int branch) {
            listener.onBranchChosen(branch);
        }

        public interface ChooseBranchListener {
            void onBranchChosen(int appBranch);
        }
    }

    /**
     * Carries no fields; only its type matters to subscribers.
     */
    public static final class ExitFromApplication {
    }

    public static final class ReloadApplication {
    }

    public static final class RefreshApplication {
    }

    /**
     * Bundles the module, the request that failed and the exception, so a handler can report the
     * error or retry with the same request.
     */
    public static final class AppLoadError {

        public SnappiiAppModule appModule;
        public AppLoadRequest appLoadRequest;
        public Exception exception;

        public AppLoadError(SnappiiAppModule appModule, AppLoadRequest appLoadRequest, Exception exception) {
            this.appModule = appModule;
            this.appLoadRequest = appLoadRequest;
            this.exception = exception;
        }
    }

    /**
     * needUpdate is the answer; updateRequest links it to the request and its ConfigUpdater.
     */
    public static final class AppUpdateResponse {

        public AppUpdateRequest updateRequest;
        public boolean needUpdate;

        public AppUpdateResponse(AppUpdateRequest updateRequest, boolean needUpdate) {
            this.updateRequest = updateRequest;
            this.needUpdate = needUpdate;
        }
    }

    /**
     * Carries the ConfigUpdater that a handler can use to check for or apply the update.
     */
    public static final class AppUpdateRequest {
        public ConfigUpdater configUpdater;

        public AppUpdateRequest(ConfigUpdater configUpdater) {
            this.configUpdater = configUpdater;
        }

    }

    /**
     * Carries the module whose load finished.
     */
    public static final class AppLoadedMessage {
        public SnappiiAppModule appModule;

        public AppLoadedMessage(SnappiiAppModule module) {
            this.appModule = module;
        }
    }
}
