/*
 * Supplies the live-mode collaborators of the app module. The processor URL provider is created
 * once in the constructor, while the action bar, exit, notification and restarter objects are new
 * instances on every call. getAppId reads the app's database id from an integer resource on first
 * use, guarded by a double-checked lock, and caches it.
 */
package com.solrafen.snappii.application.live;

import android.content.Context;

import com.solrafen.snappii.application.AbstractAppModule;
import com.solrafen.snappii.application.ActionBarPresenter;
import com.solrafen.snappii.application.AppRestarter;
import com.solrafen.snappii.application.DefaultActionBarPresenter;
import com.solrafen.snappii.application.ExitAppBehaviour;
import com.solrafen.snappii.application.NotificationSupport;
import com.solrafen.snappii.application.ProcessorUrlProvider;
import com.solrafen.snappii.application.UserCredentialsProvider;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.xfusion_media.oregon_athletics.R;

public class LiveAppModule extends AbstractAppModule {

    private final Object appVersionLocker = new Object();
    private final Object appIdLocker = new Object();
    private final ProcessorUrlProvider processorUrlProvider;
    /**
     * Null until the first getAppId call fills it from resources.
     */
    private Long appId;

    public LiveAppModule(Context applicationContext, NewSnappiiRequestor requestor) {
        super(applicationContext, requestor);
        processorUrlProvider = createProcessorUrlProvider();
    }

    @Deprecated
    public String getVersionName() {
        // Fixed value, used by LiveAppLoader as the version sent with server config requests.
        return "1.0.0";
    }

    @Override
    public long getAppId() {
        if (appId == null) {
            // The second null check inside the lock keeps two threads that both saw null from
            // reading the resource twice.
            synchronized (appIdLocker) {
                if (appId == null) {
                    // The resource integer is widened to long to match the getAppId return type.
                    appId = (long) getApplicationContext().getResources().getInteger(R.integer.appDbId);
                }
            }
        }
        return appId;
    }

    @Override
    public ActionBarPresenter getActionBarPresenter() {
        return new DefaultActionBarPresenter();
    }

    @Override
    public ExitAppBehaviour getExitBehaviour() {
        return new LiveExitBehaviour();
    }

    @Override
    public ProcessorUrlProvider getProcessorUrlProvider() {
        return processorUrlProvider;
    }

    @Override
    public NotificationSupport getNotificationSupport() {
        return new LiveNotificationSupport();
    }

    @Override
    public AppRestarter getAppRestarter() {
        return new LiveAppRestarter();
    }

    @Override
    public boolean shouldReloadAfterLoginChange(UserLoginInfo newLoginInfo) {
        // A login change never triggers a reload in live mode.
        return false;
    }

    @Override
    protected UserCredentialsProvider createCredentialsProvider() {
        return new LiveAppCredentialsProvider();
    }

    private ProcessorUrlProvider createProcessorUrlProvider() {
        return new LiveProcessorUrlProvider();
    }
}
