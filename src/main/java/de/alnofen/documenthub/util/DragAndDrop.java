/*
 * Turns a set of selected row ids into content URIs and starts a drag that other apps can receive.
 * startDragAndDrop queries the rows in a background AsyncTask. Received files come from the
 * "recfiles" table of the main database, and downloads come from the "files" table of the
 * per-server database, keeping only completed downloads. onPostExecute then packs the URIs into
 * one ClipData on the main thread and starts the drag with a FileDragShadowBuilder sized by the
 * URI count.
 */
package de.alnofen.documenthub.util;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.db.DocHubContract;
import de.alnofen.documenthub.db.DocHubDBHelper;
import de.alnofen.documenthub.db.FileProvider;
import de.alnofen.documenthub.db.FileServerContract;
import de.alnofen.documenthub.db.FileServerDBHelper;
import de.alnofen.documenthub.net.ReceivedFiles;
import de.alnofen.documenthub.xml.FileItem;

import java.util.ArrayList;
import java.util.Set;

/**
 * helper class for drag and drop stuff
 */
public class DragAndDrop {

    /**
     * starts the drag&drop progress with a DragShadowBuilder for the DocHub downloaded files<br>
     * the DragShadowBuilder may display a bitmap of the file type symbol if selected is not exactly one element
     * @param selected  IDs of the selected DB-items
     * @param parentView    view the drag&drop is started from
     * @param server    server ID
     * @param context   (app) context
     */
    public static void startDragDownloadedFiles(Set<Long> selected, View parentView, int server, Context context ){
        startDragAndDrop( selected, parentView, server, context, false );
    }

    /**
     * starts the drag&drop progress with a DragShadowBuilder for the DocHub received files<br>
     * the DragShadowBuilder may display a bitmap of the file type symbol if selected is not exactly one element
     *
     *
     * @param selected  IDs of the selected DB-items
     * @param parentView    view the drag&drop is started from
     * @param context   (app) context
     */
    public static void startDragReceivedFiles(Set<Long> selected, View parentView, Context context ){
        // Received files pass server 0, which then appears in every URI built for them.
        startDragAndDrop( selected, parentView, 0, context, true );
    }

    public static void startDragAndDrop(Set<Long> selected, final View parentView, final int server, final Context context, final boolean receivedFile ){
        // A null or empty selection starts no task and no drag.
        if( selected != null && selected.size() > 0 ){
            Long[] selArr = new Long[selected.size()];
            selArr = selected.toArray( selArr );
            AsyncTask<Long, Integer, ArrayList<Uri>> task = new AsyncTask<Long, Integer, ArrayList<Uri>>() {
                @Override
                protected ArrayList<Uri> doInBackground(Long... selArr) {
                    ArrayList<Uri> uriList = new ArrayList<Uri>();
                    if( selArr != null && selArr.length > 0 ){
                        Cursor c = null;
                        StringBuilder sb = new StringBuilder();
                        sb.append( selArr[0] );
                        // The ids are joined into an IN list, so {3, 7, 9} yields "_id in
                        // (3,7,9)". As Long values they add only digits and minus signs to the
                        // SQL.
                        for( int i=1; i < selArr.length; i++ ){
                            sb.append( "," ).append( selArr[i] );
                        }
                        if( receivedFile ) {
                            final String whereIn = "_id in (" + sb.toString() + ")";
                            SQLiteDatabase db = DocHubDBHelper.getInstance( context ).getReadableDatabase();
                            try {
                                // Every received-file row that is found becomes a URI, with no
                                // state check.
                                c = db.query(   "recfiles",
                                        DocHubContract.ReceivedFiles.PROJECTION,
                                        whereIn,
                                        null, null, null, null );
                                while ( c.moveToNext() ) {
                                    ReceivedFiles.Element e = new ReceivedFiles.Element( c );
                                    Uri uri = FileProvider.buildFileURI( server, e.id, e.name, "de.alnofen.documenthub.fileprovider" );
                                    uriList.add( uri );
                                }
                            } finally {
                                if( c!=null )
                                    c.close();
                            }
                        } else {
                            final String whereIn = "_id in (" + sb.toString() + ")";
                            // Downloaded files live in a separate database for each server, opened
                            // by server id.
                            SQLiteDatabase db = FileServerDBHelper.getInstance( context, server ).getReadableDatabase();
                            try {
                                c = db.query( "files",
                                        FileServerContract.Files.PROJECTION,
                                        whereIn,
                                        null, null, null, null );
                                while ( c.moveToNext() ) {
                                    FileItem e = new FileItem( c );
                                    // only completely downloaded files can be dragged
                                    if ( e.downloadState == FileItem.DWL_COMPLETE ) {
                                        // Each URI combines the server id, the row id and the file
                                        // name under the app's file provider authority.
                                        Uri uri = FileProvider.buildFileURI( server, e._id, e.name, "de.alnofen.documenthub.fileprovider" );
                                        uriList.add( uri );
                                    }
                                }
                            } finally {
                                if ( c != null )
                                    c.close();
                            }
                        }
                    }

                    return uriList;
                }

                @Override
                protected void onPostExecute( ArrayList<Uri> uriList ) {
                    super.onPostExecute( uriList );
                    if( uriList == null )
                        return;

                    // When no row qualified, for example when every selected download is
                    // incomplete, no drag starts.
                    if( uriList.size() > 0 ) {
                        String label = context.getResources().getString(R.string.dragndrop_clip_label);
                        ContentResolver cr = context.getContentResolver();
                        // The first URI creates the ClipData, and the resolver lets ClipData look
                        // up that URI's MIME type. The remaining URIs are appended as plain items.
                        final ClipData dragData = ClipData.newUri( cr, label, uriList.get(0) );

                        for( int i=1; i < uriList.size(); i++ ){
                            dragData.addItem( new ClipData.Item( uriList.get(i) ) );
                        }
                        label = context.getResources().getString(R.string.app_name);
                        // The shadow is sized by the number of URIs actually dragged, not by the
                        // size of the selection.
                        FileDragShadowBuilder shadow = new FileDragShadowBuilder( parentView, uriList.size() );

                        // DRAG_FLAG_GLOBAL lets views in other apps receive the drop, and
                        // DRAG_FLAG_GLOBAL_URI_READ grants them read access to the URIs. The app
                        // name is passed as the drag's local state.
                        parentView.startDragAndDrop(dragData, shadow, label, View.DRAG_FLAG_GLOBAL | View.DRAG_FLAG_GLOBAL_URI_READ );
                    }
                }
            };
            // doInBackground runs off the main thread and onPostExecute runs back on it, so the
            // view is touched only from the main thread.
            task.execute(selArr);
        }
    }
}
