/*
 * Returns the request processor URL from the loaded config, or the default provider's URL while no
 * config is loaded.
 */
package com.solrafen.snappii.application.live;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.DefaultProcessorUrlProvider;
import com.solrafen.snappii.application.ProcessorUrlProvider;
import com.solrafen.snappii.config.Config;

import org.apache.commons.lang3.StringUtils;

class LiveProcessorUrlProvider implements ProcessorUrlProvider {

    @Override
    public String getProcessorUrl() {
        Config config = SnappiiApplication.getConfig();
        if (config != null) {
            String result = config.getRequestProcessorUrl();

            // Once a config exists, an empty URL in it is an error instead of a reason to use the
            // default.
            if (StringUtils.isEmpty(result)) {
                throw new IllegalStateException("Empty processor url from config");
            }
            return result;
        } else {
            // While no config is loaded, the build's processor setting is used.
            return DefaultProcessorUrlProvider.getInstance().getProcessorUrl();
        }

    }
}
