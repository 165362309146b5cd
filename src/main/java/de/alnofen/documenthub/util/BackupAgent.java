/*
 * Backs up and restores the app's installation id, a change timestamp and the list of configured
 * servers through Android's key/value backup. onBackup reads the 8-byte timestamp left in the
 * previous state file and compares it with the one kept in the "bckup_lastupdated" preferences.
 * When they differ, or when there is no state yet, it sends each item as a separate entity through
 * writeElem, and it always records the timestamp as the new state. onRestore reads the same keys
 * back, deserializes the server list through a class-name filter, reinserts the servers in one
 * transaction and rebuilds the app preferences from the first server.
 */
package de.alnofen.documenthub.util;

import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FullBackupDataOutput;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import de.alnofen.documenthub.db.DocHubContract;
import de.alnofen.documenthub.db.DocHubDBHelper;
import de.alnofen.documenthub.xml.Server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Date;

public class BackupAgent extends android.app.backup.BackupAgent {
    private static final String TAG = BackupAgent.class.getSimpleName() + "_L";
    private static final String SERVERLIST = "SERVERLIST_T3";

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        FileInputStream instream = new FileInputStream( oldState.getFileDescriptor() );
        DataInputStream in = new DataInputStream( instream );
        boolean doUpdate = true;
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("bckup_lastupdated", MODE_PRIVATE);
        Date nowTS = null;
        // When no timestamp has been stored, the current time is used instead, so the comparison
        // below differs from any earlier state and a backup is written.
        long ts = new Date( prefs.getLong( "bckup_lastupdated", 0 ) ).getTime();
        if( ts == 0 ) {
            nowTS = new Date();
            ts = nowTS.getTime();
        }
        try {
            // The state file holds only the long written at the end of onBackup or onRestore. An
            // empty file throws an EOFException, which leaves doUpdate true.
            long stateTS = in.readLong();
            doUpdate = stateTS != ts;
        } catch (IOException e) {
            // no previous state yet: create the backup
        }
        Log.d( TAG, "onBackup() " );

        try {
            // only create new backup file if data has been changed!
            if( doUpdate ) {
                SharedPreferences appPrefs = getSharedPreferences( "preferences", MODE_PRIVATE );
                String appID = appPrefs.getString("APP_ID", null);

                // Each entity uses a fixed key that onRestore matches: the timestamp as an 8-byte
                // long, the id as a writeUTF string and the servers as a serialized ArrayList.
                writeElem( "bckup_lastupdated", ts, data );
                // A missing id writes no entity: onRestore cannot read a string from an empty one.
                if( appID != null )
                    writeElem( "APP_ID", appID, data );

                // Every row of the server table becomes a Server object, and the cursor is closed
                // in finally even when building an item throws.
                SQLiteDatabase db = DocHubDBHelper.getInstance( getApplicationContext() ).getReadableDatabase();
                Cursor c = null;
                ArrayList<Server> result = new ArrayList<Server>();
                try {
                    c = db.query( "server", DocHubContract.WebServer.PROJECTION, null, null, null, null, null );
                    while ( c.moveToNext() ) {
                        Server item = new Server( c, getApplicationContext() );
                        result.add( item );
                    }
                } finally {
                    if ( c != null )
                        c.close();
                }
                // An empty list writes no entity, so a restore from this backup leaves the server
                // table untouched.
                if( result.size() > 0 )
                    writeElem( SERVERLIST, result, data );
            }

            // The new state is written whether or not entities were sent, so the next onBackup
            // compares against this same timestamp. An exception anywhere above jumps to the catch
            // and skips this write.
            FileOutputStream outstream = new FileOutputStream( newState.getFileDescriptor() );
            DataOutputStream out = new DataOutputStream (outstream);
            out.writeLong(ts);

            Log.d( TAG, "onBackup() successful " );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Encodes one value into a byte buffer by type: a String through writeUTF (a 2-byte length
     * plus modified UTF-8), a Long as 8 big-endian bytes and an ArrayList through Java
     * serialization. Any other type yields a zero-length entity. The header carries the exact byte
     * count.
     */
    protected void writeElem(String key, Object elem, BackupDataOutput data) throws IOException {
        ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
        DataOutputStream oStream = new DataOutputStream( bufStream );
        if( elem instanceof String )
            oStream.writeUTF( (String) elem);
        else if( elem instanceof Long )
            oStream.writeLong( (Long)elem );
        else if( elem instanceof ArrayList ) {
            try {
                ObjectOutputStream objStream = new ObjectOutputStream( bufStream );
                objStream.writeObject( elem );
            } catch ( Exception e ) {
                e.printStackTrace();
                // Rethrowing hands the failure to onBackup's catch, so no entity is sent for the
                // list and the state file is not updated.
                throw e;
            }
            Log.d( TAG, "backup server written: " + ( (ArrayList) elem ).size() + " entries. ");
        }
        byte[] buffer = bufStream.toByteArray();
        int len=buffer.length;
        data.writeEntityHeader( key, len );
        data.writeEntityData(buffer,len);
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState ) throws IOException {
        Log.d( TAG, "onRestore()" );
        String key;
        byte[] buffer;
        ArrayList<Server> serverList = new ArrayList<>();
        long bckup_ts = 0L;
        String appID = null;
        // Entities arrive in any order, and each matched key reads its full dataSize bytes so that
        // the next header lines up.
        while (data.readNextHeader()) {
            key = data.getKey();
            int dataSize = data.getDataSize();
            Log.d(TAG, "restore server: found key: " + key + " dataSize: " + dataSize );

            if( "bckup_lastupdated".equals( key ) ) {
                buffer = new byte[dataSize];
                data.readEntityData(buffer, 0, dataSize);
                ByteArrayInputStream baStream = new ByteArrayInputStream(buffer);
                DataInputStream in = new DataInputStream(baStream);
                bckup_ts = in.readLong();
            }
            else if( "APP_ID".equals( key ) ) {
                buffer = new byte[dataSize];
                data.readEntityData(buffer, 0, dataSize);
                ByteArrayInputStream baStream = new ByteArrayInputStream(buffer);
                DataInputStream in = new DataInputStream(baStream);
                appID = in.readUTF();
            }
            else if( key.startsWith( SERVERLIST ) ) {
                buffer = new byte[dataSize];
                data.readEntityData(buffer, 0, dataSize);
                ByteArrayInputStream baStream = new ByteArrayInputStream(buffer);
                // resolveClass is consulted for each class descriptor in the stream, including the
                // list and its element types. A name that isRestorableClass rejects raises
                // ClassNotFoundException, and the catch below then skips the entry with serverList
                // left empty.
                ObjectInputStream in = new ObjectInputStream(baStream) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        if( !isRestorableClass( desc.getName() ) )
                            throw new ClassNotFoundException( desc.getName() );
                        return super.resolveClass( desc );
                    }
                };
                try {
                    Object obj = in.readObject();
                    if( obj instanceof ArrayList) {
                        serverList = (ArrayList<Server>) obj;
                    }
                } catch (ClassNotFoundException e) {
                    // unknown content: ignore this entry
                }
            }
            else {
                // Keys not handled above are skipped so that the reader advances to the next
                // header.
                data.skipEntityData();
            }
        }

