/*
 * Activity that shows bundled HTML content in a WebView, with a toolbar refresh item, a banner ad,
 * and handling for downloads, special link schemes and geolocation prompts. onCreate configures
 * the WebView, attaches GeoChromeClient and PageViewClient, and picks the first page from an
 * intent extra, from saved state, or from a default string resource. PageViewClient sets and
 * clears the shared loading flag so the refresh item shows a spinner while a page loads. It also
 * decides for each link whether the link opens in another app or inside the WebView.
 * GeoChromeClient parks a pending geolocation callback in geoCallback and geoOrigin, which
 * onRequestPermissionsResult answers and clears once the user decides on the location permission.
 */
package com.mivorio.dev640835.app635264;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html53601 extends MivorioActivity {
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * this activity and the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /*package*/WebView webView;
    /*package*/MenuItem refreshItem;
    /*package*/int themeId = -1;
    private int unusedIndex = -1;

    /**
     * When true, shouldOverrideUrlLoading sends non-asset links to an external browser instead of
     * loading them in the WebView.
     */
    private boolean externalLinks = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so that a
     * menu built in the middle of a load still shows the spinner.
     */
    private boolean loading = false;
    /**
     * Read when WebSettings are configured in onCreate and on every page geolocation prompt; while
     * it is false, every prompt is answered with a denial.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Pending prompt held until the permission request with code 1 resolves;
     * onRequestPermissionsResult invokes it and then nulls both this field and geoOrigin.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;


    // Calls a no-argument WebView method by name, if it exists.
    private void invokeWebViewMethod(String name) {
        // Does nothing before onCreate has assigned webView; any lookup or invocation failure is
        // swallowed.
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
            }
        }
    }


    protected final void showProgress() {
        // Before the options menu is inflated, refreshItem is null, so the spinner is skipped here
        // and shown later by onCreateOptionsMenu if loading is still true.
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (themeId == -1)
            themeId = ThemeHelper.getThemeId(this);

        setToolbarTitle(R.string.Html53601_activity_title);


        // The CookieSyncManager.getInstance() calls in onResume, onPause and onPageFinished rely
        // on this instance having been created first.
        CookieSyncManager.createInstance(this);

        webView = (WebView) this.findViewById(R.id.webView1);
        // The chrome client answers geolocation prompts and database quota requests; the view
        // client tracks loading state and routes links.
        webView.setWebChromeClient(new GeoChromeClient());

        // Enable geolocation if necessary.
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new PageViewClient());

        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLightTouchEnabled(true);
        settings.setDatabaseEnabled(true);
        // Derived from the package name, e.g. a package a.b gives /data/data/a.b/databases/.
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        settings.setDatabasePath(databasePath);
        settings.setDomStorageEnabled(true);
        // Plugin state is only set when the SDK level is above 7.
        if (Build.VERSION.SDK_INT > 7)
            settings.setPluginState(android.webkit.WebSettings.PluginState.ON);
        // All four zoom-related settings follow zoomEnabled, while the on-screen zoom buttons stay
        // hidden; pinch zoom works only when zoomEnabled is true.
        settings.setBuiltInZoomControls(zoomEnabled);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(zoomEnabled);
        settings.setLoadWithOverviewMode(zoomEnabled);
        settings.setUseWideViewPort(zoomEnabled);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // Downloads are handed to whatever app can view this URL with this MIME type; if
                // none can, the URL goes to IntentHelper.openInBrowser.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // No app handles this type; open the URL through the helper instead.
                    IntentHelper.openInBrowser(webView.getContext(), url);
                }
            }
        });

        // Prefer intent extras over saved instance state.
        String navigationId = "";
        final Intent intent = this.getIntent();
        if (intent != null)
            navigationId = intent.getStringExtra("com.mivorio.dev640835.app635264.NAVIGATION_PAGE");
        // Start page priority: a non-empty NAVIGATION_PAGE extra first, then WebView state from
        // savedInstanceState, then the URL in the Html53601_webview_content string.
        if (navigationId == null || navigationId.equals("")) {
            final Bundle webViewBundle = savedInstanceState;
            if (savedInstanceState != null)
                webView.restoreState(webViewBundle);
            else
                webView.loadUrl(getString(R.string.Html53601_webview_content));
        } else {
            String url = "file:///android_asset/Html53601" + navigationId;
            webView.loadUrl(url);
        }

        AdManager.loadBannerAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdOptions.Placement.CONTENT);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Stored so that showProgress and onPageFinished can swap its action view; the spinner is
        // shown again if a page began loading before the menu existed.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading)
            showProgress();
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first; only when there is no history does the key
        // reach the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Reloading triggers onPageStarted, which shows the spinner again.
                if (webView != null)
                    webView.reload();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView and cookie syncing together; onResume restarts both after super.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (geoCallback != null && geoOrigin != null) {
                    // An empty result array, which Android delivers when the request is
                    // interrupted, counts as a denial.
                    boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    // The third argument false tells the WebView not to remember the decision, so
                    // the page is prompted again next time.
                    geoCallback.invoke(geoOrigin, granted, false);
                    geoCallback = null;
                    geoOrigin = null;
                    break;
                }
                // NB. Without a pending prompt, fall through and let super handle it.
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView history in the same bundle that onCreate restores from when no
        // navigation extra is present.
        webView.saveState(outState);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }


    private final class GeoChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimate, e.g. an estimated 5 MB database gets a 10 MB quota.
            long newQuota = estimatedDatabaseSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }


        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Only the runtime permission is checked here; if it is already granted, the
                // prompt is approved at once.
                if (ContextCompat.checkSelfPermission(Html53601.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Delay callback until we have permission from user.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // Show an explanation first if one should be shown.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html53601.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        // OK asks for the permission with request code 1, which
                        // onRequestPermissionsResult matches; Cancel and dismissing the dialog
                        // deny the pending callback directly.
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Request permissions from user.
                                        ActivityCompat.requestPermissions(Html53601.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                        // User clicked Cancel.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Html53601.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else
                        ActivityCompat.requestPermissions(Html53601.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                } else
                    callback.invoke(origin, true, false);
            } else
                callback.invoke(origin, false, false);
        }
    }


    private final class PageViewClient extends WebViewClient {
        /**
         * Last URL this client loaded or handed to another app; about:blank navigations reload it,
         * and it starts empty.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }


        @Override
        public void onPageFinished(final WebView view, final String url) {
            // Clears the spinner set by onPageStarted and pushes cookies to storage.
            loading = false;

            if (refreshItem != null)
                MenuItemCompat.setActionView(refreshItem, null);

            CookieSyncManager.getInstance().sync();
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;

            showProgress();
        }


        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
        }


        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            boolean handled = false;
            String scheme = null;

            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                if (uri != null)
                    scheme = uri.getScheme();

                // App URLs are tried first; if IntentHelper.openAppUrl returns false, the URL
                // falls through to the scheme checks below.
                if (IntentHelper.isAppUrl(url)) {
                    if (IntentHelper.openAppUrl(Html53601.this, url))
                        return true;
                }

                if (scheme != null)
                    if (scheme.equals("tel")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    } else if (scheme.equals("mailto") || (scheme.equals("geo") || (scheme.equals("market")))) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            webView.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    } else if (scheme.equals("vnd.youtube")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            webView.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    }
            }

            // With externalLinks on, asset URLs and any URL whose browser launch fails stay in the
            // WebView; all other URLs open outside the app.
            if (externalLinks)
                try {
                    if (!URLUtil.isAssetUrl(url)) {
                        try {
                            IntentHelper.openInBrowser(webView.getContext(), url);
                            lastUrl = url;
                            handled = true;
                        } catch (ActivityNotFoundException ex) {
                            webView.loadUrl(url);
                            lastUrl = url;
                            handled = true;
                        }
                    } else {
                        webView.loadUrl(url);
                        lastUrl = url;
                        handled = true;
                    }
                } catch (Exception e) {
                    webView.loadUrl(url);
                    lastUrl = url;
                    handled = true;
                }
            else {
                // Without externalLinks, every URL loads inside the WebView and returns true,
                // except this asset path, which returns false and is left to the WebView's default
                // handling; about:blank is replaced by lastUrl.
                if (!url.equals("file:///android_asset/webkit/")) {
                    if (!(url.equals("about:blank"))) {
                        webView.loadUrl(url);
                        lastUrl = url;
                    } else {
                        webView.loadUrl(lastUrl);
                    }
                    handled = true;
                }
            }

            return handled;
        }
    }
}
