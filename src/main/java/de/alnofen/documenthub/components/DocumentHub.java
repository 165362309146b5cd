package de.alnofen.documenthub.components;

import de.alnofen.documenthub.components.data.CommFragment;
import de.alnofen.documenthub.xml.Server;

/**
 * Callback interface implemented by the hosting activity.
 */

public interface DocumentHub {

    /**
     * Resets a timer that is used to lock the app after a longer period of inactivity.
     *
     * @param bAllowEncryptedDbAccess If set to true and the app is in RBA mode, the server password
     *                                will be destroyed to make the database temporarily accessible.
     *                                This is similar to locking and unlocking the device without
     *                                having to enter the password of the Document Hub app again.
     *                                However, only services that are already running at this point
     *                                have access to the password and device certificate. Thus, if
     *                                updates are scheduled but not running immediately, they have
     *                                to finish their work before the database is locked again for
     *                                increased security. Updates will honor this and also abort and
     *                                postpone their updates, should this timer expires.
     */
    void resetInactivityTimer(boolean bAllowEncryptedDbAccess);

    /**
     * Returns the locked state of this activity.
     *
     * @return true if locked, false otherwise.
     */
    boolean isLocked();

    /**
     * This method can be used to ensure that the application is unlocked and allow access to data
     * to different fragments.
     */
    void unlock();

    /**
     * Returns the CommFragment object, that is used to execute asynchronous tasks.
     *
     * @return CommFragment object or null if the activity has not completed it's configuration yet,
     *         or the object was unregistered.
     */
    CommFragment getCommObj();

    /**
     * This callback is called if the current gallery mode is changed. This state should be
     * remembered and restore, if the fragment content is reloaded and displays a gallery.
     *
     * @param mode Gallery mode (the zoom level index of GalleryFragment)
     */
    void onGalleryModeChanged(int mode);

    /**
     * This method can be used by other fragments / objects to fetch the current gallery mode.
     *
     * @return Gallery mode (the zoom level index of GalleryFragment)
     */
    int getGalleryMode();

    /**
     * This callback is called if the current preview mode is changed. This state should be remembered
     * and restored, if the fragment content is reloaded.
     *
     * @param mode Preview mode (the zoom of PreviewFragment in percent: 50, 100 or 200)
     */
    void onPreviewModeChanged(int mode);

    /**
     * Callback that is called when the user switches the shown directory between the list and
     * the grid view.
     *
     * @param path   Path of the directory.
     * @param dirId  ID of the directory, -1 for the root of the Sharepoint.
     * @param name   Name of the directory.
     * @param title  Title shown for the directory.
     * @param isRoot True if the directory is the root of the Sharepoint.
     * @param asGrid True for the grid view (GalleryFragment), false for the list view
     *               (DirectoryFragment).
     */
    void onToggleViewDirectory(String path, long dirId, String name, String title,
                               boolean isRoot, boolean asGrid);

    /**
     * Callback that is called when the user switches the downloaded files between the list and
     * the grid view.
     *
     * @param serverId      Server ID (identifying database entry in SQLite DB #documents_hub.db)
     *                      that defines which server to display the files for.
     * @param serverName    Name of the server.
     * @param asGrid        True for the grid view (DownloadGalleryFragment), false for the list
     *                      view (DownloadFragment).
     * @param mode          One of the MODE_* values of DownloadFragment.
     */
    void onToggleViewDownloads(int serverId, String serverName, boolean asGrid, int mode);

    /**
     * Shows a preview dialog to display the file specified.
     *
     * @param nServerId    server ID
     * @param shareId      ID of the Sharepoint that holds the file.
     * @param shareName    Name of the Sharepoint.
     * @param rights       Rights of the Sharepoint.
     * @param dirPath      Path of the directory that holds the file.
     * @param fileId       ID of the file.
     * @param name         Name of the file.
     * @param displayName  Name shown for the file.
     * @param isImage      True if the file is an image; null counts as true.
     * @param bUseDownload If set, file preview is generated offline from a local copy.
     */
    void showPreviewComponent(int nServerId, int shareId, String shareName, int rights, String dirPath,
                              long fileId, String name, String displayName, Boolean isImage, boolean bUseDownload);

    /**
     * This callback is used to request a runtime permission and display a rationale to the user.
     *
     * @param perm Permission to ask for.
     * @param reqId Integer id of the request, to distinguish the response.
     * @param requestTag Tag of the fragment that gets the result of the request.
     */
    void onRequestPermission(String[] perm, int reqId, String requestTag);

    /**
     * Callback from ServerSelectionDialog, that is executed when the user selects a server in
     * the list. In this case, a proper header should be displayed, along with the valid list of
     * Sharepoints.
     *
     * @param server Server entry selected by user.
     */
    void onServerSelected(Server server);

    /**
     * Callback from OverviewFragment, that is executed when the user selects a Sharepoint
     * entry. The title bar gets updated to show this fact and an apropriate layout selected.
     *
     * @param shareId   Internal ID of the Sharepoint definition.
     * @param shareName Name of the Sharepoint.
     * @param rights    Rights of the Sharepoint.
     * @param bYes      If this is set to true, the directory navigation layout is
     *                  displayed after the callback returns. If set to false, the navigation
     *                  layout with the list of servers and Sharepoints is displayed instead.
     */
    void onSharepointSelected(int shareId, String shareName, int rights, boolean bYes);

    /**
     * Callback for handling a file item in the tree view the user tapped on.
     *
     * @param dirPath     Path of the directory that holds the item.
     * @param id          ID of the item.
     * @param name        Name of the item.
     * @param displayName Name shown for the item.
     * @param isDir       True if the item is a directory, which is then opened; otherwise the file
     *                    is previewed.
     * @param isImage     True if the file is an image.
     * @param bUseScan  If an extra button was used to load the file (first item in dropdown) it
     *                  can indicate, that the file should not be downloaded, but passed to another
     *                  app via scan intent instead.
     */
    void onFileItemSelected(String dirPath, long id, String name, String displayName,
                            boolean isDir, boolean isImage, boolean bUseScan);

    /**
     * Callback executed after a task with out progress notification has completed.
     */
    void onTaskComplete();

    /**
     * Callback with the ID of the local folder the user selected. The ID is a long, like the
     * directory IDs passed to onToggleViewDirectory.
     */
    void onLocalFolderSelected(long id);
}
