/*
 * Shows an inflated layout as a full-screen view added straight to the application's
 * WindowManager, with a background overlay behind the content. The constructor builds the views,
 * show adds the window and registers with the lifecycle monitor, and dismiss removes the window
 * and unregisters. Subclasses override saveState and restoreState, and lastBundle carries their
 * Bundle across a size change (rotate) and across wentToBackground and wentToForeground, which
 * detach and re-attach the view. Because rotate rebuilds the children, subclasses look up their
 * views again after super.show().
 */
package com.quatadex.android.dialog;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.quatadex.android.R;
import com.quatadex.android.util.monitor.ActivityLifecycleMonitor;
import com.quatadex.android.util.monitor.ActivityLifecycleMonitorInterface;
import com.quatadex.android.util.monitor.WindowManagerWrapper;

@SuppressLint("ViewConstructor")
public class QuataDexDialog extends FrameLayout implements ActivityLifecycleMonitorInterface.CallbackListener {
	public final Application application;
	protected WindowManager windowManager;
	public int resId;
	ActivityLifecycleMonitor mActivityLifecycleMonitor;
	public PopupWindow.OnDismissListener onDismissListener;
	public boolean dismissOnClickOutside = true;
	public boolean dismissOnBack = true;
	Handler handler;
	Bundle lastBundle = new Bundle();

	public QuataDexDialog(Context context, int resId) {
		super(context);
		this.resId = resId;
		handler = new Handler();
		// Inflation and the window service use the application context, while getContext() still
		// returns the context passed in.
		application = (Application) context.getApplicationContext();
		windowManager = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
		attachViews();
		mActivityLifecycleMonitor = new ActivityLifecycleMonitor(context, new WindowManagerWrapper(context));
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
		this.onDismissListener = onDismissListener;
	}

	public boolean getDismissOnClickOutside() {
		return dismissOnClickOutside;
	}

	public void setDismissOnClickOutside(boolean dismissOnClickOutside) {
		this.dismissOnClickOutside = dismissOnClickOutside;
	}

	public void setDismissOnBack(boolean dismissOnBack) {
		this.dismissOnBack = dismissOnBack;
	}

	void attachViews() {
		// Clearing first lets rotate call this again without stacking a second overlay and content
		// view.
		removeAllViews();
		FrameLayout overlay = new FrameLayout(application);
		overlay.setBackgroundResource(R.drawable.quatadex_background);
		// The layout is inflated with a null parent, so its root's own layout params are dropped
		// in favour of layoutParams below.
		View view = LayoutInflater.from(application).inflate(resId, null);
		// The overlay is added first, so it lies beneath the content and only gets taps that land
		// outside it.
		addView(overlay);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
		// Dimensions are cast to int, so fractional pixels are truncated.
		int horizontalMargin = (int) application.getResources().getDimension(R.dimen.quatadex_dialog_horizontal_margin);
		int verticalMargin = (int) application.getResources().getDimension(R.dimen.quatadex_dialog_vertical_margin);
		layoutParams.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
		addView(view, layoutParams);
		overlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is called only on an outside tap while dismissOnClickOutside is
				// set; Back and a direct dismiss() never call it.
				if (dismissOnClickOutside) {
					if (onDismissListener != null) {
						onDismissListener.onDismiss();
					}
					dismiss();
				}
			}
		});
		// to avoid clicking on main dialog window, though do nothing here...
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A zero old size means the first layout, so nothing happens. Only a change in both width
		// and height rebuilds the dialog, for example 1080x1920 to 1920x1080.
		if (oldh == 0 || oldw == 0) {
		} else {
			if (w != oldw && h != oldh) {
				rotate();
			}
		}
	}

	void rotate() {
		// The rebuild is posted with a 10 ms delay so it runs after the current layout pass. Order
		// matters: state is read from the old views, attachViews replaces them, show re-adds the
		// window, and then restoreState writes into the new views.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				lastBundle = saveState();
				dismiss();
				attachViews();
				show();
				restoreState(lastBundle);
			}
		}, 10);
	}

	/**
	 * The base version returns an empty Bundle; subclasses start from super.saveState() and add
	 * their own keys.
	 */
	protected Bundle saveState() {
		return new Bundle();
	}

	protected void restoreState(Bundle state) {
	}

	public void show() {
		// The view is attached only when at least one activity is running. Registration happens
		// either way, so a later foreground callback can attach it.
		if (new WindowManagerWrapper(getContext()).getRunningActivities() >= 1) {
			attach();
		}
		mActivityLifecycleMonitor.register(this);
	}

	void attach() {
		WindowManager.LayoutParams p = new WindowManager.LayoutParams(0);
		// MATCH_PARENT on both axes and a transparent format let the overlay drawable cover the
		// whole screen.
		p.height = WindowManager.LayoutParams.MATCH_PARENT;
		p.width = WindowManager.LayoutParams.MATCH_PARENT;
		p.gravity = Gravity.CENTER;
		p.format = PixelFormat.TRANSPARENT;
		try {
			// The IllegalStateException thrown when the view is already added is swallowed, so a
			// repeated attach leaves the existing window as it is.
			windowManager.addView(this, p);
		} catch (IllegalStateException ignored) {
		}
	}

	public void dismiss() {
		detach();
		mActivityLifecycleMonitor.unregister(this);
	}

	void detach() {
		try {
			// removeViewImmediate throws IllegalArgumentException for a view that is not attached;
			// ignoring it lets detach and dismiss run more than once without error.
			windowManager.removeViewImmediate(this);
		} catch (IllegalArgumentException ignored) {
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-up half of Back is consumed; key-down still goes to super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			onBackPressed();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	public void onBackPressed() {
		if (dismissOnBack) {
			dismiss();
		}
	}

	public void wentToForeground() {
		// Attach and restore are posted to the handler, so they run on the thread that built the
		// dialog. restoreState receives the Bundle saved by the last wentToBackground or rotate.
		handler.post(new Runnable() {
			public void run() {
				attach();
				restoreState(lastBundle);
			}
		});
	}

	public void wentToBackground() {
		handler.post(new Runnable() {
			public void run() {
				lastBundle = saveState();
				detach();
			}
		});
	}
}
