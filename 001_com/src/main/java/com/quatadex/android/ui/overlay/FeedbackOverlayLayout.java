/*
 * Turns the annotation editor into a feedback editor. It has pen, text and eraser buttons, and a
 * popup window where the user types a title, a description and a contact. getTitle, getDescription
 * and getContact read those fields. init replaces the superclass version and runs from the
 * superclass constructor, before this class's constructor body runs. The text button opens the
 * popup and dims the activity. Dismissing the popup undoes the dim and reselects the pen.
 */
package com.quatadex.android.ui.overlay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.quatadex.android.R;

public class FeedbackOverlayLayout extends OverlayLayout {

    /**
     * Raw pixels. The popup width loses this margin on each side, and the popup sits this far
     * below the header.
     */
    private static final int MARGIN_SIZE = 48;
    private Activity activity;

    public ImageButton penIBtn;
    public ImageButton textIBtn;
    public ImageButton clearIBtn;

    public PopupWindow popupWindow;
    private int popupWidth;
    private int popupHeight;

    public EditText titleEt;
    public EditText descriptionEt;
    public EditText contactEt;

    /**
     * The superclass constructor has already called init with this activity before the field is
     * set. onClick uses the field later.
     */
    public FeedbackOverlayLayout(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void init(Activity activity) {
        // Replaces the superclass setup entirely, so the superclass pen and spray views stay null.
        // That is why onClick is also overridden.
        content = ((LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.quatadex_feedback_editor, null);
        overlayView = (OverlayView) content.findViewById(R.id.quatadex_feedback_overlay);
        overlayView.setOverlayLayout(this);
        header = content.findViewById(R.id.quatadex_feedback_overlay_header);
        toolbar = content.findViewById(R.id.quatadex_feedback_overlay_toolbar);

        penIBtn = (ImageButton) content.findViewById(R.id.quatadex_feedback_overlay_pencil);
        penIBtn.setOnClickListener(this);
        penIBtn.setSelected(true);
        // Only PEN is ever assigned in this class, so touches in this editor always draw strokes.
        currentTool = Tool.PEN;

        textIBtn = (ImageButton) content.findViewById(R.id.quatadex_feedback_overlay_text);
        textIBtn.setOnClickListener(this);

        clearIBtn = (ImageButton) content.findViewById(R.id.quatadex_feedback_overlay_eraser);
        clearIBtn.setOnClickListener(this);

        saveOverlay = content.findViewById(R.id.quatadex_feedback_overlay_report);
        deleteButton = content.findViewById(R.id.quatadex_feedback_overlay_cancel);

        initDescriptionWindow(activity);
        // Needed by the inherited setBitmaps, which posts decoded bitmaps through this handler.
        uiHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.quatadex_feedback_overlay_eraser) {
            clear();
            return;
        }
        // Does not clear the text button's selection. The popup's dismiss listener does that.
        if (id == R.id.quatadex_feedback_overlay_pencil) {
            penIBtn.setSelected(true);
            currentTool = Tool.PEN;
            return;
        }
        if (id == R.id.quatadex_feedback_overlay_text) {
            penIBtn.setSelected(false);
            textIBtn.setSelected(true);
            showDescriptionWindow(activity, false, false);
        }
    }

    private void initDescriptionWindow(final Activity activity) {
        DisplayMetrics mDisplayMetrics = activity.getResources().getDisplayMetrics();
        int height = mDisplayMetrics.heightPixels;
        int width = mDisplayMetrics.widthPixels;
        boolean isLandscape = width > height;

        // Based on the shorter screen side. For example, 1080x1920 gives width 1080 - 96 = 984 and
        // height 984 * 2 / 3 = 656.
        popupWidth = (isLandscape ? height : width) - 2 * MARGIN_SIZE;
        popupHeight = popupWidth * 2 / 3;
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View mFeedbackDescriptionLayout = layoutInflater.inflate(R.layout.quatadex_feedback_description, null);
        // Focusable so the EditTexts can take keyboard input.
        popupWindow = new PopupWindow(mFeedbackDescriptionLayout, popupWidth, popupHeight, true);

        titleEt = (EditText) mFeedbackDescriptionLayout.findViewById(R.id.quatadex_report_title);
        descriptionEt = (EditText) mFeedbackDescriptionLayout.findViewById(R.id.quatadex_report_message_edit);
        contactEt = (EditText) mFeedbackDescriptionLayout.findViewById(R.id.quatadex_report_contact_edit);
        setDefaultContact(activity);

        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        // A non-null background lets the popup close on outside touches and on back press.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Restores the full alpha that showDescriptionWindow lowered to 0.4.
                WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                params.alpha = 1f;
                activity.getWindow().setAttributes(params);
                penIBtn.setSelected(true);
                textIBtn.setSelected(false);
            }
        });
    }

    /**
     * The highlight flags turn hints red. Nothing here resets that colour, so later calls keep the
     * red hints.
     */
    public void showDescriptionWindow(Activity activity, boolean highlightTitle, boolean highlightDescription) {
        if (highlightTitle) {
            titleEt.setHintTextColor(Color.RED);
        }
        if (highlightDescription) {
            descriptionEt.setHintTextColor(Color.RED);
        }
        DisplayMetrics mDisplayMetrics = activity.getResources().getDisplayMetrics();
        int width = mDisplayMetrics.widthPixels;
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = 0.4f;
        activity.getWindow().setAttributes(params);
        // The x offset is relative to the header's left edge. With width 1080 and popupWidth 984
        // it is 48.
        popupWindow.showAsDropDown(header, (width - popupWidth) / 2, MARGIN_SIZE);
    }

    @Override
    public String getTitle() {
        // Returns the text as typed, which may be empty.
        return titleEt.getText().toString();
    }

    @Override
    public String getDescription() {
        return descriptionEt.getText().toString();
    }

    @Override
    public String getContact() {
        return contactEt.getText().toString();
    }

    /**
     * Prefills contact from key "Contact" in preferences "QuataDexFeedback". An empty or missing
     * value leaves the field as inflated.
     */
    private void setDefaultContact(Activity activity) {
        SharedPreferences sharedPreferences = activity.getApplicationContext()
                .getSharedPreferences("QuataDexFeedback", Context.MODE_PRIVATE);
        String defaultContact = sharedPreferences.getString("Contact", "");
        if (!TextUtils.isEmpty(defaultContact)) {
            contactEt.setText(defaultContact);
        }
    }
}
