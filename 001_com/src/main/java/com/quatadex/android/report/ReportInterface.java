package com.quatadex.android.report;

/**
 * Entry points that begin a report flow starting with a screenshot.
 */
public interface ReportInterface {

	/**
	 * Display screenshot-taking interface and subsequently reporting activities, with the
	 * "bug" tag pre-selected.
	 */
	void reportBug();

	/**
	 * Display screenshot-taking interface and subsequently reporting activities, with the
	 * "feedback" tag pre-selected.
	 */
	void reportFeedback();


}
