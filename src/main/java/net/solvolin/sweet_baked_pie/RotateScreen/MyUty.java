/*
 * Static helpers shared by the activities and the service. They apply action-bar settings only on
 * API levels that support them, report orientation and display rotation, and read or write the
 * system auto-rotate setting ACCELEROMETER_ROTATION.
 */
package net.solvolin.sweet_baked_pie.RotateScreen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

public class MyUty {
	// ActionBarに対してもバージョンに合わせて設定するように切替メソッドを用意する
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static void setHomeButtonEnabled(Activity act, boolean flag) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// setHomeButtonEnabled needs API 14, one level above the two Honeycomb helpers below.
			act.getActionBar().setHomeButtonEnabled(flag);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void setDisplayHomeAsUpEnabled(Activity act, boolean flag) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			act.getActionBar().setDisplayHomeAsUpEnabled(flag);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void setSubTitle(Activity act, int resId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			act.getActionBar().setSubtitle(resId);
		}
	}
	
	static boolean isLandscape(Context context) {
		Configuration config = context.getResources().getConfiguration();
		// Only ORIENTATION_LANDSCAPE counts, so portrait and undefined orientations both give
		// false.
		return config.orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	public static int getRotation(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// The result is one of the Surface.ROTATION_ constants, 0 to 3, which ServiceMain adds to
		// and reduces mod 4.
		return wm.getDefaultDisplay().getRotation();
	}
	
	/**
	 * 自動回転のロック状態を調べる
	 * @param context 呼び出し元のContextオブジェクト
	 * @return ロックされている場合にtrue
	 */
	public static boolean isLockedRotation(Context context) {
		// -1 marks a setting that is missing or could not be read; only an exact 0 (auto-rotate
		// off) is reported as locked.
		int auto = -1;
		try {
			ContentResolver cr = context.getContentResolver();
			auto = Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION, -1);
		} catch (Exception e) {
		}
		return auto == 0;
	}
	
	/**
	 * 自動回転のロックをオンまたはオフにする
	 * @param context 呼び出し元のContextオブジェクト
	 * @param auto trueの時はオン（ロック解除）またはfalseの時はオフ（ロック）にする指定
	 * @return 処理の結果、成功した場合にtrue
	 */
	public static boolean setAutoRotation(Context context, boolean auto) {
		boolean result = true;
		try {
			ContentResolver cr = context.getContentResolver();
			// Writing system settings can throw a SecurityException when the app lacks permission
			// to change them; that failure, or any other, is caught and returned as false.
			Settings.System.putInt(cr, Settings.System.ACCELEROMETER_ROTATION, auto ? 1 : 0);
		} catch (Exception e) {
			result = false;
		}
		return result;
	}
}
