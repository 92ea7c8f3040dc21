/*
 * A layout row that shows a screenshot thumbnail with its overlay on top and opens the editor for
 * them when tapped. Child views are looked up in onFinishInflate, so the setters work only after
 * inflation. The container becomes tappable only once the thumbnail loader calls loadNotify, which
 * also hides the loading indicator.
 */
package com.quatadex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.quatadex.android.R;
import com.quatadex.android.ui.util.LocalAsyncImageLoader;
import com.quatadex.android.ui.util.ScreenshotImageView;
import com.quatadex.android.util.Protocol;

public class ScreenshotElementView extends LinearLayout implements View.OnClickListener,
		LocalAsyncImageLoader.LoadNotify {

	public ScreenshotElementView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScreenshotElementView(Context context) {
		super(context);
	}

	ScreenshotImageView screenshotSmall;
	ScreenshotImageView screenshotOverlay;

	private String screenshotPath;
	private String overlayPath;

	View nextScreenshotBtn;

	View screenshotContainer;

	View screenshotLoader;

	public void setScreenshotPath(String path) {
		this.screenshotPath = path;
		screenshotSmall.loadScaledBitmap(path, this);
	}

	public void setOverlayPath(String path) {
		this.overlayPath = path;
		screenshotOverlay.loadScaledBitmap(path);
	}

	/**
	 * Opens the editor in edit mode with the PROBLEM type, using the paths stored by the two
	 * setters.
	 */
	public void onClick(View v) {
		ScreenshotEditorActivity.startActivity(getContext(), screenshotPath, overlayPath, true,
				Protocol.MC.MessageType.PROBLEM);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		screenshotSmall = (ScreenshotImageView) findViewById(R.id.quatadex_screenshot_small);
		screenshotOverlay = (ScreenshotImageView) findViewById(R.id.quatadex_screenshot_overlay);
		nextScreenshotBtn = findViewById(R.id.quatadex_gallery_next);
		screenshotContainer = findViewById(R.id.quatadex_screenshot_container);
		screenshotLoader = findViewById(R.id.quatadex_screenshot_loader);
	}

	/**
	 * Overrides View's own method so that long presses go to the inner container rather than to
	 * this row itself.
	 */
	public void setOnLongClickListener(View.OnLongClickListener listener) {
		screenshotContainer.setOnLongClickListener(listener);
	}

	public void showNext(boolean show) {
		nextScreenshotBtn.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void loadNotify() {
		screenshotLoader.setVisibility(View.GONE);
		screenshotContainer.setOnClickListener(this);
	}
}
