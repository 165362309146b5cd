/*
 * Shows the online help page in the WebView supplied by WebViewFragment and offers a reload
 * action. onActivityCreated enables JavaScript, restores any saved browsing state and keeps link
 * navigation inside the WebView. Only when no page is loaded yet does it request the help page,
 * sending an Accept-Language header built from the device locale. onSaveInstanceState writes the
 * WebView state into the bundle that onActivityCreated later restores from, so a recreated
 * fragment goes on showing the page the user was viewing instead of returning to the start page.
 */
package de.alnofen.documenthub.components;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFragment;

import de.alnofen.documenthub.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class HelpFragment extends WebViewFragment {

    public static final String HELP_URL = "https://www.vendor.example/documenthub/help-android/1.0/";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        WebView webView = getWebView();
        if (webView != null) {
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
        }
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // let the WebView load the link itself
                return false;
            }

        });

        // A null original URL means no page came back from the saved state, so the start page is
        // requested; after a page has been restored this block is skipped.
        if (webView != null && webView.getOriginalUrl() == null) {
            webView.loadUrl(HELP_URL);
            String language = Locale.getDefault().getLanguage();
            if (language != null && !language.isEmpty()) {
                // Example: a German locale gives "de", sent as "de,en;q=0.4" so the server can
                // fall back to English at a lower weight; an English locale sends just "en".
                String langUrlParam = language.toLowerCase();
                if (!langUrlParam.equals("en")) {
                    langUrlParam += ",en;q=0.4";
                }
                Map<String, String> allHeaders = new HashMap<String, String>();
                allHeaders.put("Accept-Language", langUrlParam);
                webView.loadUrl(HELP_URL, allHeaders);
            } else {
                webView.loadUrl(HELP_URL);
            }
        }
        setHasOptionsMenu(true);

    }

    @Override
    public void onSaveInstanceState(Bundle toSaveBundle) {
        super.onSaveInstanceState(toSaveBundle);
        WebView webView = getWebView();
        if (webView != null) {
            webView.saveState(toSaveBundle);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
            case R.id.action_reload:
                WebView webView = getWebView();
                if (webView != null) {
                    // Clearing the cache first makes the reload fetch the page again rather than
                    // show the cached copy.
                    webView.clearCache(true);
                    webView.reload();
                }
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_help, menu);
        MenuItem item = menu.findItem(R.id.action_home);
        // The home icon gets the alpha value from the integer resource, and the about entry is
        // hidden on this screen.
        item.getIcon().setAlpha(getResources().getInteger(R.integer.active_alpha_light_bg));
        item = menu.findItem(R.id.action_about);
        item.setVisible(false);

    }

}
