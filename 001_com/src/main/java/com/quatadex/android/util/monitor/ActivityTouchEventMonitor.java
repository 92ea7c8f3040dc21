/*
 * Finds the widget a tap landed on. The press position is stored on ACTION_DOWN, and on ACTION_UP
 * the activity's decor view is searched depth-first for a leaf view that contains both the press
 * point and the release point. One shared instance holds the press coordinates between the two
 * events.
 */
package com.quatadex.android.util.monitor;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class ActivityTouchEventMonitor {

	private static ActivityTouchEventMonitor mInstance;

	public static ActivityTouchEventMonitor getInstance() {
		if (null == mInstance) {
			mInstance = new ActivityTouchEventMonitor();
		}
		return mInstance;
	}

	private ActivityTouchEventMonitor() {
	}

	private float mXCoordinate;
	private float mYCoordinate;

	public View getTouchView(Activity activity, MotionEvent motionevent) {
		if (motionevent.getAction() == MotionEvent.ACTION_DOWN) {
                    mXCoordinate = motionevent.getRawX();
                    mYCoordinate = motionevent.getRawY();
		} else if (motionevent.getAction() == MotionEvent.ACTION_UP) {
			return getWidgetView(activity.getWindow().getDecorView(),
					motionevent.getRawX(), motionevent.getRawY());
		}
		return null;
	}

	private View getWidgetView(View contentView, float inX, float inY) {
		View selectedView = null;
		if (coordinateInView(contentView, inX, inY)) {

			// A view that contains the release point but not the press point ends the search in
			// that branch. For example, a 50x40 button at screen (80,180) is picked for a press at
			// (100,200) and a release at (105,210), because both points lie within 80..130 and
			// 180..220, edges included.
			if (!coordinateInView(contentView, mXCoordinate, mYCoordinate)) {
				return null;
			}
			if (contentView instanceof ViewGroup) {
				// Children are tried in index order and the first leaf hit is returned; a
				// ViewGroup with no matching child yields null rather than itself.
				for (int i = 0; i < ((ViewGroup) contentView).getChildCount(); i++) {
					selectedView = getWidgetView(
							((ViewGroup) contentView).getChildAt(i), inX, inY);
					if (null != selectedView) {
						return selectedView;
					}
				}
			} else {
				selectedView = contentView;
			}
		}
		return selectedView;
	}

	private boolean coordinateInView(View contentView, float inX, float inY) {
		int[] screenLocation = new int[2];
		// Raw touch points are screen coordinates, so the view's place on the screen is compared.
		contentView.getLocationOnScreen(screenLocation);
		if (inX >= screenLocation[0]
				&& inX <= screenLocation[0] + contentView.getWidth()
				&& inY >= screenLocation[1]
				&& inY <= screenLocation[1] + contentView.getHeight()) {
			return true;
		}
		return false;
	}

}
