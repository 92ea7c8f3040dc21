/*
 * Presents a blocking notice that the build is disabled. Back presses and outside taps don't close
 * it, and its only button kills the app's own process.
 */
package com.quatadex.android.dialog;

import android.content.Context;
import android.view.View;

import com.quatadex.android.R;

public class DisableAppDialog extends AlertDialog implements View.OnClickListener {

    public DisableAppDialog(Context context) {
        super(context);
        setTitleText(R.string.quatadex_disabled_build_title);
        setBodyText(R.string.quatadex_disabled_build_body);
        setPositiveButton(R.string.quatadex_disabled_build_kill_button, this);

        setDismissOnBack(false);
        setDismissOnClickOutside(false);
    }
    
    public void onClick(View v) {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
