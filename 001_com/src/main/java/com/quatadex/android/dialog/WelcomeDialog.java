/*
 * Shows a splash message with clickable links, plus a confirm button that dismisses it. setMessage
 * shows a message only when its text is non-empty and its hash differs from the one saved in
 * shared preferences, and then stores the new hash and text. ReportDialog reads that stored text
 * to offer the message again. showMessage skips the check and shows any text. Link spans are
 * swapped for ones that open a browser in a new task.
 */
package com.quatadex.android.dialog;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.quatadex.android.R;
import com.quatadex.android.protocol.model.SplashMessage;
import com.quatadex.android.ui.WelcomeScreenView;

public class WelcomeDialog extends QuataDexDialog implements View.OnClickListener {
	private static final String QuataDex_SPLASH = "QuataDexSplash";
	private static final String QuataDex_SPLASH_HASH = "QuataDexSplashHash";
	private static final String QuataDex_SPLASH_MESSAGE = "QuataDexSplashMessage";
	private static final String WELCOME_TEXT = "welcome_text";
	final SharedPreferences sharedPreferences;
	TextView splashTextView;
	private String message;

	public WelcomeDialog(Context context) {
		super(context, R.layout.quatadex_welcome_screen);
		sharedPreferences = context.getSharedPreferences(QuataDex_SPLASH, Context.MODE_PRIVATE);
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}

	@Override
	public void show() {
		super.show();
		((WelcomeScreenView) findViewById(R.id.quatadex_welcome_screen_container)).getConfirmButton().setOnClickListener(this);
		splashTextView = (TextView) findViewById(R.id.quatadex_welcome_screen_content);
		splashTextView.setText(new SpannableStringBuilder(message));
		fixTextView(splashTextView);
	}

	@SuppressLint("NewApi")
	public void setMessage(SplashMessage splashMessage) {
		String previousMessage = sharedPreferences.getString(QuataDex_SPLASH_HASH, null);
		// A null stored hash never equals the new one, so the first non-empty message is shown; a
		// message with a hash already seen is skipped.
		if (!splashMessage.hash.equals(previousMessage) && !TextUtils.isEmpty(splashMessage.message)) {
			showMessage(splashMessage.message);
			// Hash and text are written in two separate edits, each applied asynchronously.
			sharedPreferences.edit().putString(QuataDex_SPLASH_HASH, splashMessage.hash).apply();
			sharedPreferences.edit().putString(QuataDex_SPLASH_MESSAGE, splashMessage.message).apply();
		}
	}

	public void showMessage(String message) {
		this.message = message;
		show();
	}

	protected Bundle saveState() {
		final Bundle state = super.saveState();
		// The text is saved through toString, so its spans do not travel in the Bundle.
		state.putString(WELCOME_TEXT, splashTextView.getText().toString());
		return state;
	}

	@Override
	protected void restoreState(Bundle state) {
		splashTextView.setText(state.getString(WELCOME_TEXT));
		fixTextView(splashTextView);
		super.restoreState(state);
	}

	// Replaces the text's URL spans with spans that open the link in a new task.
	static boolean fixTextView(TextView view) {
		// Only a SpannableString is changed in place; any other text is left alone and false is
		// returned.
		if (view.getText() instanceof SpannableString) {
			SpannableString text = (SpannableString) view.getText();
			for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
				int spanStart = text.getSpanStart(span);
				int spanEnd = text.getSpanEnd(span);
				text.removeSpan(span);
				// The replacement span covers the same start and end as the removed one, with
				// flags 0.
				text.setSpan(new BrowserURLSpan(span.getURL()), spanStart, spanEnd, 0);
			}
			return true;
		}
		return false;
	}

	// Opens the link in a browser, tagged with this app's package name.
	static class BrowserURLSpan extends URLSpan {
		public BrowserURLSpan(String url) {
			super(url);
		}

		@Override
		public void onClick(View widget) {
			try {
				Uri uri = Uri.parse(getURL());
				Context context = widget.getContext();
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// NEW_TASK is required because the widget's context need not be an Activity; these
				// views are inflated from the application context.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("com.android.browser.application_id", context.getPackageName());
				context.startActivity(intent);
			} catch (ActivityNotFoundException ignored) {
			}
		}
	}

}
