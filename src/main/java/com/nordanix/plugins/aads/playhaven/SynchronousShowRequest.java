/*
 * send registers the new object as the request's content listener, starts the progress bar and
 * then sends the request. Either didDismissContent or didFail marks the request completed and
 * stops the bar. Until then both key methods report BACK as handled, so a caller that routes keys
 * through them keeps back from reaching the activity. _completed is volatile, so the flag set by
 * the callbacks is seen by isCompleted and the key checks.
 */
package com.nordanix.plugins.aads.playhaven;

import android.app.Activity;
import android.view.KeyEvent;

import com.nordanix.plugins.aads.util.IndeterminateProgressBar;
import com.playhaven.src.publishersdk.content.PHPublisherContentRequest;

/**
 * A content request shown behind a modal progress bar; until the content is dismissed or fails, the back key
 * is held.
 */
class SynchronousShowRequest implements PHPublisherContentRequest.ContentDelegate {

    private final IndeterminateProgressBar _progressBar;
    private volatile boolean _completed;

    private SynchronousShowRequest(Activity activity) {
        _progressBar = new IndeterminateProgressBar(activity);
    }

    public static SynchronousShowRequest send(Activity activity, PHPublisherContentRequest request) {
        final SynchronousShowRequest ret = new SynchronousShowRequest(activity);
        // The listener is set before send, so an early dismiss or failure is not missed.
        request.setOnContentListener(ret);
        ret._progressBar.start();
        request.send();
        return ret;
    }

    public boolean isCompleted() {
        return _completed;
    }

    public boolean onKeyDown(Activity activity, int keyCode, KeyEvent keyEvent) {
        return !_completed && keyCode == KeyEvent.KEYCODE_BACK;
    }

    public boolean onKeyUp(Activity activity, int keyCode, KeyEvent keyEvent) {
        return !_completed && keyCode == KeyEvent.KEYCODE_BACK;
    }

    @Override
    public void didDismissContent(PHPublisherContentRequest request) {
        complete();
    }

    @Override
    public void didFail(PHPublisherContentRequest request, String error) {
        complete();
    }

    private void complete() {
        _completed = true;
        _progressBar.stop();
    }
}
