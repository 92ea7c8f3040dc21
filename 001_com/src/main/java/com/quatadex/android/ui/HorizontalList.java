/*
 * Scrollable horizontal row built from a ScreenshotsAdapter. Each call to setAdapter throws away
 * the old row and builds a new LinearLayout holding one view per adapter position.
 */
package com.quatadex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class HorizontalList extends HorizontalScrollView {

    public HorizontalList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalList(Context context) {
        super(context);
    }

    public void setAdapter(ScreenshotsAdapter adapter) {
        // A HorizontalScrollView takes only one direct child, so the old row must be removed
        // before a new one is added.
        removeAllViews();
        init(adapter);
    }

    public void init(ScreenshotsAdapter adapter) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        for (int i = 0; i < adapter.getCount(); i++) {
            // No convertView is passed, so the adapter builds a new view for each position on
            // every refresh.
            View item = adapter.getView(i, null, null);
            item.setClickable(true);
            layout.addView(item, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // The row reuses this view's own layout params.
        addView(layout, getLayoutParams());
    }
}
