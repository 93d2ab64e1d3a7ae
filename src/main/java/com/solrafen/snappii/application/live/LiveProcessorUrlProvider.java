package com.solrafen.snappii.application.live;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.ProcessorUrlProvider;
import com.solrafen.snappii.config.Config;

import org.apache.commons.lang3.StringUtils;

class LiveProcessorUrlProvider implements ProcessorUrlProvider {

    /**
     * This fallback is used only while no config is loaded.
     */
    private static final String DEFAULT_PROCESSOR_URL = "http://processor.vendor.example/RequestProcessor.ashx";

    @Override
    public String getProcessorUrl() {
        Config config = SnappiiApplication.getConfig();
        if (config != null) {
            String result = config.getRequestProcessorUrl();

            // Once a config exists, an empty URL throws and never falls back to the default.
            if (StringUtils.isEmpty(result)) {
                throw new IllegalStateException("Empty processor url from config");
            }
            return result;
        } else {
            return DEFAULT_PROCESSOR_URL;
        }

    }
}
