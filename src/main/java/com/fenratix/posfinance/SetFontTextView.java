/*
 * Applies an asset font through FontCache to one TextView or a list of them, so a font that loads
 * is read from the assets only once.
 */
package com.fenratix.posfinance;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.List;

public class SetFontTextView {
    public static void setMultiTextView(Context context, List<TextView> list, String font) {
        for (TextView textView : list) {
            setSingleTextView(context, textView, font);
        }
    }

    public static void setSingleTextView(Context context, TextView textView, String font) {
        Typeface typeface = FontCache.get(font, context);
        // When the font cannot be loaded, the view keeps its current typeface.
        if (typeface != null) {
            textView.setTypeface(typeface);
        }
    }
}
