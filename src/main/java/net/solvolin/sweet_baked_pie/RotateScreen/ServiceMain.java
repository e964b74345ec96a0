/*
 * Started, unbound service that controls screen orientation through at most one MyLayoutParams
 * overlay. ACTION_START records the current rotation in originalRotation and locks the screen to
 * it. The left, orig, right and turn actions add offsets 1, 0, 3 and 2 to that base, mod 4, and
 * lock to the result. ACTION_DELETE removes the overlay and stops the service. The static
 * isRunning lets ActivityMain check whether the service is already running before it starts it.
 */
package net.solvolin.sweet_baked_pie.RotateScreen;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.IBinder;
import android.view.Surface;
import android.widget.Toast;

import java.util.List;

public class ServiceMain extends Service {
	/**
	 * Surface rotations are 0 to 3 and serve both as absolute rotations and as offsets from
	 * originalRotation.
	 */
	static final private int ROTATION_000 = Surface.ROTATION_0;
	static final private int ROTATION_090 = Surface.ROTATION_90;
	static final private int ROTATION_180 = Surface.ROTATION_180;
	static final private int ROTATION_270 = Surface.ROTATION_270;
	
	private MyLayoutParams mlp				= null;
	/**
	 * -1 means no base rotation has been recorded yet.
	 */
	private int            originalRotation = -1;


	@Override
	public void onCreate() {
		super.onCreate();
		debug("onCreate");
		mlp = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		debug("onStartCommand");
		// A null intent gives a null action, which matches no branch, so the call only returns.
		String  action = (intent == null) ? null : intent.getAction();
		debug("action=" + action);

		if (ActivityMain.ACTION_START.equals(action)) {
			keepOriginalRotation();

		} else if (ActivityMain.ACTION_LEFT.equals(action)) {
			checkRotation(ROTATION_090);
			
		} else if (ActivityMain.ACTION_ORIG.equals(action)) {
			checkRotation(ROTATION_000);

		} else if (ActivityMain.ACTION_RIGH.equals(action)) {
			checkRotation(ROTATION_270);

		} else if (ActivityMain.ACTION_TURN.equals(action)) {
			checkRotation(ROTATION_180);

		} else if (ActivityMain.ACTION_DELETE.equals(action)) {
			// The overlay is removed before stopSelf so no orientation lock is left behind once
			// the service stops.
			if (mlp != null) {
				mlp.removeView(this);
				mlp = null;
			}
			stopSelf();
		}

		// START_NOT_STICKY stops the system from recreating the service after killing it, so the
		// overlay and originalRotation are gone until the next explicit start.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		debug("onDestroy");
	}

	/**
	 * システムに設定された初期状態の画面の向きを取得する
	 */
	private void keepOriginalRotation() {
		originalRotation = MyUty.getRotation(this);
		debug("originalRotation=" + originalRotation);

		// Locking at once to the current rotation keeps the screen as it is until a button changes
		// it.
		rotateScreen(originalRotation);
	}

	/**
	 * 現在の向きを調べて指定された向きと異なる場合に回転させる
	 * @param action　目的とする向き
	 */
	private void checkRotation(int action) {
		int rotation = MyUty.getRotation(this);
		debug("rotation=" + rotation);
		// action is an offset from the rotation saved at start. Example: original 1 with
		// ACTION_RIGH (3) gives (1+3)%4 = 0. A button that restarts the service without
		// ACTION_START takes the current rotation as the original one.
		if (originalRotation == -1) {
			originalRotation = rotation;
		}
		int target = (originalRotation + action) % 4;
		debug("target=" + target);

		// When the screen is already at the target, the overlay is left alone, but the
		// close-dialogs broadcast below is still sent.
		if (rotation != target) {
			rotateScreen(target);

			// Auto-rotate is turned on again only when the target is upside down relative to the
			// base and rotation is locked; a toast appears only if writing the setting succeeded.
			if (isHandstand(target) && MyUty.isLockedRotation(this)) {
				// ロックされた状態から反転に移行したときはロック解除する
				if (MyUty.setAutoRotation(this, true)) {
					toast(R.string.msg_unlocked);
				}
			}
		}

        Intent itClose = new Intent();
        itClose.setAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade after a button press.
        sendBroadcast(itClose);
	}

	/**
	 * 画面の向きを回転させる
	 * @param rotation 回転させる画面の向き
	 */
	private void rotateScreen(int rotation) {
		int request = 0;
		// Maps a Surface rotation to an orientation request: 0 to portrait, 1 to landscape, 2 to
		// reverse portrait and 3 to reverse landscape. Any other value returns and leaves the
		// current overlay in place.
		switch (rotation) {
		case ROTATION_000:
			request = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			break;

		case ROTATION_090:
			request = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;

		case ROTATION_180:
			request = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			break;

		case ROTATION_270:
			request = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			break;

		default:
			return;
		}
		// The old overlay is removed first, so only one orientation request is active at a time.
		if (mlp != null) {
			mlp.removeView(this);
			mlp = null;
		}
		mlp = new MyLayoutParams(request);

		// If attaching fails, mlp is cleared so later rotations and ACTION_DELETE skip the
		// removal.
		if (!mlp.addView(this)) {
			mlp = null;
		}
	}

	/**
	 * 画面を180°回転した状態かチェックする
	 * @param target 変更した画面の向き
	 * @return 画面が上下逆さまと予想される場合にtrue
	 */
	private boolean isHandstand(int target) {
		// Example: with base 3, (3+2)%4 = 1, so only target 1 counts as upside down.
		return ((originalRotation + 2) % 4 == target);
	}

	/**
	 * このアプリのバックグラウンドServiceが実行中か調べるメソッド
	 * @param context 呼び出し元のContextオブジェクト
	 * @return 該当のServiceが起動している場合にtrue
	 */
	public static boolean isRunning(Context context) {
		boolean result = false;
		String  myName = ServiceMain.class.getName();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service; this service is found by comparing
		// class names.
		List<RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
		for (RunningServiceInfo info : list) {
			if (myName.equals(info.service.getClassName())) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * トーストメッセージを表示する
	 * @param resId 表示したい文字列リソースのID
	 */
	private void toast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Debug用のメッセージ受け口（何も出力しない）
	 * @param msg メッセージ文字列
	 */
	private void debug(String msg) {
	}
}
