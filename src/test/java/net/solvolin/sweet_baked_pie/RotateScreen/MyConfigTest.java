/*
 * Robolectric tests for the MyConfig settings activity, built fresh for each test through the
 * field initializer. One test checks the action bar, the permission item that opens app details,
 * and that home closes the screen. The other checks that ticking the cfgAutoTurn checkbox is seen
 * by a newly built Config.
 */
package net.solvolin.sweet_baked_pie.RotateScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MyConfigTest {
	private final MyConfig activity = Robolectric.buildActivity(MyConfig.class).setup().get();

	@Test
	public void opensWithActionBarAndItemsAndHomeCloses() {
		ActionBar bar = activity.getActionBar();
		assertEquals(activity.getString(R.string.menu_settings), bar.getSubtitle());
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

		Preference perm = activity.findPreference("cfgAutoPerm");
		// A true return means the listener handled the click, which starts the app-details
		// settings for this package.
		assertTrue(perm.getOnPreferenceClickListener().onPreferenceClick(perm));
		Intent info = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
		assertEquals(Uri.fromParts("package", activity.getPackageName(), null), info.getData());

		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void autoTurnCheckboxReachesConfig() {
		// Config reads the stored preferences when built, so a new instance after setChecked shows
		// whether the checkbox persisted its value; it starts out false.
		assertFalse(new Config(activity).cfgAutoTurn);
		((CheckBoxPreference) activity.findPreference("cfgAutoTurn")).setChecked(true);
		assertTrue(new Config(activity).cfgAutoTurn);
	}
}
