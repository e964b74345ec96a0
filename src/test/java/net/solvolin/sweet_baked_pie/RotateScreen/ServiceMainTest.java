/*
 * Robolectric tests that drive ServiceMain with intents named after the notification buttons, then
 * read the single overlay window it keeps. That window's requested screen orientation is what
 * rotates the display. The display rotation set through the shadow before start is what orig
 * returns to and what the rotation buttons count from. Other tests cover unlocking a locked
 * auto-rotate on turn and tearing down on delete.
 */
package net.solvolin.sweet_baked_pie.RotateScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ServiceMainTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
	private final ShadowWindowManagerImpl windows = Shadow.extract(wm);
	private final ContentResolver cr = app.getContentResolver();
	/**
	 * The service is only created here; each press delivers one onStartCommand with flags 0 and
	 * start id 1.
	 */
	private final ServiceController<ServiceMain> service = Robolectric.buildService(ServiceMain.class).create();

	private void press(String action) {
		service.withIntent(new Intent(app, ServiceMain.class).setAction(action)).startCommand(0, 1);
	}

	private int forcedOrientation() {
		List<View> views = windows.getViews();
		// Exactly one view means repeated presses reuse the overlay instead of adding another, and
		// it must be a phone-type window.
		assertEquals(1, views.size());
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) views.get(0).getLayoutParams();
		assertEquals(WindowManager.LayoutParams.TYPE_PHONE, params.type);
		return params.screenOrientation;
	}

	@Test
	public void buttonsForceOrientationFromOriginalRotation() {
		shadowOf(wm.getDefaultDisplay()).setRotation(1);
		press("start");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, forcedOrientation());

		// Counting from the saved rotation 1, left gives reverse portrait, right gives portrait
		// and turn gives reverse landscape.
		press("left");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, forcedOrientation());
		Intent close = shadowOf(app).getBroadcastIntents().get(0);
		// The left press also broadcasts the close-system-dialogs action.
		assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, close.getAction());
		press("right");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, forcedOrientation());
		press("turn");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, forcedOrientation());

		// The display follows the forced window; orig leads back to the saved rotation.
		shadowOf(wm.getDefaultDisplay()).setRotation(3);
		press("orig");
		// orig uses the rotation saved at start (1), not the current 3, so it goes back to
		// landscape.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, forcedOrientation());
	}

	@Test
	public void buttonWithoutStartRotatesFromCurrentRotation() {
		press("left");
		// With no start the rotation is the shadow default 0, so left counts from 0 and lands on
		// landscape rather than reverse portrait.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, forcedOrientation());
	}

	@Test
	public void turnUnlocksLockedAutoRotateOnly() {
		Settings.System.putInt(cr, Settings.System.ACCELEROMETER_ROTATION, 0);
		press("start");
		press("left");
		// left leaves the locked auto-rotate setting alone and shows no toast.
		assertEquals(0, Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION, -1));
		assertNull(ShadowToast.getTextOfLatestToast());

		press("turn");
		assertEquals(1, Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION, -1));
		assertEquals(app.getString(R.string.msg_unlocked), ShadowToast.getTextOfLatestToast());

		press("turn");
		// The second turn finds auto-rotate already on, so it shows no new toast.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void deleteRemovesOverlayAndStops() {
		press("start");
		press("left");
		press("delete");
		assertTrue(windows.getViews().isEmpty());
		// delete both removes the overlay window and makes the service stop itself.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}
