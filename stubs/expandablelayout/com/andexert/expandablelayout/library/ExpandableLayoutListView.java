/*
 * Stand-in for the ExpandableLayoutListView of com.github.traex.expandablelayout,
 * which no registry here serves. It is a plain ListView that layouts can inflate:
 * the app only sets an adapter on it, and its rows are shown expanded.
 */
package com.andexert.expandablelayout.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Unlike the library's list, clicking a row here expands or collapses nothing.
 */
public class ExpandableLayoutListView extends ListView {
    public ExpandableLayoutListView(Context context) {
        super(context);
    }

    public ExpandableLayoutListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableLayoutListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
