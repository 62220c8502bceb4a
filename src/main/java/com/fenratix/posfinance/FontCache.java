/*
 * Loads typefaces from the app assets once per asset name and keeps them in a static map for the
 * life of the process.
 */
package com.fenratix.posfinance;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FontCache {
    private static final Map<String, Typeface> fontCache = new HashMap<>();

    // null when the font is not in the assets: the text keeps its default typeface
    public static synchronized Typeface get(String assetName, Context context) {
        Typeface typeface = fontCache.get(assetName);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), assetName);
            } catch (Exception e) {
                Log.d("FontCache", "get: no font " + assetName);
                return null;
            }
            fontCache.put(assetName, typeface);
        }
        return typeface;
    }
}
