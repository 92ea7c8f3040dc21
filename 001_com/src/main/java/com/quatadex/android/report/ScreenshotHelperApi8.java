/*
 * Adds TextureView handling to the screenshot helper. Before capture, each TextureView under the
 * root is replaced by a TextureViewWrapper at the same index and bounds. After capture, each
 * wrapper is swapped back and recycled. ReportImpl uses this class on API levels above 10.
 */
package com.quatadex.android.report;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.quatadex.android.ui.util.TextureViewWrapper;
import com.quatadex.android.util.SystemMy;

import java.util.List;

public class ScreenshotHelperApi8 extends ScreenshotHelper {

    public ScreenshotHelperApi8(Context context) {
        super(context);
    }

    @Override
    @SuppressLint("NewApi")
    void prepareTextureViewWrappers(View rootView) {
        @SuppressWarnings("unchecked")
		List<View> textures = SystemMy.findViewsByClass(rootView, TextureView.class);
        for (View view : textures) {
            prepareTextureViewWrapper((TextureView) view);
        }
    }

    @SuppressLint("NewApi")
    private void prepareTextureViewWrapper(TextureView view) {
        TextureViewWrapper wrapper = new TextureViewWrapper(view.getContext());
        wrapper.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        ViewGroup parent = ((ViewGroup) view.getParent());
        for (int i = 0; i < parent.getChildCount(); ++i) {
            if (parent.getChildAt(i).equals(view)) {
                // setView runs before the original is detached, and the wrapper takes the same
                // child index, so drawing order is kept.
                wrapper.setView(view);

                parent.removeView(view);
                parent.addView(wrapper, i);
                break;
            }
        }
    }

    @Override
    void removeTextureViewWrappers(View rootView) {
        @SuppressWarnings("unchecked")
		List<View> wrappers = SystemMy.findViewsByClass(rootView, TextureViewWrapper.class);
        for (View wr : wrappers) {
            removeTextureViewWrapper((TextureViewWrapper) wr);
        }
    }

    @SuppressWarnings({ "unchecked" })
	private void removeTextureViewWrapper(TextureViewWrapper wrapper) {
        ViewGroup parent = ((ViewGroup) wrapper.getParent());
        for (int i = 0; i < parent.getChildCount(); ++i) {
            if (parent.getChildAt(i).equals(wrapper)) {

                parent.removeView(wrapper);

                // The original TextureView returns to the wrapper's slot.
                parent.addView(wrapper.getView(), i);
                break;
            }
        }
        // recycle runs after the loop whether or not the wrapper was found among its parent's
        // children.
        wrapper.recycle();
    }

}
