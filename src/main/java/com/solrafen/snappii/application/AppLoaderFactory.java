/*
 * Builds the app loader for this build and, for customizable apps, handles the step where the user
 * picks a branch. When the customizableApp boolean resource is set, the request is rewrapped as a
 * branched request and given to a CustomizableAppLoader together with a listener; otherwise a
 * LiveAppLoader gets the request unchanged. The listener stores the app info and loader and posts
 * a sticky ChooseAppBranch event when a branch choice is needed. Its onBranchChosen then writes
 * the branch into the loader's request and calls notify on the stored app info object. Either way,
 * the caller receives the result of init().
 */
package com.solrafen.snappii.application;

import android.content.Context;

import com.solrafen.snappii.application.live.AppInfo;
import com.solrafen.snappii.application.live.CustomizableAppLoader;
import com.solrafen.snappii.application.live.CustomizedAppInfo;
import com.solrafen.snappii.application.live.LiveAppLoader;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.xfusion_media.oregon_athletics.R;

import de.greenrobot.event.EventBus;

public class AppLoaderFactory {

    public static AppLoader create(Context appContext
            , AppLoadRequest request
            , NewSnappiiRequestor requestor) {
        AppLoader loader;
        if (appContext.getResources().getBoolean(R.bool.customizableApp)) {
            // The new request copies only the app id, so the update flag is copied on the next
            // line; otherwise it would be lost.
            BranchedAppLoadRequest branchedRequest =
                    new BranchedAppLoadRequest(request.getAppId(), chooseBranch(request));
            branchedRequest.setUpdate(request.hasUpdate());
            loader = new CustomizableAppLoader(appContext, branchedRequest, requestor, new AppInfoListener());
        } else {
            loader = new LiveAppLoader(appContext, request, requestor);
        }
        return loader.init();
    }

    private static class AppInfoListener implements BusMessages.ChooseAppBranch.ChooseBranchListener, CustomizableAppLoader.AppInfoListener {

        private AppInfo appInfo;
        private CustomizableAppLoader appLoader;

        /**
         * Returns true only when the info is non-null, has customized info, the user is the owner
         * and a production version exists; null info gives false. The info and loader are saved
         * before the event is posted so that onBranchChosen has them when the answer comes back.
         */
        @Override
        public boolean onAppInfoLoaded(CustomizableAppLoader appLoader, AppInfo newAppInfo) {
            boolean needChooseBranch = false;
            if (newAppInfo != null) {
                CustomizedAppInfo customizedAppInfo = newAppInfo.getCustomizedAppInfo();
                needChooseBranch = customizedAppInfo != null && customizedAppInfo.isOwner()
                        && customizedAppInfo.hasProductionVersion();
                if (needChooseBranch) {
                    this.appInfo = newAppInfo;
                    this.appLoader = appLoader;

                    BusMessages.ChooseAppBranch chooseAppBranch = new BusMessages.ChooseAppBranch(this);
                    // A sticky post is kept on the bus, so a subscriber that registers after this
                    // call still receives the event.
                    EventBus.getDefault().postSticky(chooseAppBranch);
                }
            }
            return needChooseBranch;
        }

        @Override
        public void onBranchChosen(int appBranch) {
            BranchedAppLoadRequest request = appLoader.getAppLoadRequest();
            request.setBranch(appBranch);
            appLoader.setAppLoadRequest(request);
            appLoader = null;
            notifyAppInfo();
        }

        private void notifyAppInfo() {
            // notify must run while holding the monitor of appInfo, or it throws
            // IllegalMonitorStateException; the field is cleared afterwards.
            synchronized (appInfo) {
                appInfo.notify();
            }
            appInfo = null;
        }
    }

    /**
     * A branched request keeps its own branch, for example 2 stays 2; a plain AppLoadRequest gets
     * 1.
     */
    private static int chooseBranch(AppLoadRequest request) {
        // 1 is the production branch
        return request instanceof BranchedAppLoadRequest ? ((BranchedAppLoadRequest) request).getBranch()
                : 1;
    }
}
