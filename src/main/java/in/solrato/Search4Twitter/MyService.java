/*
 * Foreground service bound during downloads. Binding posts a "downloading" notification and
 * returns a binder through which a local client gets this service instance directly.
 */
package in.solrato.Search4Twitter;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

/**
 * ダウンロード時のサービス（バックグラウンド処理)
 */
public class MyService extends Service {

	private NotificationManager mNM;
	public class MyServiceBinder extends Binder {
		public MyService getService() {
			return MyService.this;
		}
	}
	private final IBinder mBinder = new MyServiceBinder();

	@Override
	public IBinder onBind(Intent intent) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
		builder.setContentTitle(getString(R.string.app_name));
		builder.setContentText(getString(R.string.downloading));
		builder.setSmallIcon(android.R.drawable.stat_sys_download);
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNM.notify(R.string.app_name,builder.build());
		// Same id as the notify call above, so both calls address one notification entry; each new
		// bind rebuilds and reposts it.
		startForeground(R.string.app_name, builder.build());
		return mBinder;
	}

}
