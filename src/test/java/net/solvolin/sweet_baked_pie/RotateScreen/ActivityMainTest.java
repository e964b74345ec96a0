/*
 * Robolectric tests that launch ActivityMain under different overlay-permission and
 * running-service setups, then check what it leaves behind. They check whether the activity
 * finishes, the start intent it sends to ServiceMain, and the notification channel and notice it
 * posts. The notice's remote layout is inflated into real views so its buttons can be clicked, and
 * the intents they send are read back from the shadow application's queue. Two helpers,
 * assertStartIntent and assertImage, hold the checks shared by several tests.
 */
package net.solvolin.sweet_baked_pie.RotateScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The package name doubles as the notification channel id, as the channel lookup and the
	 * notice's channel check below show.
	 */
	private final String pkg = app.getPackageName();

	@Test
	public void launchWithPermissionStartsServicePostsNoticeAndCloses() {
		// The permission has to be set before the activity is built because the check runs during
		// setup; with it granted the activity closes straight away.
		ShadowSettings.setCanDrawOverlays(true);
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();

		assertTrue(activity.isFinishing());
		// getNextStartedService removes the intent it returns, so taking the start intent here
		// leaves only the button intents for the click loop below.
		assertStartIntent(shadowOf(app).getNextStartedService());

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationChannel channel = nm.getNotificationChannel(pkg);
		assertEquals(app.getString(R.string.channel_id), channel.getName().toString());
		assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
		Notification notice = shadowOf(nm).getNotification(1);
		assertEquals(pkg, notice.getChannelId());
		assertEquals(R.drawable.icon_notice, notice.icon);
		assertEquals("delete", shadowOf(notice.deleteIntent).getSavedIntent().getAction());
		assertTrue(shadowOf(notice.deleteIntent).isServiceIntent());

		// RemoteViews.apply inflates the layout into a real view tree, so the pending intents
		// behind each button fire on performClick.
		View rv = notice.contentView.apply(app, new FrameLayout(app));
		assertImage(R.drawable.rotate_land_left, rv, R.id.imageButtonLeft);
		assertImage(R.drawable.rotate_port_orig, rv, R.id.imageButtonOrig);
		assertImage(R.drawable.rotate_land_right, rv, R.id.imageButtonRight);
		assertImage(R.drawable.ic_act_gear, rv, R.id.imageButtonConfig);
		// In portrait, with cfgAutoTurn at its default of false, the turn button is hidden.
		assertEquals(View.GONE, rv.findViewById(R.id.imageButtonTurn).getVisibility());

		ShadowApplication shadowApp = shadowOf(app);
		// The hidden turn button is still clicked, since performClick runs its handler regardless
		// of visibility; this checks that its intent is wired to ServiceMain too.
		int[] buttons = {R.id.imageButtonLeft, R.id.imageButtonOrig, R.id.imageButtonRight, R.id.imageButtonTurn};
		String[] actions = {"left", "orig", "right", "turn"};
		// Each click must queue exactly one service intent in the order of the two arrays,
		// otherwise every later pop would be off by one.
		for (int i = 0; i < buttons.length; i++) {
			rv.findViewById(buttons[i]).performClick();
			Intent sent = shadowApp.getNextStartedService();
			assertEquals(actions[i], sent.getAction());
			assertEquals(ServiceMain.class.getName(), sent.getComponent().getClassName());
		}
		rv.findViewById(R.id.imageButtonConfig).performClick();
		assertEquals(MyConfig.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeNoticeSwapsIconsAndShowsTurnWhenSet() {
		ShadowSettings.setCanDrawOverlays(true);
		// commit writes synchronously, so the setting is stored before the activity reads it
		// during setup.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("cfgAutoTurn", true).commit();
		Robolectric.buildActivity(ActivityMain.class).setup();

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		View rv = shadowOf(nm).getNotification(1).contentView.apply(app, new FrameLayout(app));
		// In landscape the left and right icons switch to their portrait forms and orig to its
		// landscape form, the reverse of the portrait case.
		assertImage(R.drawable.rotate_port_left, rv, R.id.imageButtonLeft);
		assertImage(R.drawable.rotate_land_orig, rv, R.id.imageButtonOrig);
		assertImage(R.drawable.rotate_port_right, rv, R.id.imageButtonRight);
		assertImage(R.drawable.rotate_land_turn, rv, R.id.imageButtonTurn);
		assertEquals(View.VISIBLE, rv.findViewById(R.id.imageButtonTurn).getVisibility());
	}

	@Test
	public void launchWhileServiceRunsKeepsItsOriginalRotation() {
		ShadowSettings.setCanDrawOverlays(true);
		// A fake running ServiceMain entry makes the activity see the service as already up. It
		// must still finish but send no start, since start would replace the rotation the service
		// saved.
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new android.content.ComponentName(app, ServiceMain.class);
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setServices(Collections.singletonList(info));

		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();

		assertTrue(activity.isFinishing());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void launchWithoutPermissionShowsRequestScreenUntilGranted() {
		ShadowSettings.setCanDrawOverlays(false);
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ShadowActivity screen = shadowOf(activity);

		assertFalse(activity.isFinishing());
		// The request screen's root holds three non-empty text views, then the overlay button at
		// index 3 and the app-info button at index 4.
		ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < 3; i++) {
			assertTrue(((TextView) root.getChildAt(i)).getText().length() > 0);
		}
		Button overlay = (Button) root.getChildAt(3);
		Button appInfo = (Button) root.getChildAt(4);

		overlay.performClick();
		ShadowActivity.IntentForResult request = screen.getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
		// Returning with the permission still missing keeps the screen open and starts nothing.
		screen.receiveResult(request.intent, 0, null);
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(app).getNextStartedService());

		appInfo.performClick();
		request = screen.getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, request.intent.getAction());
		assertEquals(Uri.fromParts("package", pkg, null), request.intent.getData());
		// Granting before the second result lets the re-check pass, so the activity then takes the
		// normal launch path: it finishes, starts the service and posts one notice.
		ShadowSettings.setCanDrawOverlays(true);
		screen.receiveResult(request.intent, 0, null);
		assertTrue(activity.isFinishing());
		assertStartIntent(shadowOf(app).getNextStartedService());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
	}

	private static void assertStartIntent(Intent intent) {
		assertEquals("start", intent.getAction());
		assertEquals(ServiceMain.class.getName(), intent.getComponent().getClassName());
	}

	private static void assertImage(int drawable, View root, int button) {
		ImageButton image = (ImageButton) root.findViewById(button);
		// The shadow records which resource id the drawable was created from, so icons are
		// compared by id rather than by pixels.
		assertEquals(drawable, shadowOf(image.getDrawable()).getCreatedFromResId());
	}
}
