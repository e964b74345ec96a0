/*
 * Settings screen built from R.xml.pref, with an action-bar home button that closes it. From API
 * 23 on, the cfgAutoPerm item gets a click listener that opens this app's system details page. On
 * older releases the item is removed from the cateAuto category. Other preference items are stored
 * by the framework without extra code here.
 */
package net.solvolin.sweet_baked_pie.RotateScreen;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.provider.Settings;
import android.view.MenuItem;

public class MyConfig extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.pref);
		MyUty.setHomeButtonEnabled(this, true);		// ホームボタンを有効にする
		MyUty.setDisplayHomeAsUpEnabled(this, true);// ホームボタンを表示する
		MyUty.setSubTitle(this, R.string.menu_settings);	// サブタイトル指定
		
		Preference prefAutoPerm = findPreference("cfgAutoPerm");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Android 6以上の場合だけリスナーを指定する
			prefAutoPerm.setOnPreferenceClickListener(clickHdr);
		} else {
			// Android 5以前は不要なので項目から削除する
			PreferenceCategory cateAuto = (PreferenceCategory) findPreference("cateAuto");
			cateAuto.removePreference(prefAutoPerm);
		}
	}

	/**
	 * クリックしたアイテムのキーで処理分けするリスナークラス
	 */
	private Preference.OnPreferenceClickListener clickHdr = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			// Returning true marks the click as handled; any other key returns false, so the
			// framework's default handling applies.
			boolean result = false;
			String  key    = preference.getKey();
			if (key != null && key.equals("cfgAutoPerm")) {
				// パーミッションをつける場合の処理
				openAppInfo();
				result = true;
			}
			return result;
		}
	};

	/**
	 * 他のパーミッションも含めたアプリの情報表示画面を開く
	 */
	private void openAppInfo() {
		Intent it = new Intent();
		// パーミッション以外も含めたアプリ情報表示画面を開く指定
		String action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;

		Uri uri = Uri.fromParts("package", getPackageName(), null);
		it.setAction(action);
		it.setData(uri);
		// The page is opened with plain startActivity, so no result comes back to this screen.
		startActivity(it);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		// Only the home item is handled here; every other item falls through to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:		// ホームボタンを押した時の処理
			finish();				// Activityを終了する
			result = true;
			break;
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

}
