/*
 * Intent helpers for viewing, sharing and importing files. Stored files are addressed by
 * FileProvider content URIs built from the server id, file id and title. MIME types come from the
 * ContentResolver, falling back to application/octet-stream. The view and send methods act only
 * when the DocumentHub callback is also an Activity. The import flow runs in two steps:
 * uploadExternalFileDlg opens a picker, then handleExternalFileDlgResult turns the picked URIs
 * into upload jobs for the folder named in the fragment's arguments.
 */
package de.alnofen.documenthub.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.components.DocumentHub;
import de.alnofen.documenthub.db.FileProvider;

import java.util.ArrayList;

public class Share {

    /**
     * Does nothing unless the callback is an Activity. The read-URI grant lets the chosen viewer
     * open the content URI without holding its own permission.
     */
    public static void viewFile(DocumentHub callback, int serverId, long id, String title) {
        if(callback != null && callback instanceof Activity) {
            Activity activity = (Activity) callback;
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = FileProvider.buildFileURI(serverId, id, title, "de.alnofen.documenthub.fileprovider");
            String mime = activity.getContentResolver().getType(uri);
            if(mime == null) mime = "application/octet-stream";
            intent.setDataAndType(uri, mime);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The check runs first because starting an intent that no app handles throws
            // ActivityNotFoundException. Instead, a centred long toast is shown.
            if(intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            } else {
                Toast toast = Toast.makeText(activity, activity.getString(R.string.errormsg_no_viewapp), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    /**
     * Always goes through a chooser, so the user picks the target app. No resolve check is made
     * here.
     */
    public static void sendFile(DocumentHub callback, Uri uri) {
        if(callback != null && callback instanceof Activity) {
            Activity activity = (Activity) callback;
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            String mime = activity.getContentResolver().getType(uri);
            if(mime == null) mime = "application/octet-stream";
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType(mime);
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.action_share)));
        }
    }

    /**
     * A null title sends nothing, because the URI is built from it.
     */
    public static void sendFile(DocumentHub callback, int serverId, long id, String title) {
        if(title != null) {
            Uri uri = FileProvider.buildFileURI(serverId, id, title, "de.alnofen.documenthub.fileprovider");
            sendFile(callback, uri);
        }
    }

    public static void sendMultipleFiles(DocumentHub callback, ArrayList<Uri> uris) {
        if(uris != null && !uris.isEmpty()) {
            // A single URI goes to sendFile, so it is shared with ACTION_SEND and its exact type.
            if(uris.size() == 1) {
                sendFile(callback, uris.get(0));
            } else {
                if(callback != null && callback instanceof Activity) {
                    Activity activity = (Activity) callback;
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    //Intent expects a single MIME type for the multiple items
                    String mimeType = null;
                    ContentResolver cr = activity.getContentResolver();
                    for (Uri uri : uris) {
                        String type = cr.getType(uri);
                        if (type == null) type = "application/octet-stream";
                        if (mimeType == null)
                            mimeType = type;
                        if (!mimeType.equals(type)) {
                            String[] a1 = mimeType.split("/");
                            String[] a2 = type.split("/");
                            if (a1[0].equals(a2[0])) {
                                mimeType = a1[0] + "/*";
                            } else {
                                mimeType = "*/*";
                                break;
                            }
                        }
                    }

                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    intent.setType(mimeType);
                    activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.action_share)));
                }
            }
        }
    }

    /**
     * Keeps only the items that carry a URI and skips text-only items. The clip must be non-null.
     */
    public static ArrayList<Uri> getUriListFromClipData(ClipData clip) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for(int i = 0; i < clip.getItemCount(); i++) {
            Uri u = clip.getItemAt(i).getUri();
            if(u != null) {
                uris.add(u);
            }
        }
        return uris;
    }

    /**
     * The comparison is case-sensitive, so only a lower-case "file" scheme matches.
     */
    public static boolean hasFileScheme(Uri uri) {
        if(uri != null && uri.getScheme() != null && uri.getScheme().equals("file")) {
            return true;
        }
        return false;
    }

    /**
     * Returns true as soon as any element has a file scheme. A null or empty list gives false.
     */
    public static boolean hasFileScheme(ArrayList<Uri> uris) {
        if(uris != null) {
            for (Uri uri : uris) {
                if (hasFileScheme(uri)) return true;
            }
        }
        return false;
    }

    public static boolean hasContentScheme(Uri uri) {
        return uri != null && uri.getScheme() != null && uri.getScheme().equals("content");
    }

    public static ArrayList<String> convertUrisToStringList(ArrayList<Uri> uris) {
        ArrayList<String> l = null;
        if(uris != null) {
            l = new ArrayList<>();
            for (Uri uri : uris) {
                l.add(uri.toString());
            }
        }
        return l;
    }

    /**
     * A string that throws while parsing is skipped, so the result can be shorter than the input.
     * A null input gives null.
     */
    public static ArrayList<Uri> convertStringsToUriList(ArrayList<String> strs) {
        ArrayList<Uri> uris = null;
        if(strs != null) {
            uris = new ArrayList<>();
            for (String str : strs) {
                try {
                    Uri u = Uri.parse(str);
                    uris.add(u);
                } catch(Exception ex) {
                    //Ignore wrong uri strings
                }
            }
        }
        return uris;
    }

    /**
     * Asks for openable, local-only files of any type, with multiple selection from API 18.
     * handleExternalFileDlgResult only processes request code 3, so callers must pass 3 here for
     * the upload to happen.
     */
    public static void uploadExternalFileDlg(Fragment fragment, int reqCode) {
        Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
        chooseFile.setType("*/*");
        chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
        chooseFile.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            chooseFile.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        if (chooseFile.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
            fragment.startActivityForResult(Intent.createChooser(chooseFile, fragment.getString(R.string.action_import)), reqCode);
        } else {
            Messages.displayMsgCenterLong(fragment.getActivity(), fragment.getString(R.string.errormsg_no_local_files), false);
        }
    }

    public static void handleExternalFileDlgResult(Fragment fragment, DocumentHub callback, int reqCode, int resCode, Intent result) {
        // Only request code 3 with RESULT_OK is handled. Any other result, including cancel, is
        // ignored.
        if(reqCode == 3 && resCode == Activity.RESULT_OK && callback != null) {
            boolean done = false;
            ArrayList<Uri> uris = null;
            Uri data = result.getData();
            // Multiple selection is delivered as clip data
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                ClipData clip = result.getClipData();
                if (clip != null) {
                    uris = getUriListFromClipData(clip);
                    done = true;
                }
            }
            if(!done) {
                if (data != null) {
                    uris = new ArrayList<>();
                    uris.add(data);
                }
            }
            handleExternalFileDlgResult(fragment, callback, uris);
        }
    }

    public static void handleExternalFileDlgResult(Fragment fragment, DocumentHub callback, ArrayList<Uri> uris) {
        if (callback != null) {
            // The fragment must have arguments. Missing keys are read as 0 by the Bundle getters.
            Bundle args = fragment.getArguments();
            // Add upload jobs
            if (callback != null && uris != null) {
                // Only a list of exactly one gets the singular message. Any other size, including
                // 0, gets the multiple message with the count.
                String msg = uris.size() == 1? fragment.getString(R.string.upload_added_1) : fragment.getString(R.string.upload_added_multiple, uris.size());
                Messages.displayMsgCenterLong(fragment.getActivity(), msg, false);
                // Queues the upload into the folder given by the server, sharepoint and directory
                // ids from the arguments.
                callback.getCommObj().startUpload(
                        args.getInt("SERVER_ID"),
                        args.getInt("SHAREPOINT_ID"),
                        args.getLong("DIR_ID"),
                        uris);
            }
        }
    }
}
