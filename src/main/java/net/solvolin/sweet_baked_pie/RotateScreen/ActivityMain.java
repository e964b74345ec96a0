/*
 * Entry screen that either hands off at once or asks for the overlay permission. When overlays are
 * allowed, onCreate starts ServiceMain with ACTION_START unless it is already running, posts a
 * notice whose buttons send rotation actions to ServiceMain, and then finishes. Otherwise it shows
 * the request layout, and onActivityResult runs the same start, post and finish path once the
 * permission is seen. sendNotice fills a RemoteViews and posts it directly before API 26, or
 * through createNotice26 with a notification channel from API 26 on.
 */
package net.solvolin.sweet_baked_pie.RotateScreen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.RemoteViews;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ActivityMain extends Activity {
	/**
	 * ServiceMain compares each incoming intent action against these same constants to choose what
	 * to do, so a value changed here changes it on both sides.
	 */
	static final String ACTION_START = "start";
	static final String ACTION_CONFIG = "config";
	static final String ACTION_LEFT = "left";
	static final String ACTION_ORIG = "orig";
	static final String ACTION_RIGH = "right";
	static final String ACTION_TURN = "turn";
	static final String ACTION_DELETE = "delete";

	static final private int NOTICE_ID = 1;
	static final private int FLAG_LOCAL_ONLY = Notification.FLAG_LOCAL_ONLY;
	static final private int UPDATE = PendingIntent.FLAG_UPDATE_CURRENT;

	static final private int IMPORTANCE_LOW = NotificationManager.IMPORTANCE_LOW;

	/**
	 * Both settings screens use this one request code, so onActivityResult handles their return in
	 * a single case.
	 */
	private static final int REQ_CODE_PER = 101;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			debug("onCreate(null)");
		} else {
			debug("onCreate(savedInstanceState)");
		}

		if (canDrawOverlays()) {
			// パーミッションが許可済み
			boolean isRunning = ServiceMain.isRunning(this);
			debug("isRunning=" + isRunning);

			// ACTION_START makes the service record the current rotation as its base, so it is
			// sent only to a stopped service; resending it would reset the base that later button
			// offsets are added to.
			if (!isRunning) {
				Intent itSvc = new Intent(this, ServiceMain.class);
				itSvc.setAction(ACTION_START);
				startService(itSvc);
			}
			sendNotice();
			// In this branch the activity has no screen of its own, so it closes right after
			// posting the notice.
			finish();

		} else {
			// 権限要求の画面を表示する
			setTheme(android.R.style.Theme_Holo);
			// The activity stays on this screen until onActivityResult finds the permission
			// granted.
			setContentView(R.layout.layout_main);
		}

		debug("- main -");
	}

	/**
	 * SYSTEM_ALERT_WINDOWの許可状態を取得する
	 * @return 許可済みの場合にtrue
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean canDrawOverlays() {
		// Below API 23 the overlay permission is granted at install time, so there is nothing to
		// ask for.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		return Settings.canDrawOverlays(this);
	}

	/**
	 * Builds the notification with one button per rotation action plus a settings button. Posting
	 * again with the same id NOTICE_ID replaces the existing notice.
	 */
	public void sendNotice() {
		CharSequence title = getString(R.string.app_name);
		String      pkg    = getPackageName();

		RemoteViews rv = new RemoteViews(pkg, R.layout.rv_notice);
		setImageResource(rv);
		setActionSvc(rv, ACTION_LEFT, R.id.imageButtonLeft);
		setActionSvc(rv, ACTION_ORIG, R.id.imageButtonOrig);
		setActionSvc(rv, ACTION_RIGH, R.id.imageButtonRight);
		setActionSvc(rv, ACTION_TURN, R.id.imageButtonTurn);
		setActionConfig(rv, R.id.imageButtonConfig);

		Intent itDel = new Intent(this, ServiceMain.class);
		itDel.setAction(ACTION_DELETE);
		// Swiping the notice away sends ACTION_DELETE, which makes the service remove its overlay
		// and stop itself.
		PendingIntent piDel = PendingIntent.getService(this, 0, itDel, UPDATE);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			// Android 7 の場合の通知処理
			Notification notification = new Notification();
			notification.icon = R.drawable.icon_notice;
			notification.tickerText = title;
			notification.when = System.currentTimeMillis();
			// The flags are assigned, not OR-ed, so FLAG_LOCAL_ONLY is the only flag the notice
			// carries.
			notification.flags = FLAG_LOCAL_ONLY;
			notification.contentView = rv;
			notification.deleteIntent = piDel;

			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.notify(NOTICE_ID, notification);

		} else {
			// Android 8 の場合の通知処理
			createNotice26(title, rv, piDel);
		}
	}

	/**
	 * 通知に表示する画像（アイコンリソース）の切替処理
	 * @param rv Android 7 の場合のRemoteViewsオブジェクト
	 */
	private void setImageResource(RemoteViews rv) {
		Config config = new Config(this);

		int left = R.drawable.rotate_land_left;
		int orig = R.drawable.rotate_port_orig;
		int righ = R.drawable.rotate_land_right;
		int turn = R.drawable.rotate_port_turn;

		// In landscape every button swaps its drawable between the port and land variants, so left
		// and right show portrait images and orig and turn show landscape ones.
		if (MyUty.isLandscape(this)) {
			left = R.drawable.rotate_port_left;
			orig = R.drawable.rotate_land_orig;
			righ = R.drawable.rotate_port_right;
			turn = R.drawable.rotate_land_turn;
		}

		// ボタン画像の指定
		rv.setImageViewResource(R.id.imageButtonLeft, left);
		rv.setImageViewResource(R.id.imageButtonOrig, orig);
		rv.setImageViewResource(R.id.imageButtonRight, righ);
		// The turn button appears only when the cfgAutoTurn preference is on; GONE removes it from
		// the row. The RemoteViews is rebuilt on every sendNotice, so a changed preference takes
		// effect on the next post.
		if (config.cfgAutoTurn) {
			rv.setImageViewResource(R.id.imageButtonTurn, turn);
		} else {
			rv.setViewVisibility(R.id.imageButtonTurn, View.GONE);
		}
	}

	/**
	 * Serviceへ送るクリックイベントを設定する
	 * @param rv Android 7 の場合のRemoteViewsオブジェクト
	 * @param action Serviceに送るアクション文字列
	 * @param resId setOnClickPendingIntent()に渡すID
	 */
	private void setActionSvc(RemoteViews rv, String action, int resId) {
		Intent intent = new Intent(this, ServiceMain.class);
		intent.setAction(action);

		// Every button uses request code 0, but the actions differ, so each gets its own
		// PendingIntent instead of FLAG_UPDATE_CURRENT overwriting one shared intent.
		PendingIntent pi = PendingIntent.getService(this, 0, intent, UPDATE);
		rv.setOnClickPendingIntent(resId, pi);
	}

	/**
	 * Activityへ送るクリックイベントを設定する
	 * @param rv Android 7 の場合のRemoteViewsオブジェクト
	 * @param resId setOnClickPendingIntent()に渡すID
	 */
	private void setActionConfig(RemoteViews rv, int resId) {
		Intent intent = new Intent(this, MyConfig.class);
		// The settings button opens the MyConfig activity rather than sending a command to the
		// service.
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent, UPDATE);
		rv.setOnClickPendingIntent(resId, pi);
	}

	/**
	 * Android 8以降の通知（Notice Layer）の生成と表示を行う
	 * @param title 通知のタイトル
	 * @param rv Android 7 の場合のRemoteViewsオブジェクト
	 * @param piDel NoticeをSwipeで削除した時のイベント
	 */
	private void createNotice26(CharSequence title, RemoteViews rv, PendingIntent piDel) {
		// Repeating the version check makes the method do nothing if it is called on an older
		// release.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String id = getPackageName();
			CharSequence name = getString(R.string.channel_id);
			int importance = IMPORTANCE_LOW;

			// The Notification fields are filled exactly as in the pre-API-26 branch. A channel
			// whose id is the package name is created, and that id is written into the notice
			// before notify. Any exception goes only to debug, which discards it, so on failure no
			// notice is posted and the caller is not told.
			try {
				Class<?> classN = Class.forName("android.app.Notification");
				Class<?> classC = Class.forName("android.app.NotificationChannel");
				Class<?> classM = Class.forName("android.app.NotificationManager");

				Constructor<?> constructorC = classC.getConstructor(String.class, CharSequence.class, int.class);

				Object instanceN = classN.newInstance();
				Object instanceC = constructorC.newInstance(id, name, importance);
				Object instanceM = getSystemService(NOTIFICATION_SERVICE);

				Field icon = classN.getField("icon");
				Field tick = classN.getField("tickerText");
				Field when = classN.getField("when");
				Field flag = classN.getField("flags");
				Field cont = classN.getField("contentView");
				Field dele = classN.getField("deleteIntent");

				icon.setInt(instanceN, R.drawable.icon_notice);
				tick.set(instanceN, title);
				when.setLong(instanceN, System.currentTimeMillis());
				flag.setInt(instanceN, FLAG_LOCAL_ONLY);
				cont.set(instanceN, rv);
				dele.set(instanceN, piDel);

				// The channel is created on every post; recreating a channel with an existing id
				// does not add a second channel.
				Method methodCre = classM.getMethod("createNotificationChannel", classC);
				methodCre.invoke(instanceM, instanceC);

				// mChannelId is a private field, so setAccessible is needed before it can be
				// written; this ties the notice to the channel created above.
				Field mChannelId = classN.getDeclaredField("mChannelId");
				mChannelId.setAccessible(true);
				mChannelId.set(instanceN, id);

				Method methodNot = classM.getMethod("notify", int.class, classN);
				methodNot.invoke(instanceM, NOTICE_ID, instanceN);

			} catch (Exception e) {
				debug(e.toString());
			}
		}
	}

	/**
	 * SYSTEM_ALERT_WINDOWの許可を求める画面を表示する
	 * クリックした時のコールバッックメソッド
	 * @param view XMLで指定されたボタンオブジェクト
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public void onClickPermReq1(View view) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Intent it = new Intent();
			// SYSTEM_ALERT_WINDOWの許可設定画面を開く指定
			it.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
			// When the user leaves the settings screen, control returns to onActivityResult with
			// REQ_CODE_PER.
			startActivityForResult(it, REQ_CODE_PER);
		}
	}

	/**
	 * 他のパーミッションも含めたアプリの情報表示画面を開く
	 * クリックした時のコールバッックメソッド
	 * @param view XMLで指定されたボタンオブジェクト
	 */
	public void onClickPermReq2(View view) {
		Intent it = new Intent();
		// パーミッション以外も含めたアプリ情報表示画面を開く指定
		String action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;

		// The package URI selects this app's own details page.
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		it.setAction(action);
		it.setData(uri);
		startActivityForResult(it, REQ_CODE_PER);
	}

	/**
	 * 権限設定画面を開いた結果を受け取るメソッド
	 * @param requestCode startActivityForResult()に渡した値
	 * @param resultCode 画面で指定された結果
	 * @param it 未使用
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent it) {
		super.onActivityResult(requestCode, resultCode, it);
		debug("onActivityResult req=" + requestCode + " result=" + resultCode);

		switch (requestCode) {
		case REQ_CODE_PER:
			// 権限設定画面を開いた
			boolean can = canDrawOverlays();
			debug("can=" + can);
			if (can) {
				// 許可済みの場合
				if (!ServiceMain.isRunning(this)) {
					startService(new Intent(this, ServiceMain.class).setAction(ACTION_START));
				}
				sendNotice();
				finish();
			}
			break;
		}

	}

	/**
	 * Debug用のメッセージ受け口（何も出力しない）
	 * @param msg メッセージ文字列
	 */
	private static void debug(String msg) {
	}
}
