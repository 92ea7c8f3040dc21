/*
 * Sends a reset-passcode request through ApiAdapter on a background thread and hands the result to
 * a callback on the thread that built the handler. resetPasscode stores email and target, then
 * queues this Runnable. run performs the call and passes either the response or an error response
 * to dispatchFinish, which posts a dispatcher to uiHandler. The callback must be set before a
 * request finishes, because the dispatcher calls it with no null check.
 */
package com.quatadex.android.protocol.resetpasscode;

import android.content.Context;
import android.os.Handler;

import com.quatadex.android.protocol.ApiAdapter;
import com.quatadex.android.protocol.ApiInterface;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Calls the reset passcode api
 */
public class ResetPasscodeHandler implements Runnable {
    private Context mContext;
    ApiAdapter apiAdapter;

    ResetPasscodeCallback resetPasscodeCallback;

    Handler uiHandler;

    public interface ResetPasscodeCallback {
        public void resetPasscodeCallback(final ResetPasscodeResponse resetPasscodeResponse);
    }

    /**
     * Runs requests one at a time in submission order.
     */
    ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * new Handler() binds to the calling thread's Looper, so this must be built on a thread that
     * has one.
     */
    public ResetPasscodeHandler(Context context) {
        this.mContext = context;
        apiAdapter = ApiAdapter.getInstance();
        // Results are delivered on the thread that built the handler.
        uiHandler = new Handler();
    }

    /**
     * Shared with run. Each run reads the values current when it starts, not those current when it
     * was queued.
     */
    String email;
    String target;

    public void setResetPasscodeCallback(ResetPasscodeCallback resetPasscodeCallback) {
        this.resetPasscodeCallback = resetPasscodeCallback;
    }


    public void resetPasscode(String email, String target) {
        this.email = email;
        this.target = target;
        executorService.execute(this);
    }

    @Override
    public void run() {
        try {
            ResetPasscodeResponse response = null;
            // The target is passed before the email.
            response = apiAdapter.resetPasscode(mContext, this.target, this.email);
            dispatchFinish(response);
        } catch (ApiInterface.ApiException e) {
            // The caller is told of a failed request as of a refused one.
            dispatchFinish(new ResetPasscodeResponse(e.getMessage(), true));
        }

    }

    /**
     * The callback is read here on the worker thread, so a callback set later is not used for this
     * result.
     */
    void dispatchFinish(ResetPasscodeResponse resetPasscodeResponse) {
        uiHandler.post(new ResetPasscodeDispatcher(resetPasscodeCallback, resetPasscodeResponse));
    }

    /**
     * Static, so it keeps only the callback and the response and holds no reference to the
     * handler.
     */
    static class ResetPasscodeDispatcher implements Runnable {
        ResetPasscodeCallback callback;
        ResetPasscodeResponse response;

        public ResetPasscodeDispatcher(ResetPasscodeCallback callback, ResetPasscodeResponse response) {
            this.callback = callback;
            this.response = response;
        }

        @Override
        public void run() {
            callback.resetPasscodeCallback(response);
        }
    }

}
