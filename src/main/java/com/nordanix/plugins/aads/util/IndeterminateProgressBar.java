/*
 * Shows and hides a full-screen overlay with an indeterminate spinner over an activity's content.
 * start builds the overlay and posts its attachment to the main thread, and stop posts its
 * removal. Both methods are synchronized, and a non-null _view marks the overlay as shown, so a
 * repeated start or stop does nothing.
 */
package com.nordanix.plugins.aads.util;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/** A modal progress bar that can be made visible at any time. */
public class IndeterminateProgressBar
{

	private final Activity _activity;
	private View _view;

	public IndeterminateProgressBar(Activity activity)
	{
		_activity = activity;
	}

	public synchronized void start()
	{
		if (_view == null)
		{
			// Full-screen layout that swallows touches, with the progress bar centered in it
			final LinearLayout ll = new LinearLayout(_activity);
			ll.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent)
				{
					// Returning true consumes every touch, so views underneath cannot be used
					// while the overlay is shown.
					return true;
				}
			});
			ll.setGravity(Gravity.CENTER);
			ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			final ProgressBar pb = new ProgressBar(_activity);
			pb.setIndeterminate(true);
			ll.addView(pb);

			// Lock this in
			_view = ll;

			// Hook it up
			AndroidUtils.runOnUIThread(new Runnable()
			{
				@Override
				public void run()
				{
					Window window = _activity.getWindow();
					window.addContentView(ll, window.getAttributes());
				}
			});
		}
	}

	public synchronized void stop()
	{
		if (_view != null)
		{
			final View view = _view;
			// Clearing the field before posting lets a later start build a new overlay while this
			// one is still being removed.
			_view = null;

			AndroidUtils.runOnUIThread(new Runnable()
			{
				@Override
				public void run()
				{
					ViewGroup parent = (ViewGroup) view.getParent();
					if (parent != null)
					{
						parent.removeView(view);
					}
				}
			});
		}
	}

}
