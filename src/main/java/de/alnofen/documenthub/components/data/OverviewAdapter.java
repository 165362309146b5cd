/*
 * Builds the rows of an overview list: a top header, one row per sharepoint from a cursor, then a
 * local files header followed by four local file entries. Fixed rows live in a map keyed 0 to 5,
 * where keys 0 and 1 are headers. Cursor rows are slotted in between those two headers, so every
 * position past the sharepoints first has the cursor row count subtracted. Callers hand in cursors
 * through changeCursor or swapCursor, and getView picks a layout per row from getItemViewType.
 */
package de.alnofen.documenthub.components.data;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.xml.Sharepoint;

import java.util.HashMap;
import java.util.HashSet;

public class OverviewAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Cursor mSharepoints;
    /**
     * Keys of mItems that are rendered as headers and do not take clicks.
     */
    private HashSet<Integer> mHeader;
    /**
     * Fixed row texts by key: 0 is the top header, 1 the local files header, and 2 to 5 the local
     * entries under the LF_ constants.
     */
    private HashMap<Integer, String> mItems;
    private boolean mNoServer;
    /**
     * Position of the first sharepoint row, right after the top header at position 0.
     */
    private static int SHAREPOINT_START = 1;

    public OverviewAdapter(Context ctx, int serverId) {
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSharepoints = null;
        mHeader = new HashSet<>();
        mItems = new HashMap<>();
        // With no server, an id below 1, header 0 carries a no-server message instead of the
        // sharepoints label.
        mNoServer = serverId < 1;
        if (mNoServer) {
            mItems.put(0, ctx.getResources().getString(R.string.no_server_selected));
            mHeader.add(0);
        } else {
            mItems.put(0, ctx.getResources().getString(R.string.sharepoints_label));
            mHeader.add(0);
        }
        mItems.put(1, ctx.getResources().getString(R.string.local_files_label));
        mHeader.add(1);

        // These keys equal the LF_ constants, so getItemId for a local row yields the value
        // getView compares to choose its icon.
        mItems.put(LF_FAVOURITES, ctx.getResources().getString(R.string.local_files_favorites));
        mItems.put(LF_DOWNLOADS, ctx.getResources().getString(R.string.local_files_downloads_label));
        mItems.put(LF_UPLOADS, ctx.getResources().getString(R.string.local_files_uploads_label));
        mItems.put(LF_RECEIVED, ctx.getResources().getString(R.string.local_files_received_label));

    }

    @Override
    public int getCount() {
        // The map always holds six rows, so three sharepoints give nine positions, 0 to 8.
        int nCursor = mSharepoints == null ? 0 : mSharepoints.getCount();
        return mItems.size() + nCursor;
    }


    public void changeCursor(Cursor cursor) {
        // Unlike swapCursor, this closes the replaced cursor.
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    public Cursor swapCursor(Cursor newCursor) {
        // Handing in the current cursor again returns null, so changeCursor does not close the
        // cursor still in use.
        if (newCursor == mSharepoints) {
            return null;
        }
        Cursor oldCursor = mSharepoints;

        mSharepoints = newCursor;
        if (newCursor != null) {
                notifyDataSetChanged();
        }
        else {
                notifyDataSetChanged();
        }
        return oldCursor;
    }

    @Override
    public Object getItem(int i) {
        // With three sharepoints, positions 1 to 3 map to cursor rows 0 to 2 and position 4 maps
        // back to map key 1; with no cursor or an empty one, positions are map keys directly.
        if (mSharepoints != null && mSharepoints.getCount() != 0 &&
                    i >= SHAREPOINT_START) {
            if (i < SHAREPOINT_START + mSharepoints.getCount()) {
                // Returns the shared cursor moved to the row, so the caller must read it before
                // another lookup moves it again.
                return mSharepoints.moveToPosition(i  - SHAREPOINT_START) ? mSharepoints : null;

            }  else {
                return mItems.get( i - mSharepoints.getCount());
            }
        }
        return mItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        if (mSharepoints != null && mSharepoints.getCount() != 0 &&
                i >= SHAREPOINT_START) {
            if (i < SHAREPOINT_START + mSharepoints.getCount()) {
                Cursor cursor = (Cursor)getItem(i);
                Sharepoint shp = new Sharepoint(cursor);
                return shp._id;
            }  else {
                // Past the sharepoints the id is the map key, e.g. position 5 with three
                // sharepoints gives 2, LF_FAVOURITES.
                return i - mSharepoints.getCount();
            }
        }
        return i;
    }

    @Override
    public boolean isEnabled(int position) {
        // Both header rows, including the no-server message, ignore clicks.
        return getItemViewType(position) != VIEWTYPE_HEADER;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        // A recycled view already matches this row's type because the list reuses views per
        // getItemViewType, so its holder keeps the type set here.
        if (convertView == null) {
            int viewType = getItemViewType(i);
            holder = new ViewHolder();
            holder.type = viewType;
            switch (viewType) {
                case VIEWTYPE_HEADER:
                    // With no server the top header reuses the sharepoint row layout for its
                    // message instead of the header layout.
                    if (i == 0 && mNoServer) {
                        convertView = mInflater.inflate(R.layout.fragment_overview_sharepoints_row2, viewGroup, false);
                        holder.item1 = convertView.findViewById(R.id.sharepointNameTextView);
                    } else {
                        convertView = mInflater.inflate(R.layout.fragment_overview_header_row, viewGroup, false);
                        holder.item1 = convertView.findViewById(R.id.overviewHeaderTitle);
                    }
                    break;
                case VIEWTYPE_ITEM_SHARE:
                    convertView = mInflater.inflate(R.layout.fragment_overview_sharepoints_row2, viewGroup, false);
                    holder.item1 = convertView.findViewById(R.id.sharepointNameTextView);
                    break;
                case VIEWTYPE_ITEM_SHARE_COMMENT:
                    convertView = mInflater.inflate(R.layout.fragment_overview_sharepoints_row, viewGroup, false);
                    holder.item1 = convertView.findViewById(R.id.sharepointNameTextView);
                    holder.item2 = convertView.findViewById(R.id.sharepointComment);
                    break;
                case VIEWTYPE_ITEM_LOCAL_FILES:
                    convertView = mInflater.inflate(R.layout.fragment_overview_local_files_row, viewGroup, false);
                    holder.item1 = convertView.findViewById(R.id.localFilesItemTextView);
                    holder.imageView = convertView.findViewById(R.id.localFilesImageView);
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        switch(holder.type) {
            case VIEWTYPE_HEADER:
                holder.item1.setText((String) getItem(i));
                break;
            case VIEWTYPE_ITEM_LOCAL_FILES:
                holder.item1.setText((String) getItem(i));
                long id = this.getItemId(i);
                if (id == LF_DOWNLOADS) holder.imageView.setImageResource(R.drawable.ic_file_downloads);
                else if (id == LF_UPLOADS) holder.imageView.setImageResource(R.drawable.ic_file_uploads);
                else if (id == LF_RECEIVED) holder.imageView.setImageResource(R.drawable.ic_received_files);
                else if (id == LF_FAVOURITES) holder.imageView.setImageResource(R.drawable.ic_action_favorite_border);
                break;
            case VIEWTYPE_ITEM_SHARE_COMMENT:
                // getItem positions the cursor, and Sharepoint reads its fields from that current
                // row.
                Cursor cursor = (Cursor)getItem(i);
                Sharepoint shp = new Sharepoint(cursor);
                holder.item1.setText(shp.name);
                holder.item2.setText(shp.comment);
                break;
            case VIEWTYPE_ITEM_SHARE:
                Cursor c2 = (Cursor)getItem(i);
                Sharepoint shp2 = new Sharepoint(c2);
                holder.item1.setText(shp2.name);
                break;
        }
        return convertView;
    }

    @Override
    public int getItemViewType(int pos) {

        // Within the sharepoint block, position 0 is the top header and each later row picks the
        // comment layout only when its comment is non-empty.
        if (mSharepoints != null && mSharepoints.getCount() != 0) {
            if (pos < SHAREPOINT_START + mSharepoints.getCount()) {
                if (pos >= SHAREPOINT_START) {
                    Cursor c = (Cursor)getItem(pos);
                    Sharepoint shp = new Sharepoint(c);
                    if (shp.comment != null && shp.comment.length() > 0)
                        return VIEWTYPE_ITEM_SHARE_COMMENT;
                    else
                        return VIEWTYPE_ITEM_SHARE;
                }
                return VIEWTYPE_HEADER;
            }  else {
                // Past the sharepoints the shifted position is a map key, so key 1 comes out as
                // the local files header.
                int i = pos - mSharepoints.getCount();
                if (i == -1)
                    return -1;
                if (mHeader.contains(i))
                    return VIEWTYPE_HEADER;
                return VIEWTYPE_ITEM_LOCAL_FILES;
            }
        }
        // Without sharepoint rows positions are map keys, so 0 and 1 are headers and 2 to 5 local
        // entries.
        if (mHeader.contains(pos))
            return VIEWTYPE_HEADER;
        else
            return VIEWTYPE_ITEM_LOCAL_FILES;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover all four VIEWTYPE_ values, which run 0 to 3, for view recycling to keep
        // layouts apart.
        return 4;
    }

    public static final int VIEWTYPE_HEADER = 0;
    public static final int VIEWTYPE_ITEM_SHARE = 1;
    public static final int VIEWTYPE_ITEM_SHARE_COMMENT = 2;
    public static final int VIEWTYPE_ITEM_LOCAL_FILES = 3;

    /**
     * Keys into mItems and the ids getItemId returns for local rows; they start at 2 because 0 and
     * 1 are headers.
     */
    public static final int LF_FAVOURITES = 2;
    public static final int LF_DOWNLOADS = 3;
    public static final int LF_UPLOADS = 4;
    public static final int LF_RECEIVED = 5;
    private static class ViewHolder {
        public TextView item1;
        public TextView item2;
        public ImageView imageView;
        public int type;
    }

}
