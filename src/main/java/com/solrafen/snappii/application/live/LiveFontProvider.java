/*
 * Resolves requested fonts from the app's bundled assets first, putting each one found into the
 * memory cache. The names not found are gathered and passed in one call to the network font
 * provider, which is given the same memory and disk caches by LiveAppLoader. An asset font name is
 * mapped to a file by replacing spaces with underscores and adding ".ttf" under the fonts
 * directory.
 */
package com.solrafen.snappii.application.live;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.google.common.collect.Lists;
import com.solrafen.snappii.application.AbstractFontProvider;
import com.solrafen.snappii.application.FontsDiskCache;
import com.solrafen.snappii.application.FontsMemoryCache;
import com.solrafen.snappii.application.FontsProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

class LiveFontProvider extends AbstractFontProvider {

    private static final String TAG = LiveFontProvider.class.getSimpleName();
    private static String FONTS_ASSETS_DIRECTORY = "fonts";
    private Context applicationContext;
    private FontsProvider networksFontProvider;


    public LiveFontProvider(Context applicationContext, FontsMemoryCache memoryCache, FontsDiskCache diskCache, FontsProvider networkFontProvider) {
        super(memoryCache, diskCache);
        this.applicationContext = applicationContext;
        this.networksFontProvider = networkFontProvider;
    }

    @Override
    protected void loadFonts(Collection<String> fonts, FontsMemoryCache memoryCache, FontsDiskCache diskCache) {
        AssetManager assets = applicationContext.getAssets();
        // Using a set means a name requested twice is sent to the network provider only once.
        Set<String> notExistingLocalFonts = new HashSet<String>();
        for (String fontName : fonts) {
            Typeface typeface = loadFontFromAsset(fontName, assets);
            if (typeface != null) {
                memoryCache.put(fontName, typeface);
            } else {
                notExistingLocalFonts.add(fontName);
            }
        }
        // The network provider is optional. When it is null, fonts missing from assets are simply
        // not loaded.
        if (!notExistingLocalFonts.isEmpty() && networksFontProvider != null) {
            networksFontProvider.load(notExistingLocalFonts);
        }

    }

    private Typeface loadFontFromAsset(String fontName, AssetManager assets) {
        // Existence is checked first, so a missing file yields null rather than an exception from
        // Typeface.createFromAsset.
        return assetsHasFont(assets, fontName) ? Typeface.createFromAsset(assets, getFontAssetsPath(fontName)) : null;
    }

    private String canonicalizeFontName(String fontName) {
        // For example, "Open Sans" becomes "Open_Sans", which getFontAssetsPath turns into
        // fonts/Open_Sans.ttf.
        return fontName.replace(" ", "_");
    }

    private boolean assetsHasFont(AssetManager assets, String fontName) {
        boolean result = false;
        try {
            // The fonts directory is listed again for every font checked. An IOException leaves
            // the result false, so the font falls through to the network provider.
            ArrayList<String> fontsInAsset = Lists.newArrayList(assets.list(FONTS_ASSETS_DIRECTORY));
            // Match the same file name that getFontAssetsPath opens
            result = fontsInAsset.contains(canonicalizeFontName(fontName) + ".ttf");
        } catch (IOException e) {
        }
        return result;
    }

    private String getFontAssetsPath(String fontName) {
        return FONTS_ASSETS_DIRECTORY + File.separator + canonicalizeFontName(fontName) + ".ttf";
    }
}
