/*
 * Shows Toast messages with a chosen gravity and duration. When the caller passes fromNonUiThread,
 * the Toast is created and shown by a Runnable posted to the main looper. Otherwise it is shown
 * directly, so the caller must already be on the UI thread.
 */
package de.alnofen.documenthub.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Class to manage on screen messages in a Toast.
 *
 */
public class Messages {

    public static void displayMsgCenterShort(final Context context, final String msg, boolean fromNonUiThread) {
        displayMessage(context, msg, Gravity.CENTER, Toast.LENGTH_SHORT, fromNonUiThread);
    }

    public static void displayMsgCenterLong(final Context context, final String msg, boolean fromNonUiThread) {
        displayMessage(context, msg, Gravity.CENTER, Toast.LENGTH_LONG, fromNonUiThread);
    }

    public static void displayMessage(final Context context, final String msg,
    		final int gravity, final int time, boolean fromNonUiThread) {
        if (fromNonUiThread) {
            // The posted Runnable runs later on the main thread, so this method returns before the
            // toast appears. It uses the captured context and message at that later time.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                	show(context, msg, gravity, time);
                }
            });
        } else {
        	show(context, msg, gravity, time);
        }
    }
    
    protected static void show(final Context context, final String msg,
    		final int gravity, final int time) {
    	Toast toast = Toast.makeText(context, msg, time);
    	// Zero offsets place the toast exactly at the gravity position, such as the screen centre.
    	toast.setGravity(gravity, 0, 0);
    	toast.show();
    }
}
