/*
 * Shows one WebView screen that loads a bundled asset page named in the launching intent, a saved
 * session, or a start URL from resources, and decides for each link whether the WebView loads it
 * or another app opens it. onCreate configures the WebView and attaches the two inner clients.
 * PageWebViewClient routes URLs and tracks currentUrl and lastUrl, which refresh, retry and the
 * about:blank replay rely on. PageChromeClient answers geolocation prompts; when runtime
 * permissions are missing it parks the WebView callback in geoCallback and geoOrigin until
 * onRequestPermissionsResult answers it under request code 1. pageLoading and refreshItem tie page
 * loads to the refresh menu item's expanded state.
 */
package com.mivorio.dev455392.app680765;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage850851 extends MivorioActivity {

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable queries it
     * with the key "material".
     */
    private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();

    /**
     * Both permissions are always requested together under request code 1, and a prompt is only
     * granted without asking when both are already held.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * -1 means not yet resolved; onCreate resolves it once and later calls keep the stored value.
     */
    int adId = -1;
    private int state = -1;
    /**
     * While true, every URL not matched by an earlier scheme branch in handleUrlLoading goes to
     * the generic branch, including sms and smsto, and the asset and about:blank branches are
     * never reached.
     */
    private boolean handleExternalUrls = true;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can expand the
     * refresh item when a load began before the menu existed.
     */
    private boolean pageLoading = false;
    /**
     * While false, the WebView geolocation setting stays off and every geolocation prompt is
     * answered with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives four settings at once: built-in zoom, zoom support, overview mode and wide viewport.
     */
    private boolean zoomEnabled = true;

    WebView webView;
    /**
     * Last URL that started loading other than about:blank; refresh, the Retry button and the
     * error-dialog check all read it.
     */
    private String currentUrl;
    /**
     * Null until onCreateOptionsMenu runs, so every use checks for null first.
     */
    MenuItem refreshItem;

    /**
     * Pending geolocation answer: filled when permissions must be requested and cleared after
     * onRequestPermissionsResult invokes it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it; a
     * missing method, access failure or exception thrown by the method is swallowed, so the call
     * then does nothing. onPause and onResume use it to pause and resume the WebView.
     */
    private void invokeWebViewMethod(final String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Expands the refresh item's action view; before the menu is inflated this does nothing, and
     * onCreateOptionsMenu repeats it if a load is still running.
     */
    protected final void startRefreshIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage850851_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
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
        return reachabilityChecker.isReachable(this, "material");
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
        // Only resolves when the field still holds the -1 sentinel.
        if (adId == -1) {
            adId = com.mivorio.dev455392.app680765.AppNames.resolveAdId(this);
        }

        setToolbarTitle(R.string.Custompage850851_activity_title);
        // Must run before CookieSyncManager.getInstance is used in onPause, onResume and
        // onPageFinished, which throws if no instance was created.
        CookieSyncManager.createInstance(this);

        //Setup WebView
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The storage path is built from the package name, for example a package p gives
        // /data/data/p/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie control only exist from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // The plugin-state setting is applied only above API level 7.
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Built-in zoom follows zoomEnabled while the on-screen buttons stay hidden, so zooming is
        // by gesture only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);

        // With zoomEnabled, pages are laid out on a wide viewport and first shown zoomed out to
        // fit the screen width.
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {

                // Hands the download to any app that can view this URL and MIME type; if none
                // exists the URL is opened through IntentUtils instead.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // no app handles the download, open the URL instead
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        String page = "";
        final Intent intent = this.getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.mivorio.dev455392.app680765.NAVIGATION_PAGE");
        }

        // Priority is the page extra first, then saved WebView state, then the start URL resource;
        // saved state is ignored whenever a non-empty page extra is present.
        if (page != null && !page.equals("")) {
            String pageUrl = "file:///android_asset/Custompage850851" + page;
            webView.loadUrl(pageUrl);
        } else {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Custompage850851_webview_content));
            }
        }
        // onDelayedAdLoad repeats this same call into the same container.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);

        // Captured here because the WebView client callbacks expand and collapse it later.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.DEFAULT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first; only with no history left does the activity
        // handle it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reloads currentUrl rather than the WebView's current page, so after an error replaced
        // the page with about:blank the failed URL is loaded again; reload() is used only before
        // any page has started.
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView is paused after the activity, and cookie syncing stops until onResume
        // restarts it.
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Only answers a pending prompt; request code 1 matches both requestPermissions calls, and
        // any other result goes to the superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            // An empty result array, as when the request is interrupted, counts as denied;
            // [GRANTED, DENIED] also gives false because every entry must be granted.
            boolean allGranted = (grantResults.length > 0);
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            // The third argument is false so the WebView does not remember the decision and asks
            // again next time; the pending fields are then cleared so a later result cannot answer
            // twice.
            this.geoCallback.invoke(geoOrigin, allGranted, false);
            this.geoCallback = null;
            this.geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, which is used only when no page extra is given.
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
        this.setContentView(R.layout.webview_main);
    }

    /**
     * Only database quota and geolocation prompts are customised; other WebChromeClient behaviour
     * is the default.
     */
    private final class PageChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {

            // Grants twice the size the page asked for, for example an estimate of 5 MB gives a 10
            // MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                boolean fineLocationPermission =
                        ContextCompat.checkSelfPermission(Custompage850851.this,
                                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                boolean coarseLocationPermission =
                        ContextCompat.checkSelfPermission(Custompage850851.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                // Grants at once only when both location permissions are held; if either is
                // missing both are requested.
                if (fineLocationPermission && coarseLocationPermission) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored because the permission answer arrives later in
                    // onRequestPermissionsResult, which needs both values to answer the WebView.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // The explanation dialog is shown if either permission is flagged for a
                    // rationale.
                    boolean shouldShowRationale =
                            ActivityCompat.shouldShowRequestPermissionRationale(
                                    Custompage850851.this, Manifest.permission.ACCESS_FINE_LOCATION);

                    shouldShowRationale |=
                            ActivityCompat.shouldShowRequestPermissionRationale(
                                    Custompage850851.this, Manifest.permission.ACCESS_COARSE_LOCATION);

                    if (shouldShowRationale) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener =
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK leads to the system permission request, whose result
                                        // arrives in onRequestPermissionsResult; Cancel denies the
                                        // origin directly.
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Custompage850851.this,
                                                        locationPermissions, 1);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                geoCallback.invoke(geoOrigin, false, false);
                                                break;
                                        }
                                    }
                                };
                        // Dismissing the dialog with back or an outside tap is treated the same as
                        // Cancel.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Custompage850851.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, clickListener)
                            .setNegativeButton(android.R.string.cancel, clickListener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                    } else {
                        ActivityCompat.requestPermissions(Custompage850851.this,
                                locationPermissions, 1);
                    }
                }
            } else {
                // Geolocation is off for this screen, so the origin is denied without asking.
                callback.invoke(origin,false,false);
            }
        }

    }

    private final class PageWebViewClient extends WebViewClient {
        /**
         * URL last handled or handed to another app; the about:blank branch replays it, and it
         * starts empty.
         */
        String lastUrl = "";

        /**
         * Acts only when the failing URL equals currentUrl, so errors for other URLs, such as
         * subresources reported by the request-based callback, do not raise the dialog. The error
         * page is replaced by about:blank, which onPageStarted does not store, so currentUrl still
         * holds the failed URL for Retry.
         */
        private void showNoConnectionDialog(final WebView webView, String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                webView.loadUrl("about:blank");

                AlertDialog.Builder dialog = new AlertDialog.Builder(Custompage850851.this);
                dialog.setTitle("No Internet connection");
                String message = "Please check your connection and try again.";
                dialog.setMessage(message);
                dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (currentUrl != null) {
                            webView.loadUrl(currentUrl);
                        }
                    }
                });
                dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.create().show();
            }
        }

        /**
         * Returns true only when an app was started; any failure, not just a missing app, shows a
         * toast and returns false.
         */
        private boolean openInExternalApp(final Uri uri, final String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.buildIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * A messageId of 0 means fail without a toast.
         */
        private boolean startIntentForUrl(final String action, final Uri uri, final int messageId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action,  uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if  (messageId != 0) {
                    Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Returns true when the URL was dealt with here and the WebView must not load it, false to
         * let the WebView load it. Branch order matters: app links first, then fixed schemes, then
         * the handleExternalUrls catch-all, then the asset and about:blank cases.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();
            if (UrlUtils.isAppLink(uri)) {
                if (!IntentUtils.openUri(Custompage850851.this, uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                // lastUrl is updated even when opening the app link failed.
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // tel links open the dialer with the normalised number rather than placing a call.
                startIntentForUrl(Intent.ACTION_DIAL, UriUtils.transform(UrlUtils.normalizePhone(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            } else if (!handleExternalUrls && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri phone = UriUtils.transform(uri, 5432);
                openInExternalApp(phone, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntentForUrl(Intent.ACTION_VIEW, UriUtils.transform(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntentForUrl(Intent.ACTION_VIEW, UriUtils.transform(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntentForUrl(Intent.ACTION_VIEW, UriUtils.transform(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntentForUrl(Intent.ACTION_VIEW, UriUtils.transform(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            } else if (handleExternalUrls) {
                String convertedUrl = null;
                Uri convertedUri = null;
                try {
                    // Web URLs stay inside the WebView; only non-web URLs are converted and sent
                    // out.
                    if (UrlUtils.isWebUrl(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    // Once a converted URL exists, a missing handler only shows a toast and the
                    // link still counts as handled.
                    convertedUri = UriUtils.convert(uri);
                    convertedUrl = convertedUri.toString();
                    try {
                      IntentUtils.openUrl(view.getContext(), convertedUrl);
                    } catch (ActivityNotFoundException e) {
                      Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                              Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = convertedUrl;
                    return true;
                } catch (Exception e) {
                    // fall through to the error toast below
                }
                // Reached only when isWebUrl, the conversion or openUrl threw something other than
                // ActivityNotFoundException; the toast shows the original URL unless a converted
                // URI was produced.
                if (UrlUtils.isWebUrl(uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UrlUtils.formatForDisplay(UrlUtils.getDisplayUrl(uri))),
                            Toast.LENGTH_SHORT).show();
                } else if (convertedUri != null) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(convertedUri)),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = convertedUrl;
                    return true;
                } else {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = url;
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // re-handle the last URL that was replaced by the blank page
                Uri hiddenUri = Uri.parse(lastUrl);
                // A navigation to about:blank replays lastUrl: special schemes go back through
                // handleUrlLoading, for example a lastUrl of "tel:123" opens the dialer again, and
                // anything else is loaded into the WebView.
                boolean hasSpecialScheme = false;
                if (hiddenUri != null) {
                    String hiddenScheme = hiddenUri.getScheme();
                    hasSpecialScheme = "mivorio".equals(hiddenScheme) ||
                            "tel".equals(hiddenScheme) ||
                            "mailto".equals(hiddenScheme) ||
                            "geo".equals(hiddenScheme) ||
                            "market".equals(hiddenScheme) ||
                            "vnd.youtube".equals(hiddenScheme) ||
                            "sms".equals(hiddenScheme) ||
                            "smsto".equals(hiddenScheme);
                }
                if (hasSpecialScheme) {
                    handleUrlLoading(view, hiddenUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                // Any other URL is recorded and loaded by the WebView.
                lastUrl = url;
                return false;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the loading state and collapses the refresh item, then flushes cookies to
            // storage.
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing history on the blank page keeps back navigation from returning to it or to
            // the pages before it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView w, String url, Bitmap fav) {
            // The blank page is skipped so refresh, Retry and the error check keep pointing at the
            // real page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            startRefreshIndicator();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older callback: error codes are not checked, so any load error for the current page
            // shows the connection dialog.
            showNoConnectionDialog(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // The request URL is compared with currentUrl in showNoConnectionDialog.
            showNoConnectionDialog(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed: nothing loads, and lastUrl takes that value.
            if ((url == null) || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrlLoading(view, Uri.parse(url));
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload on newer platforms shares handleUrlLoading with the
            // string overload, so both follow the same routing.
            return handleUrlLoading(view, request.getUrl());
        }
    }
}
