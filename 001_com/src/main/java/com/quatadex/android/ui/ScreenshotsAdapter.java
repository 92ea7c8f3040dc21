/*
 * Backs a list with one ScreenshotElementView for each item in the Report's reportItems. It reads
 * that list on every call, so the count and the items follow any change to it. Each row gets its
 * screenshot and overlay paths and shows the next marker on all but the last row. On a long press,
 * the row asks ProblemActivity for a dialog built around that row's screenshot path.
 */
package com.quatadex.android.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quatadex.android.R;
import com.quatadex.android.messages.Report;

/**
 * ProblemActivity中用来显示每个截屏图的view的适配器，用来进行每个截屏的预览
 */
@SuppressLint("ViewHolder")
public class ScreenshotsAdapter extends BaseAdapter {
	final ProblemActivity problemActivity;
	final Report report;
	final LayoutInflater inflater;

	public ScreenshotsAdapter(ProblemActivity activity, Report report) {
		problemActivity = activity;
		this.report = report;
		inflater = LayoutInflater.from(activity);
	}
	@Override
	public int getCount() {
		return report.reportItems.size();
	}

	@Override
	public Object getItem(int position) {
		return report.reportItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so ids cannot tell items apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused: a new row is inflated on each call, which is what the
		// ViewHolder lint suppression covers.
		ScreenshotElementView view = (ScreenshotElementView) inflater.inflate(R.layout.quatadex_screenshot_element, parent);
		
		view.setScreenshotPath(((Report.ReportItem) report.reportItems.get(position)).screenshotPath);
		view.setOverlayPath(((Report.ReportItem) report.reportItems.get(position)).overlayPath);
		// With 3 items, positions 0 and 1 show the marker and position 2 hides it.
		view.showNext(position != getCount() - 1);
		final String screenshotPath = ((Report.ReportItem) report.reportItems.get(position)).screenshotPath;
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString(ProblemActivity.EXTRA_SCREENSHOT_PATH, screenshotPath);
				// A dialog of its own for each press, so Delete removes the screenshot pressed.
				problemActivity.onCreateDialog(0, bundle).show();
				return true;
			}
		});
		return view;
	}

}
