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
     * @param mode Gallery mode (as defined in GallerySliderFragment)
     */
    void onGalleryModeChanged(int mode);

    /**
     * This method can be used by other fragments / objects to fetch the current gallery mode.
     *
     * @return Gallery mode (as defined in GallerySliderFragment as PREVIEW_MODE_*)
     */
    int getGalleryMode();

    /**
     * This callback is called if the current preview mode is changed. This state should be remembered
     * and restored, if the fragment content is reloaded.
     *
     * @param mode Preview mode (as defined in PreviewFragment as PREVIEW_MODE_*)
     */
    void onPreviewModeChanged(int mode);

    /**
     * Callback that is called when the user selects an item in the tree view. The Activity that
     * displays the views can handle this event either by updating the content view, or showing
     * a dialog if the data view is part of a floating window.
     *
     * @param type          Type of elemented selected. Can be TYPE_FILE for files, and constants
     *                      that separate Sharepoints and different local repositories.
     * @param dirId         If this is a local repository view, dirId is the ID of the directory to
     *                      display. If not applicable, it is set to -1.
     * @param name          Caption string of the row that was tapped.
     * @param additionalTag Due to the nature of the loading process, sometimes additional flags
     *                      and information is needed to distinguish between different data views.
     *                      This function is only used to return this extra information for the
     *                      apropriate dialogs.
     * @param bGrouped      For Sharepoint directories this is true, if the dialog is showing
     *                      contents of a grouped virtual directory.
     * @param bUseSocial    When displaying Sharepoint data, this parameter shows wheather the
     *                      contents should be loaded from the server, or from a local database.
     */
    void onToggleViewDirectory(String type, long dirId, String name, String additionalTag,
                               boolean bGrouped, boolean bUseSocial);

    /**
     * Callback that is called when the user requests a new view for downloaded files, either by
     * tapping a server entry or a file group (by group, subgroup or all files).
     *
     * @param serverId      Server ID (identifying database entry in SQLite DB #documents_hub.db)
     *                      that defines which server to display the files for.
     * @param additionalTag Additional tag to indicate filtering options for creating the view.
     * @param bOpenFile     If a download element was selected, this flag indicates, wheather or not
     *                      it should be opened with an external application.
     * @param nItemPos     Position of the item in the list that was selected by user.
     */
    void onToggleViewDownloads(int serverId, String additionalTag, boolean bOpenFile, int nItemPos);

    /**
     * Shows a preview dialog to display the file specified.
     *
     * @param nServerId    server ID
     * @param fileType     One of the TYPE_* values from ViewDirectoryListFragment.
     * @param fileUrl      Full URL of the file.
     * @param caption      Document title.
     * @param mimeType     Mime type, used to distinguish types for files that share the same
     *                     extension mapping (e.g. ambiguous icons, second document preview app).
     * @param bUseDownload If set, file preview is generated offline from a local copy.
     * @param bGallery     If this is not set, only the specified file is displayed, otherwise it's
     *                     showing the swipe preview of all received, or download files in the
     *                     current directory.
     */
    void showPreviewComponent(int nServerId, int nSharepointId, String project, int fileType, String fileUrl,
                              long dirId, String caption, String mimeType, Boolean bGallery, boolean bUseDownload);

    /**
     * This callback is used to request a runtime permission and display a rationale to the user.
     *
     * @param perm Permission to ask for.
     * @param reqId Integer id of the request, to distinguish the response.
     * @param rationale Text to display in a snackbar, when the system wants to display a
     *                  rationale for the permission to the user.
     */
    void onRequestPermission(String[] perm, int reqId, String rationale);

    /**
     * Callback from LocalServerListFragment, that is executed when the user selects a server in
     * the list. In this case, a proper header should be displayed, along with the valid list of
     * Sharepoints.
     *
     * @param server Server entry selected by user.
     */
    void onServerSelected(Server server);

    /**
     * Callback from LocalServerListFragment, that is executed when the user selects a Sharepoint
     * entry. The title bar gets updated to show this fact and an apropriate layout selected.
     *
     * @param nSharepointId Internal ID of the SHarepoint definition.
     * @param sProject Url of the project in the Sharepoint server.
     * @param nServerId Internal ID of the SHarepoint server in the SQLite database.
     * @param bYes      If this is set to true, the directory navigation layout is
     *                  displayed after the callback returns. If set to false, the navigation
     *                  layout with the list of servers and Sharepoints is displayed instead.
     */
    void onSharepointSelected(int nSharepointId, String sProject, int nServerId, boolean bYes);

    /**
     * Callback for handling a file item in the tree view the user tapped on.
     *
     * @param sUrl      Full URL of the file.
     * @param nDownId   If the file is downloaded, this specifies the database ID.
     * @param nServerId Server ID the file is associated to.
     * @param caption   Caption of the row the user tapped.
     * @param bGallery  If a file was selected (not a documents page), it can be selected, if the
     *                  app should only display the selected file or load a swipe view to pick a file
     *                  preview mode.
     * @param bUseScan  If an extra button was used to load the file (first item in dropdown) it
     *                  can indicate, that the file should not be downloaded, but passed to another
     *                  app via scan intent instead.
     */
    void onFileItemSelected(String sUrl, long nDownId, String nServerId, String caption,
                            boolean docPage, boolean bGallery, boolean bUseScan);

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
