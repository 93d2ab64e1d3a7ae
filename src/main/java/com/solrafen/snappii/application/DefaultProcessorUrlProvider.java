/*
 * Process-wide provider that reads the processor URL from string resources through the application
 * context on each call, so resource changes show up with no caching here.
 */
package com.solrafen.snappii.application;

import com.solrafen.snappii.SnappiiApplication;
import com.xfusion_media.oregon_athletics.R;

public class DefaultProcessorUrlProvider implements ProcessorUrlProvider {

    private static ProcessorUrlProvider instance;

    /**
     * The instance is created on first use and checked again under the class lock, so threads that
     * race on the first call get one instance.
     */
    public static ProcessorUrlProvider getInstance() {
        if(instance == null) {
            synchronized (DefaultProcessorUrlProvider.class) {
                if(instance == null) {
                    instance = new DefaultProcessorUrlProvider();
                }
            }
        }
        return instance;
    }

    @Override
    public String getProcessorUrl() {
        return SnappiiApplication.getContext().getString(R.string.processorUrl);
    }
}
