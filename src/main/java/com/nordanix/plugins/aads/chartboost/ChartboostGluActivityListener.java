/*
 * Tracks one back-key press across its down and up events. A back-key key-down asks ChartboostGlu
 * whether Chartboost consumed it and, if so, sets a flag; the next key-up of any key code is then
 * reported as handled and clears the flag. A resume also clears the flag, so a lost key-up cannot
 * swallow a later one.
 */
package com.nordanix.plugins.aads.chartboost;

import android.content.Context;
import android.view.KeyEvent;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

class ChartboostGluActivityListener {

    private boolean _chartboostBackKeyHandled;
    private final XLogger _log = XLoggerFactory.getXLogger(getClass());

    public boolean onKeyDown(Context context, int keyCode, KeyEvent keyEvent) {
        _log.entry(context, keyCode, keyEvent);
        if (keyCode == KeyEvent.KEYCODE_BACK && ChartboostGlu.onBackPressed()) {
            _chartboostBackKeyHandled = true;
            return true;
        } else {
            return false;
        }
    }

    public boolean onKeyUp(Context context, int keyCode, KeyEvent keyEvent) {
        _log.entry(context, keyCode, keyEvent);
        if (_chartboostBackKeyHandled) {
            _chartboostBackKeyHandled = false;
            return true;
        } else {
            return false;
        }
    }

    public void onResume(Context context) {
        _log.entry(context);
        _chartboostBackKeyHandled = false;
    }
}
