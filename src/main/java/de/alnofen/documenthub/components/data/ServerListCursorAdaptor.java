/*
 * Binds the rows of the server list and adds an edit button that passes the row position, and a
 * Server built from that row, to a listener. The status line shows an error message in red when
 * the row's wronguserpwd flag is set. Otherwise it shows the view's existing text followed by the
 * file server name, in the default colors.
 */
package de.alnofen.documenthub.components.data;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.xml.Server;

public class ServerListCursorAdaptor extends SimpleCursorAdapter {

    /**
     * Text colors taken from the first status view that is bound and shared by all adapters, so a
     * recycled view that was turned red can be set back.
     */
    private static ColorStateList defColors;
    private ServerEditDialogListener mCallback;

    public interface ServerEditDialogListener {
        public void onServerEditClicked(int pos, Server srv);
    }

    public ServerListCursorAdaptor(Context context, int layout, Cursor c,
                                   String[] from, int[] to, int flags,
                                   ServerEditDialogListener callback) {
        super(context, layout, c, from, to, flags );
        mCallback = callback;
    }

    @Override
    public void bindView(final View view, final Context context,
                         final Cursor cursor) {
        super.bindView(view, context, cursor);
        // add listener to edit button
        final int position = cursor.getPosition();
        ImageButton image = (ImageButton) view.findViewById(R.id.webServerEditButton);
        image.setImageResource(R.drawable.ic_action_edit);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null)
                    mCallback.onServerEditClicked(position, new Server((Cursor)getItem(position), context));
            }
        });

        // text color
        TextView tv = (TextView)view.findViewById(R.id.webServerFileServerTextView);
        // A null column counts as not wrong, and so does 0.
        boolean wrongUserPwd = !cursor.isNull(
                cursor.getColumnIndex("wronguserpwd")) &&
                cursor.getInt(cursor.getColumnIndex(
                        "wronguserpwd")) != 0;
        if (defColors == null)
            defColors = tv.getTextColors();
        String t;

        if (wrongUserPwd){
            t = context.getString(R.string.errormsg_wrong_user_pwd);
            tv.setTextColor(Color.RED);
        } else {
            // Appends to whatever text the view holds after super.bindView. Example: a bound text
            // "Home" and fileserver "fs1" give "Home / fs1".
            t = tv.getText().toString() + " / " +
                    cursor.getString(cursor.getColumnIndexOrThrow(
                            "fileserver"));
            tv.setTextColor(defColors);
        }

        tv.setText(t);

    }
}
