/*
 * Robolectric tests of the app's shell: the home activity's list and one content page's WebView
 * handling. The home test relies on two string arrays kept in step, the titles and the activity
 * class behind each row. The page tests reach the WebViewClient through the WebView's shadow and
 * call its callbacks by hand. They then read what the shadow last loaded, or what the activity
 * started.
 */
package com.mivorio.dev455392.app680765;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    @Test
    public void homeListsTheScreensByTitleAndOpensTheOneTapped() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        ListView list = findList(home.getWindow().getDecorView());
        String[] titles = home.getResources().getStringArray(R.array.home_screen_titles);
        assertEquals(titles.length, list.getAdapter().getCount());
        list.layout(0, 0, 480, 800);
        // Row 0 must be a bare TextView holding the first title; a row wrapped in a layout would
        // fail the cast.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(titles[0], ((TextView) row).getText().toString());

        list.performItemClick(row, 0, 0);
        Intent next = shadowOf(home).getNextStartedActivity();
        // The class array runs in step with the titles, so entry 0 is the activity the first row
        // opens.
        assertEquals(home.getResources().getStringArray(R.array.home_screen_classes)[0], next.getComponent().getClassName());
    }

    /**
     * Depth-first search that returns the first ListView under the given view, or null when there
     * is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Custompage850851 startPage() {
        // setup() drives the activity through create, start and resume, so its views and WebView
        // client exist.
        return Robolectric.buildActivity(Custompage850851.class).setup().get();
    }

    @Test
    public void pageLoadsItsContentAndSendsTelLinksToTheDialer() {
        Custompage850851 page = startPage();
        WebView webView = page.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/Custompage850851/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(page.getSupportActionBar().getTitle().toString().length() > 0);

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // true tells the WebView that the app handled the tel: link itself, here by starting the
        // dialer.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+1 (555) 0100"));
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number reaches the dialer with its spaces and parentheses stripped, as
        // UrlUtils.normalizePhone does.
        assertEquals(Uri.parse("tel:+15550100"), dial.getData());
        // Web pages stay in the WebView.
        assertEquals(false, client.shouldOverrideUrlLoading(webView, "https://example.com/"));

        // The state kept for a recreation holds the views' state along with the page's.
        Bundle state = new Bundle();
        page.onSaveInstanceState(state);
        // Activity's own save writes this key, so its presence shows that the screen's save keeps
        // the framework's part.
        assertTrue(state.containsKey("android:viewHierarchyState"));
    }

    @Test
    public void retryOnTheErrorDialogLoadsThePageAgain() {
        Custompage850851 page = startPage();
        WebView webView = page.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String url = "file:///android_asset/Custompage850851/index.html";
        // The page start is reported before the error, in the order a WebView would report them.
        client.onPageStarted(webView, url, null);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", url);
        // On the error, the client loads a blank page into the WebView.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The retry may post its reload to the main looper, so the looper is run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // Retry brings back the address that failed, not the blank page.
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }
}