        if( serverList.size() > 0 ) {
            SQLiteDatabase db = DocHubDBHelper.getInstance( getApplicationContext() ).getWritableDatabase();

            Server demoServ = Server.getDemoServer( getApplicationContext() );
            // All inserts share one transaction. An exception from any server is logged,
            // setTransactionSuccessful is never reached, and endTransaction rolls back every
            // insert of this restore.
            db.beginTransaction();
            try {
                for (Server serv : serverList) {
                    Log.d( TAG, "restore server: " + serv.name + " " + serv.webServer );
                    serv.lastSync = null;
                    // Only an entry whose name and user both match the built-in demo server gets
                    // the demo's encrypted password. Every other server is inserted without a
                    // password.
                    if( serv.name.equals( demoServ.name ) && serv.user.equals( demoServ.user ) )
                        serv.encPassword = demoServ.encPassword;
                    else
                        serv.setPassword( null );
                    DocHubDBHelper.insertServer( db, serv );
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.d(TAG, "insert failed:  ", e);
            } finally {
                db.endTransaction();
            }
        }
        // restore prefs
        SharedPreferences prefs = getSharedPreferences( "preferences", MODE_PRIVATE );
        SharedPreferences.Editor editor = prefs.edit();
        if( appID != null ) {
            editor.putString("APP_ID", appID);
        }
        // The current-server preference entries come from the first entry of the restored list.
        if( serverList.size() > 0 ) {
            Server s = serverList.get( 0 );
            editor.putInt( "SERVER_ID", s.id );
            editor.putString( "SERVER_NAME", s.name );
            editor.putBoolean( "PWD_REQ", s.pwdRequired );
            editor.putInt( "SERVER_ISEXT", s.extDeviceIdx );
        }
        editor.commit();

        // The restored timestamp becomes the state for the next onBackup, or 0 when no timestamp
        // entity arrived.
        FileOutputStream outstream = new FileOutputStream( newState.getFileDescriptor() );
        DataOutputStream out = new DataOutputStream (outstream);
        out.writeLong( bckup_ts );
        Log.d( TAG, "onRestore() succ" );
    }

    /**
     * Strips array prefixes and the L...; wrapper, then accepts primitive arrays, the app's
     * package tree, and classes sitting directly in java.lang or java.util. For example,
     * "[Ljava.lang.String;" becomes "java.lang.String" and passes, and "[I" reduces to "I" and
     * passes.
     */
    private static boolean isRestorableClass(String name) {
        String n = name;
        while( n.startsWith( "[" ) )
            n = n.substring( 1 );
        if( n.length() == 1 )
            return true; // array of primitives
        if( n.startsWith( "L" ) && n.endsWith( ";" ) )
            n = n.substring( 1, n.length() - 1 );
        if( n.startsWith( "de.alnofen.documenthub." ) )
            return true;
        return isInPackage( n, "java.lang." ) || isInPackage( n, "java.util." );
    }

    /**
     * Returns true only when the name starts with pkg and has no further dot after it.
     * "java.util.ArrayList" passes, while "java.util.concurrent.ConcurrentHashMap" does not.
     */
    private static boolean isInPackage(String name, String pkg) {
        return name.startsWith( pkg ) && name.indexOf( '.', pkg.length() ) < 0;
    }

    @Override
    public void onFullBackup(FullBackupDataOutput data) throws IOException {
        Log.d( TAG, "onFullBackup()" );
        super.onFullBackup(data);
    }
}
