/*
 * Window parameters for an invisible overlay whose screenOrientation value asks the system to show
 * the screen in the requested orientation while the overlay is attached. addView creates a fresh
 * View and attaches it with these parameters; removeView detaches it.
 */
package net.solvolin.sweet_baked_pie.RotateScreen;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

public class MyLayoutParams extends LayoutParams {
	private View view = null;

	public MyLayoutParams(int request) {
		super();

		// A size of zero means the overlay covers nothing; its only effect is the orientation
		// request, and FLAG_NOT_FOCUSABLE leaves input with the apps underneath.
		width  = 0;
		height = 0;
		type   = LayoutParams.TYPE_PHONE;
		flags  = LayoutParams.FLAG_NOT_FOCUSABLE;
		format = PixelFormat.TRANSLUCENT;
		gravity = Gravity.CENTER;
		screenOrientation = request;
	}

	public boolean addView(Context context) {
		boolean result = true;

		view = new View(context);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		try {
			wm.addView(view, this);
		} catch (Exception e) {
			// If the window manager rejects the window, the view is dropped so that a later
			// removeView does nothing.
			view   = null;
			result = false;
		}

		return result;
	}

	public void removeView(Context context) {
		if (view != null) {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

			try {
				wm.removeView(view);
				// The reference is cleared only after a successful removal; if removeView throws,
				// it is kept and a later call tries again.
				view = null;
			} catch (Exception e) {
			}
		}
	}
}
