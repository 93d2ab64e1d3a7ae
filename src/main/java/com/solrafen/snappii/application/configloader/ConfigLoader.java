/*
 * Chooses among config sources: the one with the newest version, the first remote one, or all
 * local ones. It also reports whether any source can serve a config now. Loading only asks the
 * chosen source for its text. The static methods work on any list, and the instance methods use
 * the list given at construction.
 */
package com.solrafen.snappii.application.configloader;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ConfigLoader {

    private List<ConfigProvider> availableSources;

    public ConfigLoader(List<ConfigProvider> availableSources) {
        this.availableSources = availableSources;
    }

    public String load(ConfigProvider source) {
        return source.getConfig();
    }

    public ConfigProvider getNewestSource() {
        return getNewestSource(availableSources);
    }

    /**
     * Collections.max throws NoSuchElementException on an empty list. Two null versions compare
     * equal. The left side wins only if it is strictly newer, and a null right side counts as
     * older. Any other case gives -1, even for equal versions, so with versions 5 and 5 each side
     * loses and the winner depends on the order max visits them. A null version never wins against
     * a non-null one.
     */
    public static ConfigProvider getNewestSource(List<ConfigProvider> availableSources) {
        return Collections.max(availableSources, new Comparator<ConfigProvider>() {
            @Override
            public int compare(ConfigProvider lhs, ConfigProvider rhs) {
                ConfigVersion lhsVersion = lhs.getVersion();
                ConfigVersion rhsVersion = rhs.getVersion();
                if(lhsVersion == null && rhsVersion == null) {
                    return 0;
                }
                if(lhsVersion != null && lhsVersion.isNewer(rhsVersion)) {
                    return 1;
                }
                return -1;
            }
        });
    }

    public ConfigProvider getRemoteProvider() {
        // Collections2.filter returns a live view; the first match in list order is returned, or
        // null when none is remote.
        Collection<ConfigProvider> remoteProvidersList = Collections2.filter(availableSources, new Predicate<ConfigProvider>() {

            @Override
            public boolean apply(ConfigProvider configProvider) {
                return configProvider.isRemote();
            }
        });
        return remoteProvidersList.isEmpty() ? null : remoteProvidersList.iterator().next();
    }

    public List<ConfigProvider> getLocalProviders() {
        return getLocalProviders(availableSources);
    }

    /**
     * Copies the filtered view into a new ArrayList, so later changes to the source list do not
     * show through.
     */
    public static List<ConfigProvider> getLocalProviders(List<ConfigProvider> availableProviders) {
        Collection<ConfigProvider> localFilteredProviders = Collections2.filter(availableProviders, new Predicate<ConfigProvider>() {
            @Override
            public boolean apply(ConfigProvider configProvider) {
                return !configProvider.isRemote();
            }
        });
        return Lists.newArrayList(localFilteredProviders);
    }

    /**
     * Stops at the first available provider; an empty list gives false.
     */
    public static boolean checkConfigAvailability(List<ConfigProvider> configProviders) {
        boolean configAvailable = false;
        for(ConfigProvider provider : configProviders) {
            configAvailable = provider.isAvailable();
            if(configAvailable) {
                break;
            }
        }
        return configAvailable;
    }
}
