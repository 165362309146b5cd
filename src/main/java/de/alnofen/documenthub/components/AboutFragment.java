/*
 * Shows the about screen. onCreateView inflates the layout, and onActivityCreated then fills the
 * headline, version, company and identifier labels and turns on the options menu. The identifier
 * comes from the fragment argument APP_ID, and tapping its label opens a popup whose one action
 * copies that same argument to the clipboard. Each label is looked up in the view and skipped when
 * absent. The options menu hides the about entry and dims the home icon.
 */
package de.alnofen.documenthub.components;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import de.alnofen.documenthub.R;

public class AboutFragment extends Fragment {

    /**
     * Empty public constructor, which the framework uses to re-create the fragment, so any data
     * must arrive through the arguments bundle.
     */
    public AboutFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(R.string.about_title);

        //set header text (product name)
        final View view = getView();
        TextView headlineTextView;
        // getView() is null if onCreateView produced no view, and then none of the labels are set.
        if(view != null) {
            headlineTextView = view.findViewById(R.id.aboutHeadlineTextView);
            if(headlineTextView != null)
                headlineTextView.setText(getResources().getString(R.string.about_product_headline));

            //load and set version information
            TextView versionTextView = view.findViewById(R.id.aboutVersionTextView);
            if(versionTextView != null) {
                // These defaults remain if the package lookup fails, so the label then reads n/a
                // with version code 0.
                String versionName = "n/a";
                int versionCode = 0;
                try {
                    // Queries the app's own package metadata with flags 0, which is enough for
                    // versionName and versionCode.
                    PackageInfo packageInfo = getActivity().getPackageManager().
                            getPackageInfo(getActivity().getPackageName(), 0);
                    if(packageInfo != null) {
                        versionName = packageInfo.versionName;
                        versionCode = packageInfo.versionCode;
                    }
                }
                catch(PackageManager.NameNotFoundException ex) { }
                // The about_version format receives the name first and then the integer code, so
                // name 2.2.4 and code 23 are passed in that order.
                versionTextView.setText(String.format(getResources().getString(R.string.about_version),
                        versionName, versionCode));
            }

            //set company label
            TextView companyTextView = view.findViewById(R.id.aboutCompanyTextView);
            if(companyTextView != null)
                companyTextView.setText(getResources().getString(R.string.about_company));

            //show the app identifier
            TextView aboutIdTextView = view.findViewById(R.id.aboutIdTextView);
            if(aboutIdTextView != null) {
                //set different style for tablets and phones based on display width
                if(getResources().getConfiguration().screenWidthDp >= 480) {
                    // Below API 23 (M) the overload that takes a Context is used, because the
                    // single-argument form only exists from that level on.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        //noinspection deprecation
                        aboutIdTextView.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
                    }
                    else {
                        aboutIdTextView.setTextAppearance(android.R.style.TextAppearance_Medium);
                    }
                }

                //read device identifier and set to label text
                String sDeviceId = getArguments().getString("APP_ID", "");

                aboutIdTextView.setText(
                        String.format(getResources().getString(R.string.about_id), sDeviceId));
                // Tapping the identifier opens the copy popup, anchored on this label.
                aboutIdTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showPopup(view);
                    }
                });
            }
        }

        //enable the options menu for this fragment
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        //inflate custom menu
        inflater.inflate(R.menu.menu_about, menu);
        MenuItem tempMenuItem = menu.findItem(R.id.action_home);
        Drawable drawable = tempMenuItem.getIcon();
        // Drawable.setAlpha expects 0 (transparent) to 255 (opaque), so the resource integer must
        // lie in that range.
        drawable.setAlpha(getResources().getInteger(R.integer.active_alpha_light_bg));
        tempMenuItem = menu.findItem(R.id.action_about);
        tempMenuItem.setVisible(false);
    }

    /**
     * This method adds a popup menu to copy the device identifier to clipboard.
     *
     * @param v View on which to anchor the menu.
     */
    protected void showPopup(View v) {
        final Activity activity = getActivity();
        // No popup is shown once the fragment is no longer attached to an activity.
        if(activity != null) {
            Bundle aboutArgs = getArguments();
            // Reads the same APP_ID argument that the label shows, so the copied text matches what
            // the user sees.
            final String uid = aboutArgs.getString("APP_ID", "");
            PopupMenu menu = new PopupMenu(activity, v);
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_copy_id: {
                            // The activity is fetched again at click time, because the fragment
                            // can be detached while the popup is open.
                            Activity a = getActivity();
                            if(a != null) {
                                ClipboardManager clipboard = (ClipboardManager)a.getSystemService(
                                        Context.CLIPBOARD_SERVICE);
                                // If the clipboard service is unavailable nothing is copied, but
                                // the click still counts as handled.
                                if(clipboard != null) {
                                    ClipData clip = ClipData.newPlainText("Document Hub ID", uid);
                                    clipboard.setPrimaryClip(clip);
                                }
                                return true;
                            }
                        }
                        // When the activity is gone, the copy case falls through to here and the
                        // click is reported as not handled.
                        default:
                            break;
                    }
                    return false;
                }
            });
            // The items come from menu_about_popup_id, which must contain action_copy_id for the
            // switch above to act.
            menu.getMenuInflater().inflate(R.menu.menu_about_popup_id, menu.getMenu());
            menu.show();
        }
    }
}
