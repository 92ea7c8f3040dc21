/*
 * Shows a confirmation dialog on the generic dialog layout, with a transparent window, no title
 * bar and body text asking whether to delete a screenshot. The negative button only dismisses the
 * dialog; the positive button runs whatever listener was set through setPositiveButtonListener.
 */
package com.quatadex.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.quatadex.android.R;

public class DeleteScreenshotDialog extends Dialog implements View.OnClickListener {

    View.OnClickListener listener;
    Button positiveButton;
    Button negativeButton;

    public DeleteScreenshotDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, because Android throws when a
        // feature is requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.quatadex_dialog_generic);

        View title = findViewById(R.id.quatadex_generic_dialog_title);
        title.setVisibility(View.GONE);

        TextView body = (TextView) findViewById(R.id.quatadex_generic_dialog_body);
        body.setText(R.string.quatadex_delete_screenshot_title);

        negativeButton = (Button) findViewById(R.id.quatadex_generic_dialog_negative_btn);
        negativeButton.setText(R.string.quatadex_delete_screenshot_negative);
        negativeButton.setOnClickListener(this);

        positiveButton = (Button) findViewById(R.id.quatadex_generic_dialog_positive_btn);
        positiveButton.setText(R.string.quatadex_delete_screenshot_positive);
        // The listener is read only here, when the dialog is created, so it must be set before the
        // dialog is first shown; a later call does not reach the button.
        positiveButton.setOnClickListener(listener);

        setCancelable(true);

    }

    public void setPositiveButtonListener(View.OnClickListener onClickListener) {
        this.listener = onClickListener;
    }

    public View.OnClickListener getPositiveButtonListener() {
        return listener;
    }

    public void onClick(View view) {
        //if negative button is pressed then just dismiss dialog
        dismiss();
    }
}
