/*
 * Extends Unity's player activity and passes each lifecycle callback, key event and activity
 * result to listeners registered by name. For lifecycle calls and results the super method runs
 * first and then each listener. For keys the listeners run first and the super method runs only
 * when none of them handled the key. Each dispatch works on a copy of the listeners taken under
 * the map's lock. The constructor registers a BroadcastingActivityListener under its class name,
 * so one listener is present from the start.
 */
package com.nordanix.plugins.AUnityInstaller;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity that hosts the game: it passes its lifecycle, key and result events to the named listeners,
 * among them one that broadcasts them.
 */
public class UnityLauncherActivity extends UnityPlayerActivity {
	/**
	 * LinkedHashMap keeps insertion order, so listeners are called in the order their names were
	 * first added; every access is synchronized on this map.
	 */
	private final Map<String, AndroidActivityListener> listeners = new LinkedHashMap<String, AndroidActivityListener>();

	public UnityLauncherActivity() {
		addListener(BroadcastingActivityListener.class.getName(), new BroadcastingActivityListener());
	}

	public void addListener(String name, AndroidActivityListener listener) {
		synchronized (listeners) {
			// A second listener under an existing name replaces the first one but keeps the
			// position of the first.
			listeners.put(name, listener);
		}
	}

	public void removeListener(String name) {
		synchronized (listeners) {
			listeners.remove(name);
		}
	}

	// listeners may be added or removed while they are called
	private List<AndroidActivityListener> listeners() {
		synchronized (listeners) {
			return new ArrayList<AndroidActivityListener>(listeners.values());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		for (AndroidActivityListener l : listeners()) {
			// Uses |= rather than ||, so every listener still sees the key after an earlier one
			// has handled it.
			handled |= l.onKeyDown(this, keyCode, event);
		}
		// The activity's own handling runs only if no listener returned true; for example, a
		// listener that claims BACK stops the super handler from seeing it.
		return handled || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;
		for (AndroidActivityListener l : listeners()) {
			handled |= l.onKeyUp(this, keyCode, event);
		}
		return handled || super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		for (AndroidActivityListener l : listeners()) {
			l.onRestart(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		for (AndroidActivityListener l : listeners()) {
			l.onStart(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		for (AndroidActivityListener l : listeners()) {
			l.onStop(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (AndroidActivityListener l : listeners()) {
			l.onPause(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (AndroidActivityListener l : listeners()) {
			l.onResume(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		for (AndroidActivityListener l : listeners()) {
			l.onSaveInstanceState(this, outState);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (AndroidActivityListener l : listeners()) {
			l.onActivityResult(this, requestCode, resultCode, data);
		}
	}
}
