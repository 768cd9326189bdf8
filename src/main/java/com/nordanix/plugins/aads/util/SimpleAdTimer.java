package com.nordanix.plugins.aads.util;

import android.content.SharedPreferences;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Implementation of {@link AdTimer} that allows ads once a timeframe of
 * {@code timeoutMs} milliseconds has passed since the previous ad was shown.
 * Example: A parameter value of {@code 600000} would allow an ad {@code 10}
 * minutes ({@code 600000} ms) after the last one.
 */
public class SimpleAdTimer extends AdTimer {

  private final XLogger _log = XLoggerFactory.getXLogger(getClass());
  private final SharedPreferences _prefs;
  private final String _name;
  private final long _timeoutMs;

  private long _lastInterstitialTimestamp;

  /**
   * @param prefs     The applications preferences.
   * @param name      The placement name. The name must be unique in order to re-use previously set timestamps.
   * @param timeoutMs Length of timeframe in milliseconds.
   */
  public SimpleAdTimer(SharedPreferences prefs, String name, long timeoutMs) {
    _prefs = prefs;
    _name  = String.format("%s_LAST_INTERSTITIAL_TIMESTAMP", name.toUpperCase());
    _timeoutMs = timeoutMs;
    load();
  }

  @Override
  public boolean canShow(String placement) {
    long now  = System.currentTimeMillis( );
    long diff = now - _lastInterstitialTimestamp;
    return diff < 0 || diff >= _timeoutMs;
  }

  @Override
  public void onShown(String placement) {
    _lastInterstitialTimestamp = System.currentTimeMillis();
    save();
  }

  private void save() {
    SharedPreferences.Editor editor = _prefs.edit();
    editor.putLong(_name, _lastInterstitialTimestamp);
    editor.commit();
  }

  private void load() {
    try {
      _lastInterstitialTimestamp = _prefs.getLong(_name, 0);
    }
    catch (ClassCastException ex) {
      _log.error("Failed to read timestamp", ex);
    }
  }
}
