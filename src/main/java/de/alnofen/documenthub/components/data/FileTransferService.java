/*
 * Bound service that runs in the foreground and hands clients a Messenger. On each bind it builds
 * a low-importance notification, creating its channel on Android 8.0 and above. It then calls
 * startForeground and returns the Messenger's binder. Incoming messages reach IncomingHandler,
 * whose switch has no cases, so each one goes to Handler's default handling.
 */
package de.alnofen.documenthub.components.data;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import de.alnofen.documenthub.R;

public class FileTransferService extends Service {

	// Target we publish for clients to send messages to IncomingHandler.
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	@Override
	public IBinder onBind(Intent intent) {
		Notification note;
		
	    // From Android 8.0, a notification needs a channel, so one named "Info" is created before
	    // building.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		    NotificationChannel channel = new NotificationChannel("Info", "Info", NotificationManager.IMPORTANCE_LOW);
		    getSystemService(NotificationManager.class).createNotificationChannel(channel);
		    note=new Notification.Builder(getApplicationContext(), channel.getId())
					.setContentTitle(getString(R.string.filetransfer_service_title))
					.setContentText(getString(R.string.filetransfer_service_msg))
					.setSmallIcon(R.drawable.ic_action_download).build();
		} else {
		    note=new Notification.Builder(getApplicationContext())
					.setContentTitle(getString(R.string.filetransfer_service_title))
					.setContentText(getString(R.string.filetransfer_service_msg))
					.setSmallIcon(R.drawable.ic_action_download).build();
		}
	    // Uses notification id 1 and the notification built above.
	    startForeground(1, note);
		
		return mMessenger.getBinder();
	}

	
	/**
	 * Created during service construction with the no-argument Handler constructor, so it runs on
	 * the looper of that thread.
	 */
	class IncomingHandler extends Handler { // Handler of incoming messages from clients.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			}
			super.handleMessage(msg);
		}
	}

}
