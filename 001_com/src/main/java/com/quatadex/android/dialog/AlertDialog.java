/*
 * Builds a generic dialog whose title, body and two buttons all start hidden and appear only once
 * a setter gives them text. Each setter stores its string resource id, and the listener for
 * buttons, in a field and applies it at once. show() re-applies every stored id after the parent's
 * show, so values set before showing still take effect. A resource id of 0 counts as unset.
 */
package com.quatadex.android.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quatadex.android.R;

public class AlertDialog extends QuataDexDialog {

    public TextView title;
    public TextView body;
    public Button positiveBtn;
    public Button negativeBtn;

    private int titleResId;
    private int bodyResId;
    private int positiveBtnResId;
    private View.OnClickListener positiveBtnOnClickListener;
    private int negativeBtnResId;
    private View.OnClickListener negativeBtnOnClickListener;

    public AlertDialog(Context context) {
        super(context, R.layout.quatadex_dialog_generic);
    }

    @Override
    public void show() {
        super.show();
        // Only ids above zero are re-applied. For example, with just a title and a positive button
        // set, the body and negative button keep the GONE state given in attachViews.
        if (titleResId > 0) {
            setTitleText(titleResId);
        }
        if (bodyResId > 0) {
            setBodyText(bodyResId);
        }
        if (positiveBtnResId > 0) {
            setPositiveButton(positiveBtnResId, positiveBtnOnClickListener);
        }
        if (negativeBtnResId > 0) {
            setNegativeButton(negativeBtnResId, negativeBtnOnClickListener);
        }
    }

    @Override
    void attachViews() {
        super.attachViews();
        // Every view starts GONE, so a part that no setter touches never appears.
        title = (TextView) findViewById(R.id.quatadex_generic_dialog_title);
        title.setVisibility(View.GONE);
        body = (TextView) findViewById(R.id.quatadex_generic_dialog_body);
        body.setVisibility(View.GONE);
        positiveBtn = (Button) findViewById(R.id.quatadex_generic_dialog_positive_btn);
        positiveBtn.setVisibility(View.GONE);
        negativeBtn = (Button) findViewById(R.id.quatadex_generic_dialog_negative_btn);
        negativeBtn.setVisibility(View.GONE);
    }

    public void setTitleText(int titleResId) {
        this.titleResId = titleResId;
        title.setText(titleResId);
        title.setVisibility(View.VISIBLE);
    }

    public void setBodyText(int bodyResId) {
        this.bodyResId = bodyResId;
        body.setText(bodyResId);
        body.setVisibility(View.VISIBLE);
    }

    public void setPositiveButton(int positiveBtnResId, View.OnClickListener listener) {
        this.positiveBtnResId = positiveBtnResId;
        this.positiveBtnOnClickListener = listener;
        // A null listener throws IllegalArgumentException, so a visible button always has a click
        // handler.
        if (listener == null) {
            throw new IllegalArgumentException("Button onClickListener can't be null");
        }
        positiveBtn.setText(positiveBtnResId);
        positiveBtn.setVisibility(View.VISIBLE);
        positiveBtn.setOnClickListener(listener);
    }

    public void setNegativeButton(int negativeBtnResId, View.OnClickListener listener) {
        this.negativeBtnResId = negativeBtnResId;
        this.negativeBtnOnClickListener = listener;
        // Same rule as the positive button: a null listener throws.
        if (listener == null) {
            throw new IllegalArgumentException("Button onClickListener can't be null");
        }
        negativeBtn.setText(negativeBtnResId);
        negativeBtn.setVisibility(View.VISIBLE);
        negativeBtn.setOnClickListener(listener);
    }
}
