/*
 * An activity form for adding a server connection or editing an existing one, chosen by the MODE
 * extra; in edit mode the form values and the stored encrypted password come from the launch
 * intent. Saving runs through onSaveButtonClicked, which may first ask for the current password or
 * test the connection, and hands the request to a CommFragment that is found or added under a
 * fixed tag. Outcomes arrive as local broadcasts, which the inner DBIntentReceiver handles while
 * the activity is started by setting an activity result and finishing. In edit mode an
 * AsyncTaskLoader sums the size of the server's preview cache and recomputes it when that cache is
 * deleted.
 */
package de.alnofen.documenthub.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.components.data.CommFragment;
import de.alnofen.documenthub.components.data.PreviewExecutor;
import de.alnofen.documenthub.db.DocHubContract;
import de.alnofen.documenthub.db.FileServerDBHelper;
import de.alnofen.documenthub.net.BaseRequest;
import de.alnofen.documenthub.net.LocalTrustManager;
import de.alnofen.documenthub.net.SharepointsRequest;
import de.alnofen.documenthub.net.WSHostVerifier;
import de.alnofen.documenthub.util.FileSizeFormatter;
import de.alnofen.documenthub.util.Messages;
import de.alnofen.documenthub.xml.Server;

import java.io.File;
import java.net.HttpURLConnection;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements TextWatcher to keep the save button's enabled state in step with the form, and the
 * TrustCertDlg and VerifyPwdDialog callbacks to resume the save flow.
 */
public class ServerEditDialog extends Activity implements TextWatcher, TrustCertDlg.Callback, VerifyPwdDialog.Callback {
    private static final String TAG = "ServerEditDialog";

    /**
     * Intent extra key selecting the form mode; every read in this class defaults to MODE_EDIT, so
     * an intent without it opens the edit form.
     */
    public final static String MODE = "MODE";
    public final static int MODE_ADD = 0;
    public final static int MODE_EDIT = 1;

    /**
     * Created in onStart, then unregistered and cleared in onStop, so broadcasts are handled only
     * while the activity is started.
     */
    private DBIntentReceiver mDBObserver = null;

    /**
     * Fragment that carries out the connection test, save and delete requests. onCreate looks it
     * up by tag first, so a recreated activity reuses an existing instance instead of adding a
     * second one.
     */
    private CommFragment mCommFragment;
    private FileSizeFormatter mFormatter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be requested before setContentView; it enables the title-bar progress indicator
        // that showProgress toggles.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.dialog_serveredit);

        Intent startIntent = getIntent();

        final int mode = startIntent.getIntExtra(MODE, MODE_EDIT);

        mFormatter = new FileSizeFormatter();

        FragmentManager mgr = getFragmentManager();

        mCommFragment = (CommFragment)mgr.findFragmentByTag("WS_COMM_FRAGMENT");
        if (mCommFragment == null) {
            Log.d(TAG, "mCommFragment is null");
            mCommFragment = new CommFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(mCommFragment, "WS_COMM_FRAGMENT");
            transaction.commit();
        }

        EditText editName = (EditText) findViewById(R.id.serverform_name);

        EditText editWebServer = (EditText) findViewById(R.id.serverform_webserver);
        EditText editFileServer = (EditText) findViewById(R.id.serverform_fileserver);
        EditText editUser = (EditText) findViewById(R.id.serverform_user);

