/*
 * Single shared draft of a user report. It holds text fields, a rating, screenshot items, and
 * callbacks waiting for a screenshot. The getIssueMessage methods turn the draft into an
 * IssueMessage, and clear resets everything for the next report.
 */
package com.quatadex.android.messages;

import com.quatadex.android.instrumentations.ScreenshotDoneCallback;
import com.quatadex.android.util.Protocol;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class responsible for attaching various messages and attachments to report.
 * 
 */
public class Report {
	public String title = "";
	public String description = "";
	public String contact = "";
	public int rating;
	/**
	 * Holds ReportItem objects; the message builders cast each element back to ReportItem.
	 */
	public List reportItems = new ArrayList();

	/**
	 * ScreenshotDoneCallback objects waiting for the next screenshot path; being a HashSet, it
	 * keeps one entry when the same callback registers twice.
	 */
	Set callbacks = new HashSet();

	public static class ReportItem {
		public String screenshotPath = "";
		public String overlayPath = "";

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || (getClass() != o.getClass())) {
				return false;
			}

			ReportItem that = (ReportItem) o;
			// Items are equal when their screenshot paths match and overlayPath is ignored, so
			// remove drops the first item with that screenshot whatever its overlay.
			return screenshotPath.equals(that.screenshotPath);
		}

		@Override
		public int hashCode() {
			return screenshotPath.hashCode();
		}
	}

	private static Report mInstance;

	public static Report getInstance() {
		if (mInstance == null) {
			mInstance = new Report();
		}
		return mInstance;
	}

	private Report() {
	}

	public void add(ReportItem reportItem) {
		reportItems.add(reportItem);
	}

	public boolean remove(ReportItem reportItem) {
		return reportItems.remove(reportItem);
	}

	public void clear() {
		title = "";
		description = "";
		contact = "";
		rating = 0;
		reportItems.clear();
		callbacks.clear();
	}

	public void register(ScreenshotDoneCallback callback) {
		callbacks.add(callback);
	}

	public void unregister(ScreenshotDoneCallback callback) {
		callbacks.remove(callback);
	}

	public void broadcast(String filepath) {
		for (Object o : callbacks) {
			ScreenshotDoneCallback callback = (ScreenshotDoneCallback) o;
			callback.refresh(filepath);
		}
		// Callbacks are one-shot: after a broadcast each must register again to receive the next
		// path.
		callbacks.clear();
	}

	public IssueMessage getIssueMessageForProblem(Protocol.MC.MessageType problemType) {
		IssueMessage message = new IssueMessage(problemType);
		message.setTitle(title);
		message.setMessage(description);
		message.setContact(contact);
		for (Object item : reportItems) {
			ReportItem reportItem = (ReportItem) item;
			// A null overlay gives an attachment with no modified file.
			File modify = ((reportItem.overlayPath == null) ? null
					: new File(reportItem.overlayPath));
			message.addAttachment(new File(reportItem.screenshotPath), modify);
		}
		return message;
	}

	public IssueMessage getIssueMessageForFeedback(boolean withScreenshot) {
		IssueMessage message = new IssueMessage(Protocol.MC.MessageType.FEEDBACK);
		message.setMessage(description);
		message.setRating(rating);
		if (withScreenshot) {
			// Only the first item's screenshot is attached; with an empty list, get(0) throws
			// IndexOutOfBoundsException.
			message.addAttachment(
					new File(((ReportItem) reportItems.get(0)).screenshotPath),
					null);
		}
		return message;
	}
}
