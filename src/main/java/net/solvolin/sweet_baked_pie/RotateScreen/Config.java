/*
 * Reads the cfgAutoTurn flag once from the default shared preferences; it is false when the key is
 * missing, and each new instance reads the current value.
 */
package net.solvolin.sweet_baked_pie.RotateScreen;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Config {
	public boolean cfgAutoTurn  = false;

	/**
	 * アプリの設定値を読み込むクラス
	 * @param context MainActivity
	 */
	public Config(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		cfgAutoTurn  = sp.getBoolean("cfgAutoTurn", false);
	}
}