        Spinner extDeviceSpinner = (Spinner) findViewById(R.id.serverform_spinner_ext);
        // getServer stores the selected spinner position as extDeviceIdx, so the order of these
        // entries defines what each stored index means.
        List<String> spinnerArray =  new ArrayList<>();
        spinnerArray.add(getString(R.string.storage_arr_0));
        spinnerArray.add(getString(R.string.storage_arr_1));
        spinnerArray.add(getString(R.string.storage_arr_2));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, spinnerArray);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        extDeviceSpinner.setAdapter(adapter);

        View hintExtDeviceView = findViewById(R.id.serverform_use_sd_hint);

        EditText editPwd = (EditText) findViewById(R.id.serverform_pwd);

        if (mode == MODE_EDIT) {

            setTitle(R.string.serveredit_dlg_title_edit);

            // Edit mode fills the form from the intent extras. The password field stays empty
            // because only the encrypted bytes are passed, and getServer falls back to those bytes
            // while the field is empty.
            editName.setText(startIntent.getStringExtra("name"), TextView.BufferType.EDITABLE);
            editWebServer.setText(startIntent.getStringExtra("webserver"), TextView.BufferType.EDITABLE);
            editFileServer.setText(startIntent.getStringExtra("fileserver"), TextView.BufferType.EDITABLE);
            editUser.setText(startIntent.getStringExtra("user"), TextView.BufferType.EDITABLE);
            editPwd.setText("", TextView.BufferType.EDITABLE);

            Switch switchPwd = (Switch)findViewById(R.id.serverform_req_pwd);
            // When the extra is missing, a password is required; onSaveButtonClicked uses the same
            // default in its comparison.
            switchPwd.setChecked(startIntent.getBooleanExtra("required", true));

            final int extDeviceIdx = startIntent.getIntExtra("extdevice", 0);

            // A stored index beyond the list, for example 5 with three entries, falls back to 0.
            // The spinner is then disabled, so this form never changes an existing server's
            // storage location.
            extDeviceSpinner.setSelection(extDeviceIdx < adapter.getCount() ? extDeviceIdx : 0);
            extDeviceSpinner.setEnabled(false);

            if (hintExtDeviceView != null) {
                hintExtDeviceView.setVisibility(View.GONE);
            }

        } else {

            // MODE_ADD

            setTitle(R.string.serveredit_dlg_title_add);

            Switch switchPwd = (Switch)findViewById(R.id.serverform_req_pwd);
            switchPwd.setChecked(true);

            // One entry per storage volume with an app-specific files directory. The storage row
            // is shown only when at least one directory is returned; otherwise it keeps the
            // visibility set in the layout.
            File[] extFilesDirs = ContextCompat.getExternalFilesDirs(getApplicationContext(), null);

            if (extFilesDirs != null && extFilesDirs.length > 0) {
                TableRow row = (TableRow)findViewById(R.id.extStorageRow);
                if (row != null) {
                    row.setVisibility(View.VISIBLE);
                }

                // With a single volume the third option is dropped. ArrayAdapter.remove also
                // removes it from spinnerArray, the list the adapter wraps.
                if (extFilesDirs.length == 1) {
                    if (spinnerArray.size() == 3) {
                        adapter.remove(spinnerArray.get(2));
                    }
                }
            }
        }

        // All five fields report to afterTextChanged, which re-evaluates the save button after
        // each edit.
        editName.addTextChangedListener(this);
        editWebServer.addTextChangedListener(this);
        editFileServer.addTextChangedListener(this);
        editUser.addTextChangedListener(this);
        editPwd.addTextChangedListener(this);

        Button btnSave = (Button)findViewById(R.id.serveredit_save_button);

        // At start, name, web server, file server and user must all be non-empty. In add mode they
        // all start empty, so the button stays disabled until afterTextChanged enables it.
        btnSave.setEnabled( editName.getText().length() > 0 && editWebServer.getText().length() > 0
                && editFileServer.getText().length() > 0 && editUser.getText().length() > 0);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSaveButtonClicked();
            }
        });

        Button btnCancel = (Button)findViewById(R.id.serveredit_cancel_button);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel returns RESULT_CANCELED with no data, the same result the home button
                // gives in onOptionsItemSelected.
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });

        // load the size of cached files for the server (if in edit mode)
        if (mode == MODE_EDIT) {
            // Registers loader id 0 with this activity's LoaderManager. After a recreation,
            // initLoader reconnects to the existing loader and its cached size instead of starting
            // a new scan.
            getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Long>() {

                @Override
                public Loader onCreateLoader(int id, Bundle args) {
                    // The server id comes from the "_id" extra, defaulting to 0. The application
                    // context is passed so the loader and its receiver do not hold this activity
                    // instance.
                    return new CacheSizeLoader(getApplicationContext(),
                            getIntent().getIntExtra("_id", 0));
                }

                @Override
                public void onLoadFinished(Loader<Long> loader, Long data) {

                    TextView cacheView = (TextView) findViewById(R.id.textViewCacheSize);
                    if (cacheView != null) {
                        String cacheSizeStr = null;
                        // Only a positive size is shown; for 0 the text is set to null, which
                        // clears the view. data is never null because loadInBackground always
                        // returns a primitive sum.
                        if (data > 0) {
                            cacheSizeStr = getString(R.string.serveredit_dlg_cache_size,
                                    mFormatter.getSizeStr(data));
                        }

                        cacheView.setText(cacheSizeStr);
                    }
                }

                @Override
                public void onLoaderReset(Loader loader) {

                }

            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // Up navigation behaves like the cancel button.
        if (id == android.R.id.home) {
            setResult(RESULT_CANCELED, null);
            finish();
            return true;
        } else if (id == R.id.action_delete_prev) {
            // The server id defaults to 0 here and only a positive id is acted on, so a missing
            // extra just consumes the menu event.
            final int serverId = getIntent().getIntExtra("_id", 0);

            if (serverId > 0) {
                PreviewExecutor.deleteServerPreviewCache(this, serverId);
                Messages.displayMsgCenterLong(this, getString(R.string.serveredit_dlg_empty_cache_msg), false);
            }
            return true;
        } else if (id == R.id.action_delete_server) {
            onDeleteButtonClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        final int mode = getIntent().getIntExtra(MODE, MODE_EDIT);

        // The menu with the cache and server delete actions exists only in edit mode; returning
        // false in add mode means no menu is shown.
        if (mode == MODE_EDIT) {
            getMenuInflater().inflate(R.menu.menu_server, menu);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Chooses between verifying the password, testing the connection and saving directly, by
     * comparing the current form with the values the edit form was opened with.
     */
    protected void onSaveButtonClicked() {
        Intent intent = getIntent();

        final int mode = intent.getIntExtra(MODE, MODE_EDIT);

        if (mode == MODE_EDIT) {
            String webServer = intent.getStringExtra("webserver");
            String fileServer = intent.getStringExtra("fileserver");
            String user = intent.getStringExtra("user");

            byte[] pwd = intent.getByteArrayExtra("pwd");

            boolean pwdCheckRequired = intent.getBooleanExtra("required", true);

            boolean testConnection = false;
            boolean doVerifyPwd = false;

            Server srv = getServer();

            // Any change to the web server, file server or user (ignoring case), or to the
            // encrypted password bytes, forces a connection test before saving. Changes to the
            // name, storage index or password switch alone do not. Example: renaming "Home" to
            // "Office" and changing nothing else goes straight to saveConnection.
            if (!(equalsIgnoreCase(webServer, srv.webServer) && equalsIgnoreCase(fileServer, srv.fileServer) &&
                    equalsIgnoreCase(user, srv.user) && Arrays.equals(pwd, srv.encPassword))) {
                testConnection = true;
            }

            // Turning off the password requirement while keeping the same password needs the
            // current password first. Example: stored required=true, switch now off, field left
            // empty. getServer reuses the stored bytes, they match, and the verify dialog opens.
            // Typing a different password makes the bytes differ and skips this check.
            if (pwdCheckRequired && !srv.pwdRequired && Arrays.equals(pwd, srv.encPassword)) {
                doVerifyPwd = true;
            }

            if (doVerifyPwd) {
                showVerifyPwdDlg(false, testConnection);
            } else if (testConnection) {
                testConnection();
            } else {
                saveConnection();
            }
        } else {
            // A new server is always tested before it is saved.
            testConnection();
        }
    }

    @Override
    public void onPwdVerified(boolean success, boolean testconn) {
        if (success) {
            if (testconn) {
                testConnection();
            } else {
                saveConnection();
            }
        } else {
            // show the dialog again
            showVerifyPwdDlg(true, testconn);
        }
    }

    @Override
    public void onContinue() {
        onSaveButtonClicked();
    }

    private void testConnection() {
        // Save is disabled so a second tap cannot start a parallel request. It is re-enabled when
        // a test-connection broadcast for this server arrives. The fragment receives a fresh
        // snapshot of the form.
        Button btnSave = (Button) findViewById(R.id.serveredit_save_button);
        btnSave.setEnabled(false);
        showProgress(true);
        mCommFragment.testConnection(getServer(), this);
    }

    private void saveConnection() {
        // Always saves as an edit of the intent's id. It is reached only in edit mode, either
        // directly from onSaveButtonClicked or after a successful password check.
        Button btnSave = (Button) findViewById(R.id.serveredit_save_button);
        btnSave.setEnabled(false);
        showProgress(true);
        Server srv = getServer();

        mCommFragment.saveServer(true, srv.id, srv, this);
    }

    /**
     * notify marks a repeat after a wrong password, and both flags are added to the arguments only
     * when true. The stored encrypted password bytes are also handed to the dialog.
     */
    private void showVerifyPwdDlg(boolean notify, boolean testconn) {
        FragmentManager mgr = getFragmentManager();

        VerifyPwdDialog dlg = new VerifyPwdDialog();

        Bundle args = new Bundle();

        if (notify) {
            args.putBoolean(VerifyPwdDialog.ERROR, true);
        }

        if (testconn) {
            args.putBoolean(VerifyPwdDialog.TESTCONN, true);
        }

        args.putByteArray("pwd", getIntent().getByteArrayExtra("pwd"));

        dlg.setArguments(args);

        dlg.show(mgr, VerifyPwdDialog.class.getSimpleName());
    }

    /**
     * Null-tolerant, case-insensitive comparison: two nulls are equal, and null against a non-null
     * string is not. Example: (null, "a") evaluates "a".equalsIgnoreCase(null), which is false.
     */
    private static boolean equalsIgnoreCase(String string1, String string2) {
        if (string1 != null) {
            return string1.equalsIgnoreCase(string2);
        } else {
            return string2 != null ? string2.equalsIgnoreCase(string1) : true;
        }
    }

    /**
     * Builds a new Server from the current form on every call; nothing is cached, so each caller
     * sees the latest edits.
     */
    protected Server getServer() {
        Server srv = new Server(this);

        Intent intent = getIntent();

        EditText editName = (EditText) findViewById(R.id.serverform_name);

        EditText editWebServer = (EditText) findViewById(R.id.serverform_webserver);
        EditText editFileServer = (EditText) findViewById(R.id.serverform_fileserver);
        EditText editUser = (EditText) findViewById(R.id.serverform_user);
        EditText editPwd = (EditText) findViewById(R.id.serverform_pwd);

        Switch switchPwd = (Switch) findViewById(R.id.serverform_req_pwd);

        Spinner extDeviceSpinner = (Spinner) findViewById(R.id.serverform_spinner_ext);

        // Defaults to -1 when no id was passed, unlike the 0 default used when matching
        // broadcasts.
        srv.id = intent.getIntExtra("_id", -1);
        srv.name = editName.getText().toString();
        srv.webServer = editWebServer.getText().toString();
        srv.fileServer = editFileServer.getText().toString();

        // A blank file server is replaced by the serveredit_dlg_localhost_hint string resource, so
        // an empty field still yields a value.
        if (srv.fileServer == null || srv.fileServer.trim().isEmpty()) {
            srv.fileServer = getString(R.string.serveredit_dlg_localhost_hint);
        }

        final int selectedPos = extDeviceSpinner.getSelectedItemPosition();

        // INVALID_POSITION, meaning no selection, is stored as index 0.
        srv.extDeviceIdx = selectedPos != Spinner.INVALID_POSITION ? selectedPos : 0;

        srv.user = editUser.getText().toString();

        Editable pwd = editPwd.getText();

        // The characters are copied out with getChars rather than toString, so no String holding
        // the password is created here.
        char[] pwdChars = new char[pwd.length()];
        pwd.getChars(0, pwd.length(), pwdChars, 0);

        // An empty field means the current password is kept: the stored encrypted bytes from the
        // intent are reused, or null if that extra is absent.
        if (pwd.length() == 0)
            srv.encPassword = intent.getByteArrayExtra("pwd");
        else
            srv.setPassword( pwdChars);

        srv.pwdRequired = switchPwd.isChecked();

        return srv;
    }

    /**
     * Passes the typed password through setPassword on a temporary Server and compares the
     * resulting encPassword bytes with the "pwd" extra. Returns false if the field is not in the
     * layout.
     */
    protected boolean isValidPassword() {
        boolean valid = false;

        EditText editPwd = (EditText) findViewById(R.id.serverform_pwd);
        if (editPwd != null) {
            Editable pwd = editPwd.getText();

            final char[] givenPwd = new char[pwd.length()];
            pwd.getChars(0, pwd.length(), givenPwd, 0);

            Server tmpSrv = new Server(this);
            tmpSrv.setPassword(givenPwd);

            byte[] pwdHash = getIntent().getByteArrayExtra("pwd");

            valid = Arrays.equals(tmpSrv.encPassword, pwdHash);
        }

        return valid;
    }

    /**
     * Compares the web server the form was opened with, not the edited value, against the demo
     * server's address, ignoring case. A missing extra gives false.
     */
    protected boolean isDemoServer() {
        boolean demo = false;

        Server demoServer = Server.getDemoServer(this);

        String webServer = getIntent().getStringExtra("webserver");

        if (webServer != null) {
            if (webServer.equalsIgnoreCase(demoServer.webServer)) {
                demo = true;
            }
        }

        return demo;
    }

    /**
     * Asks for confirmation first; only the positive button calls deleteServer, and the cancel
     * button just closes the dialog.
     */
    protected void onDeleteButtonClicked() {
        AlertDialog.Builder confirm = new AlertDialog.Builder(this);

        EditText editServername = (EditText) findViewById(R.id.serverform_name);

        String servername = editServername.getText().toString();
        if (servername == null)
            servername = "";
        confirm.setMessage(String.format(getResources().getString(R.string.serveredit_dlg_confirm_delete), servername))
                .setPositiveButton(R.string.button_label_delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteServer();
                    }
                }).setNegativeButton(R.string.button_label_cancel, null);

        confirm.show();
    }

    /**
     * Shows progress and passes the intent's id, or -1 if it is missing, to the fragment. A delete
     * broadcast for that id is handled by DBIntentReceiver, which then finishes the activity.
     */
    protected void deleteServer() {
        Log.d(getClass().getSimpleName(), "delete confirmed");

        showProgress(true);

        final int id = getIntent().getIntExtra("_id", -1);

        mCommFragment.deleteServer(id, this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The receiver registers itself in its constructor, so creating it is enough to start
        // listening.
        mDBObserver = new DBIntentReceiver(this);

        Log.d(TAG, "on start");
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mDBObserver != null) {
            // Pairs with the registration in onStart; a result broadcast that arrives while the
            // activity is stopped is not seen here.
            LocalBroadcastManager.getInstance(this).unregisterReceiver( mDBObserver);
            mDBObserver = null;
        }

        Log.d(TAG, "on stop");
    }

    protected void enableSaveButton(boolean enable) {
        Button btnSave = (Button) findViewById(R.id.serveredit_save_button);
        if (btnSave != null) btnSave.setEnabled(enable);
    }

    /**
     * Toggles the indeterminate title progress requested in onCreate.
     */
    protected void showProgress(boolean show) {
        setProgressBarIndeterminateVisibility(show);
    }

    /**
     * Inner, non-static receiver, so it can update views, set the result and finish this activity.
     * It handles five actions: save results, delete results, connection-test results, untrusted
     * certificates and hostname mismatches.
     */
    protected class DBIntentReceiver extends BroadcastReceiver {
        public DBIntentReceiver(Context context) {
            //set up a receiver for database events
            IntentFilter filter = new IntentFilter(DocHubContract.WebServer.getDeleteAction());

            filter.addAction(DocHubContract.WebServer.getSaveAction());

            filter.addAction(SharepointsRequest.ACTION_CMD);

            filter.addAction(LocalTrustManager.getActionCmd());

            filter.addAction(WSHostVerifier.getAction());

            // Registered with LocalBroadcastManager, so only broadcasts sent through it inside
            // this app reach the receiver.
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A save result is ignored unless its "ID" extra matches this form's "_id", which is 0
            // when absent.
            if (intent.getAction().equals(DocHubContract.WebServer.getSaveAction())) {
                int status = 0;
                int serverId = -1;

                serverId = intent.getIntExtra("ID", -1);
                status = intent.getIntExtra("STATUS", 0);

                if (serverId == getIntent().getIntExtra("_id", 0)) {

                    EditText editServername = (EditText) findViewById(R.id.serverform_name);
                    String servername = editServername.getText().toString();

                    if (servername == null) {
                        servername = "";
                    }

                    showProgress(false);

                    Toast tst;

                    // Only HTTP 200 counts as success for the message. Either way the activity
                    // finishes with RESULT_OK, and the caller reads STATUS to tell the outcomes
                    // apart.
                    if (status == HttpURLConnection.HTTP_OK) {

                        String msg = String.format(getResources().getString(R.string.serveredit_dlg_save_success_msg), servername);

                        tst = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);

                    } else {
                        String msg = String.format(getResources().getString(R.string.serveredit_dlg_save_failed_msg), servername);

                        tst = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    }
                    tst.setGravity(Gravity.CENTER, 0, 0);
                    tst.show();

                    Intent resultIntent = new Intent();
                    // The save action string is added as a key with a null value, which marks the
                    // result as a save outcome without carrying data.
                    resultIntent.putExtra(DocHubContract.WebServer.getSaveAction(), (String)null);
                    resultIntent.putExtra("STATUS", status);
                    resultIntent.putExtra("SERVER_ID", serverId);

                    // required, name and extdevice are taken from the broadcast, not from the
                    // form, and passed on to the caller.
                    final boolean pwdRequired = intent.getBooleanExtra("required", false);
                    final String name = intent.getStringExtra("name");
                    final int extDeviceIdx = intent.getIntExtra("extdevice", 0);

                    resultIntent.putExtra("required", pwdRequired);
                    resultIntent.putExtra("name", name);
                    resultIntent.putExtra("extdevice", extDeviceIdx);

                    ServerEditDialog.this.setResult(RESULT_OK, resultIntent);

                    finish();
                }

            } else if (intent.getAction().equals(DocHubContract.WebServer.getDeleteAction())) {
                int status = 0;
                int serverId = -1;

                // Unlike the save branch, the delete result carries its id under "SERVER_ID".
                serverId = intent.getIntExtra("SERVER_ID", -1);
                status = intent.getIntExtra("STATUS", 0);

                if (serverId == getIntent().getIntExtra("_id", 0)) {

                    EditText editServername = (EditText) findViewById(R.id.serverform_name);
                    String servername = editServername.getText().toString();

                    if (servername == null) {
                        servername = "";
                    }

                    showProgress(false);

                    Toast tst;

                    if (status == HttpURLConnection.HTTP_OK) {

                        String msg = String.format(getResources().getString(R.string.serveredit_dlg_del_success_msg), servername);

                        tst = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);

                    } else {
                        String msg = String.format(getResources().getString(R.string.serveredit_dlg_del_failed_msg), servername);

                        tst = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    }
                    tst.setGravity(Gravity.CENTER, 0, 0);
                    tst.show();

                    Intent resultIntent = new Intent();
                    // Marks the result as a delete outcome, in the same way the save branch marks
                    // a save.
                    resultIntent.putExtra(DocHubContract.WebServer.getDeleteAction(), (String) null);
                    resultIntent.putExtra("STATUS", status);
                    resultIntent.putExtra("SERVER_ID", serverId);
                    ServerEditDialog.this.setResult(RESULT_OK, resultIntent);

                    finish();
                }

            } else if (intent.getAction().equals(SharepointsRequest.ACTION_CMD)) {
                int status = 0;
                int serverId = -1;

                String errormsg = null;
                String toastMsg = null;

                serverId = intent.getIntExtra("SERVER_ID", -1);
                status = intent.getIntExtra("STATUS", 0);
                errormsg = intent.getStringExtra("ERRORMSG");

                // Only connection tests for this form's server id are handled; other broadcasts
                // with this action are ignored.
                final boolean testConnection = intent.getBooleanExtra("TEST_CONN", false);

                if (testConnection &&
                        serverId == getIntent().getIntExtra("_id", 0)) {
                    // Every outcome first re-enables the button and hides progress, so the form
                    // can be corrected and saved again. The OK case then disables the button again
                    // while the save runs.
                    enableSaveButton(true);
                    showProgress(false);

                    switch (status) {
                        case BaseRequest.STATUS_OK:

                            // OK, now save the connection
                            enableSaveButton(false);
                            showProgress(true);

                            // The same branch serves both modes: it passes editMode false in add
                            // mode and true in edit mode, with the server id taken from the
                            // broadcast.
                            boolean editMode = getIntent().getIntExtra(MODE, MODE_EDIT) == MODE_EDIT;

                            mCommFragment.saveServer(editMode, serverId, getServer(), ServerEditDialog.this);

                            break;
                        case BaseRequest.STATUS_UNAUTHORIZED:
                            toastMsg = getString(R.string.errormsg_unknown_user_pwd);

                            break;
                        case BaseRequest.STATUS_IO_ERROR:
                            // shown at the input field instead of a toast
                            EditText editWebServer = (EditText) findViewById(R.id.serverform_webserver);

                            // Connection and SSL problems appear as an error marker on the web
                            // server field instead of a toast.
                            editWebServer.setError(getString(R.string.errormsg_host_not_found));

                            break;
                        case BaseRequest.STATUS_INCOMPATIBLE_PROT:
                            // For an incompatible protocol the message from the broadcast is shown
                            // as it is; if it is null, no toast appears.
                            toastMsg = errormsg;
                            break;
                        case BaseRequest.STATUS_SSL_ERROR:
                            final String sslErrormsg = getString(R.string.errormsg_ssl);

                            EditText editWebServer2 = (EditText) findViewById(R.id.serverform_webserver);

                            editWebServer2.setError(sslErrormsg);
                            break;
                        case BaseRequest.STATUS_OFFLINE:
                            toastMsg = getString(R.string.errormsg_offline);
                            break;
                        case BaseRequest.STATUS_BAD_REQUEST:
                            toastMsg = getString(R.string.errormsg_fileserver);
                            break;
                        default:
                            // Statuses at or above STATUS_SERVER_ERROR are reported as remote
                            // errors, with the broadcast's message appended when there is one. Any
                            // other unlisted status gets the generic unexpected-error text.
                            if (status >= BaseRequest.STATUS_SERVER_ERROR) {
                                String remoteError = getString(R.string.errormsg_remote_error);

                                if (errormsg != null) {
                                    toastMsg = remoteError + ": " + errormsg;
                                } else {
                                    toastMsg = remoteError + ".";
                                }
                            } else {
                                toastMsg = getString(R.string.errormsg_unexpected);
                            }
                            break;
                    }

                    // The OK, IO-error and SSL-error cases leave toastMsg null, so they show no
                    // toast.
                    if (toastMsg != null) {
                        Toast tst = Toast.makeText(context.getApplicationContext(), toastMsg, Toast.LENGTH_LONG);
                        tst.setGravity(Gravity.CENTER, 0, 0);
                        tst.show();

                        if (status != BaseRequest.STATUS_OK)
                            Log.d(TAG, "Test connection status: "+ status + " errmsg: " + errormsg);
                    }
                }
            } else if (intent.getAction().equals(LocalTrustManager.getActionCmd())) { // untrusted certificate

                // The key identifies the pending certificate in LocalTrustManager's request queue.
                String certKey = intent.getStringExtra(LocalTrustManager.CERT_KEY);

                String domain = intent.getStringExtra(LocalTrustManager.DOMAIN);

                if (domain == null) {
                    domain = "unknown";
                }

                Log.d(TAG, certKey + " domain: " + domain);

                // A key that is no longer queued yields null, and nothing is shown.
                X509Certificate cert = LocalTrustManager.getCertFromRequestQueue(certKey);

                if (cert != null) {
                    //ask user if certificate is ok
                    FragmentManager mgr = getFragmentManager();
                    // Looked up by tag, so repeated broadcasts while a trust dialog is open do not
                    // stack more dialogs.
                    Fragment dlg = mgr.findFragmentByTag(TrustCertDlg.class.getSimpleName());

                    if (dlg == null) { //no dialog opened so far
                        TrustCertDlg trustDlg = new TrustCertDlg();

                        Bundle args = new Bundle();
                        args.putString(TrustCertDlg.ARG_CERT_KEY, certKey);
                        args.putString(TrustCertDlg.ARG_SERVER_DOMAIN, domain);

                        trustDlg.setArguments(args);

                        trustDlg.show(mgr, TrustCertDlg.class.getSimpleName());
                    }
                }
            } else if (intent.getAction().equals(WSHostVerifier.getAction())) { // hostname mismatch
                // A hostname mismatch only produces a warning; the OK button has no action and
                // nothing is retried from here.
                AlertDialog.Builder warning = new AlertDialog.Builder(ServerEditDialog.this);

                warning.setTitle(getString(R.string.inv_host_dlg_title));

                warning.setMessage(getString(R.string.cert_dlg_hostname_mismatch));

                warning.setPositiveButton(R.string.button_label_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });
                warning.setIcon(android.R.drawable.ic_dialog_alert);

                warning.show();
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only name, web server and user must be non-empty here. An empty file server is filled in
        // by getServer, and an empty password keeps the stored one.
        EditText editName = (EditText) findViewById(R.id.serverform_name);

        EditText editWebServer = (EditText) findViewById(R.id.serverform_webserver);
        EditText editFileServer = (EditText) findViewById(R.id.serverform_fileserver);
        EditText editUser = (EditText) findViewById(R.id.serverform_user);
        EditText editPwd = (EditText) findViewById(R.id.serverform_pwd);

        enableSaveButton(editName.getText().length() > 0 && editWebServer.getText().length() > 0
                && editUser.getText().length() > 0);
    }

    /**
     * Sums a server's preview file sizes on a background thread and caches the last result in
     * mSize. It reloads when a preview-deletion broadcast for the same server arrives.
     */
    public static class CacheSizeLoader extends AsyncTaskLoader<Long> {

        /**
         * -1 means nothing has been loaded yet; any real result is 0 or more.
         */
        private long mSize = -1;
        private int mServerId;
        private DBIntentReceiver mObserver;

        public CacheSizeLoader(Context context, int serverId) {
            super(context);

            mServerId = serverId;
            mObserver = null;
        }

        @Override
        public Long loadInBackground() {

            long localSize = 0;

            Log.d(TAG, "load in background ...");
            try {

                // The server's database helper supplies the preview directory; any failure here or
                // while listing is caught below.
                FileServerDBHelper dbHelper = FileServerDBHelper.getInstance(getContext(), mServerId);

                File previewDir = dbHelper.getPreviewFileDir();

                // Only direct entries of the directory are summed; a subdirectory adds File.length
                // of its own entry, not the size of its contents.
                if (previewDir.exists()) {
                    File[] previewFiles = previewDir.listFiles();
                    for (File f : previewFiles) {
                        localSize += f.length();
                    }
                }

            } catch (Exception e) {
                // The failure is logged and the sum so far is returned (0 if nothing was summed),
                // so the result is never null.
                Log.d(TAG, "cache size calc failed", e);
            }

            return localSize;
        }

        @Override
        public void deliverResult(Long data) {
            // The value is cached even while the loader is stopped, so the next onStartLoading can
            // deliver it at once.
            mSize = data;

            if (isStarted()) {
                Log.d(TAG, "deliver result");
                super.deliverResult(data);
            }
        }

        @Override
        protected void onStartLoading() {
            // Delivers the cached size at once, registers the deletion receiver once per loader
            // lifetime, and starts a scan if content changed while stopped or nothing has been
            // loaded yet.
            if (mSize != -1) {
                deliverResult(mSize);
                Log.d(TAG, "deliver cached result");
            }

            if (mObserver == null) {
                mObserver = new DBIntentReceiver(this);
            }

            if (takeContentChanged() || mSize == -1) {
                // Example: if the preview cache is deleted while the activity is stopped,
                // onContentChanged only flags the change; on restart takeContentChanged returns
                // true and the size is recomputed.
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            cancelLoad();
            // A cancelled load's result goes to onCanceled instead of deliverResult, so mSize
            // keeps its previous value.
            Log.d(TAG, "onStopLoading()");
        }

        @Override
        public void onCanceled(Long data) {
            super.onCanceled(data);
        }

        @Override
        protected void onReset() {
            super.onReset();

            // Ensure the loader is stopped
            onStopLoading();

            // Clearing the cache forces a fresh scan if the loader is started again.
            mSize = -1;

            // The Loader is being reset, so we should stop monitoring for changes.
            if (mObserver != null) {
                // Unregistered on the loader's context, the same context the receiver constructor
                // used to register.
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mObserver);
                mObserver = null;
            }
        }

        /**
         * Static receiver for the loader that holds the loader, not the activity, and listens only
         * for DELETE_PREVIEW_ACTION.
         */
        public static class DBIntentReceiver extends BroadcastReceiver {

            final CacheSizeLoader mLoader;

            public DBIntentReceiver(CacheSizeLoader loader) {
                mLoader = loader;

                IntentFilter filter = new IntentFilter(PreviewExecutor.DELETE_PREVIEW_ACTION);

                LocalBroadcastManager.getInstance(loader.getContext()).
                        registerReceiver(this, filter);
            }

            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals(PreviewExecutor.DELETE_PREVIEW_ACTION)) {
                    int serverId = intent.getIntExtra("SERVER_ID", -1);

                    // Deletions for other servers are ignored. onContentChanged reloads at once if
                    // the loader is started; otherwise it flags the change for the next start.
                    if (serverId == mLoader.mServerId) {
                        mLoader.onContentChanged();
                    }
                }
            }
        }
    }
}
