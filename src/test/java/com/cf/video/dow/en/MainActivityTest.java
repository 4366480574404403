/*
 * Robolectric tests that start MainActivity from its launch intent and then act as the user would:
 * they fire the WebView's download listener, answer the confirmation dialog, change the shadow
 * DownloadManager's request status, and switch pages through the bottom navigation. The helpers
 * chain together. confirm() opens the dialog. download() presses its positive button and returns
 * the request that was enqueued last. find() walks only the fragment container, so assertions see
 * just the page now shown. After every click the main looper is idled, so work the activity posted
 * has already run before anything is checked.
 */
package com.cf.video.dow.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private BottomNavigationView nav;
    private WebView webView;
    /**
     * Shadow of the activity's DownloadManager. Every enqueued request stays in it for the whole
     * test, which lets download() read the newest one at index count minus one.
     */
    private ShadowDownloadManager downloads;

    @Before
    public void start() {
        // The launch intent comes from the package manager, so the activity starts the same way a
        // launcher would start it; the assertion fails early if no launch intent is found for the
        // package.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.cf.video.dow.en");
        assertNotNull(launcher);
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        nav = activity.findViewById(R.id.bottom_nav);
        // Takes the first WebView under the fragment container. This throws if the start page
        // holds no WebView.
        webView = (WebView) find(WebView.class, null).get(0);
        downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void startsOnTheDownloadPage() {
        assertNotNull(activity.getSupportActionBar());
        Menu menu = nav.getMenu();
        assertEquals(3, menu.size());
        assertEquals("Download", menu.getItem(0).getTitle());
        assertEquals("List", menu.getItem(1).getTitle());
        assertEquals("About", menu.getItem(2).getTitle());
        assertEquals(R.id.nav_download, nav.getSelectedItemId());
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void cancelDownloadsNothing() {
        AlertDialog dialog = confirm("https://files.example/a.apk", null);
        assertTrue(dialog.isShowing());
        assertEquals("Confirm download", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        TextView message = dialog.findViewById(android.R.id.message);
        // The dialog message has to name the target folder under Download.
        assertTrue(message.getText().toString().contains("Download/cfxz"));
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void downloadNowEnqueuesAndRecords() {
        ShadowDownloadManager.ShadowRequest request = download("https://files.example/dir/a.apk");
        assertEquals(Uri.parse("https://files.example/dir/a.apk"), request.getUri());
        // With no Content-Disposition, the file name is the URL's last path segment, a.apk, saved
        // under Download/cfxz.
        assertTrue(request.getDestination().getPath().endsWith("/Download/cfxz/a.apk"));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
        assertEquals("后台下载开始...", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, progressPanel().getVisibility());
        // A quoted filename in the Content-Disposition header gives clip.mp4, which is used in
        // place of the URL's own last segment.
        request = download("https://files.example/get.php?id=1", "attachment; filename=\"clip.mp4\"");
        assertTrue(request.getDestination().getPath().endsWith("/Download/cfxz/clip.mp4"));
        // Choosing the List item builds that page again, so both new records should show as rows.
        nav.setSelectedItemId(R.id.nav_list);
        assertEquals(1, texts("· a.apk").size());
        assertEquals(1, texts("· clip.mp4").size());
    }

    @Test
    public void refusedAddressRecordsNothing() {
        // With an ftp address nothing is enqueued, and the toast begins with the failure prefix
        // instead.
        click(confirm("ftp://files.example/a.apk", null), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, downloads.getRequestCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("启动下载失败: "));
        nav.setSelectedItemId(R.id.nav_list);
        assertEquals(1, texts("No download record").size());
    }

    @Test
    public void pollerShowsProgressThenStops() {
        ShadowDownloadManager.ShadowRequest request = download("https://files.example/a.apk");
        request.setStatus(DownloadManager.STATUS_RUNNING);
        // 512 of 2048 bytes is 25 percent. That value must appear both in the label and in the
        // ProgressBar, which is child 1 of the panel.
        request.setTotalSize(2048);
        request.setBytesSoFar(512);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, texts("Download progress: 25%").size());
        assertEquals(25, ((ProgressBar) progressPanel().getChildAt(1)).getProgress());

        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // One poll after success shows the done text. Setting the status back to running and
        // idling three more seconds must leave that text alone, which shows the poller stopped
        // after success.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, texts("下载完成！已存入 cfxz").size());
        request.setStatus(DownloadManager.STATUS_RUNNING);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(1, texts("下载完成！已存入 cfxz").size());

        // A new download starts polling again, and a failed status must show the failure text.
        download("https://files.example/b.apk").setStatus(DownloadManager.STATUS_FAILED);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, texts("下载失败").size());
    }

    @Test
    public void historyListsNewestFirst() {
        nav.setSelectedItemId(R.id.nav_list);
        // When there are no downloads, the list page shows a single placeholder row.
        assertEquals(1, texts("No download record").size());
        download("https://files.example/a.apk");
        download("https://files.example/b.apk");
        nav.setSelectedItemId(R.id.nav_list);
        // Rows are found in layout order, so b.apk coming before a.apk confirms the newest record
        // is listed first.
        List<View> rows = texts("· ");
        assertEquals(2, rows.size());
        assertEquals("· b.apk", ((TextView) rows.get(0)).getText().toString());
        assertEquals("· a.apk", ((TextView) rows.get(1)).getText().toString());
    }

    @Test
    public void aboutOpensAuthorAndUpdate() {
        nav.setSelectedItemId(R.id.nav_about);
        assertEquals(1, texts("AppName").size());
        assertEquals(1, texts("version number").size());
        // Clicking the author line must start an ACTION_VIEW intent carrying the profile URI.
        texts("by：telegram@ExampleDev").get(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://t.me/ExampleDev"), intent.getData());

        texts("Check for updates").get(0).performClick();
        // Check for updates puts the WebView back into the page and loads the update URL into it.
        assertNotNull(webView.getParent());
        assertEquals("https://www.exampledev.example/cn/add/cfdwd_en.apk", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backStepsThroughPagesThenLeaves() {
        // Two history entries let the WebView go back exactly once. The first back press must call
        // goBack and keep the activity open; the second must finish it.
        shadowOf(webView).pushEntryToHistory("file:///android_asset/index.html");
        shadowOf(webView).pushEntryToHistory("https://files.example/");
        pressBack();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        pressBack();
        assertTrue(activity.isFinishing());
    }

    /**
     * Sends a full down and up pair like a hardware key, then idles so any posted handling runs.
     */
    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    private AlertDialog confirm(String url, String contentDisposition) {
        // Calls the listener registered on the WebView, passing an empty user agent, an
        // octet-stream type and a length of 0, then returns the newest dialog shown.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "", contentDisposition, "application/octet-stream", 0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private ShadowDownloadManager.ShadowRequest download(String url) {
        return download(url, null);
    }

    private ShadowDownloadManager.ShadowRequest download(String url, String contentDisposition) {
        click(confirm(url, contentDisposition), DialogInterface.BUTTON_POSITIVE);
        // Returns the last request enqueued. Callers expect an enqueue to have happened; otherwise
        // the index is -1 and the lookup fails.
        return shadowOf(downloads.getRequest(downloads.getRequestCount() - 1));
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private ViewGroup progressPanel() {
        // The progress panel is the parent of the first ProgressBar on the page.
        return (ViewGroup) find(ProgressBar.class, null).get(0).getParent();
    }

    private List<View> texts(String prefix) {
        return find(TextView.class, prefix);
    }

    /** Views of the given type under the page, in order; TextViews filtered by the start of their text. */
    private List<View> find(Class<?> type, String prefix) {
        List<View> found = new ArrayList<>();
        collect(activity.findViewById(R.id.fragment_container), type, prefix, found);
        return found;
    }

    private static void collect(View view, Class<?> type, String prefix, List<View> found) {
        // A null prefix matches every view of the type. A non-null prefix casts the view to
        // TextView, so a prefix may only be used with TextView types.
        if (type.isInstance(view) && (prefix == null || ((TextView) view).getText().toString().startsWith(prefix))) {
            found.add(view);
        }
        // Depth-first, parent before children, so the list keeps the on-screen order that the
        // newest-first test depends on.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, prefix, found);
            }
        }
    }
}
