/*
 * Runs the identify request off the UI thread and hands each outcome back through the given
 * Handler. On success it posts two tasks in order: one sets shake detection from its saved state,
 * the other passes the response to IdentifyFinishedListener. Both go to the same handler, so they
 * run in that order. On ApiException it posts a toast naming the server URL, sets the report
 * notification and enables shake detection.
 */
package com.quatadex.android.logic;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.quatadex.android.MyApplication;
import com.quatadex.android.R;
import com.quatadex.android.notification.Notifier;
import com.quatadex.android.protocol.ApiAdapter;
import com.quatadex.android.protocol.ApiInterface;
import com.quatadex.android.protocol.identify.IdentifyRequest;
import com.quatadex.android.protocol.identify.IdentifyResponse;
import com.quatadex.android.util.ShakeDetector;

/**
 * Identifies on a worker thread named "QuataDexIdentify" and posts every result back through the
 * given handler.
 */
public class QaIdentifyHandler implements Runnable {
    public interface OnIdentifyFinishedListener {
        void onIdentifyFinished(Context context, IdentifyResponse response);
    }

    private IdentifyRequest identifyRequest;
    private Notifier notifier;
    private Handler uiHandler;
    private Context mContext;

    public QaIdentifyHandler(Context context,
                             Notifier notifier, Handler handler) {
        mContext = context;
        this.notifier = notifier;
        uiHandler = handler;
        identifyRequest = new IdentifyRequest();
    }

    public void identify() {
        // Each identify call starts a new thread, so two calls send two requests.
        Thread worker = new Thread(this);
        worker.setName("QuataDexIdentify");
        worker.start();
    }

    public void run() {
        try {
            IdentifyResponse identifyResponse = ApiAdapter.getInstance().identify(mContext, identifyRequest);
            dispatchIdentify();
            dispatchIdentifyFinished(identifyResponse);
        } catch (ApiInterface.ApiException e) {
            dispatchIdentifyFailed(e);
        }
    }

    private void dispatchIdentifyFinished(final IdentifyResponse identifyResponse) {
        uiHandler.post(new Runnable() {
            public void run() {
                // A fresh listener is created for each result, so no state carries over between
                // identify calls.
                new IdentifyFinishedListener().onIdentifyFinished(mContext,
                        identifyResponse);
            }
        });
    }

    void dispatchIdentifyFailed(ApiInterface.ApiException e) {
        uiHandler.post(new Runnable() {
            public void run() {
                String toastText = mContext.getString(
                        R.string.quatadex_toast_cant_identify,
                        MyApplication.mConfiguration.serverURL);
                Toast.makeText(mContext, toastText, Toast.LENGTH_SHORT).show();
                // After a failure shaking is enabled in every case, whereas dispatchIdentify
                // follows the saved shake state.
                notifier.setReportNotification();
                ShakeDetector.getInstance(mContext).enable();
            }
        });

    }

    void dispatchIdentify() {
        uiHandler.post(new Runnable() {
            public void run() {
                if (ShakeDetector.getInstance(mContext).getShakeState(mContext)) {
                    ShakeDetector.getInstance(mContext).enable();
                } else {
                    ShakeDetector.getInstance(mContext).disable();
                }
            }
        });
    }
}
