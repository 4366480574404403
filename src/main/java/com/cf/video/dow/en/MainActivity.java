/*
 * Turns downloads started from a bundled HTML page in a WebView into system download-manager jobs
 * saved under Download/cfxz, with bottom navigation switching between that page, a history list
 * and an about page. A confirmed download goes to startDownload, which enqueues the request,
 * prepends the file name to a comma-separated preference string and starts progressRunnable. That
 * runnable polls the job held in downloadId on the main-thread handler and updates the progress
 * panel above the page, while refreshDownloadList reads the same preference string back. onCreate
 * builds every view before selecting the first tab, because the selection listener fills
 * pageContent.
 */
package com.cf.video.dow.en;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {
    private WebView webView;
    private ProgressBar progressBar;
    private TextView progressText;
    private LinearLayout progressContainer;
    /**
     * Id that DownloadManager.enqueue returned for the latest job; progressRunnable queries only
     * this id, so each new download replaces the one being tracked.
     */
    private long downloadId;
    /**
     * Created while the activity is constructed, so it posts to the main looper, where the polling
     * runnable may touch views.
     */
    private Handler handler = new Handler();
    private LinearLayout downloadListLayout;
    /**
     * Preferences file and key for the history, kept as one string of names each followed by a
     * comma, newest first.
     */
    private static final String PREFS_NAME = "DWB_Prefs";
    private static final String KEY_LIST = "download_history";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        FrameLayout container = findViewById(R.id.fragment_container);
        BottomNavigationView bottomNav = findViewById(R.id.bottom_nav);

        // GONE takes no space, so the page fills the whole area until the first download is
        // confirmed; only the confirm button ever makes the panel visible.
        progressContainer = new LinearLayout(this);
        progressContainer.setOrientation(LinearLayout.VERTICAL);
        progressContainer.setPadding(40, 20, 40, 20);
        progressContainer.setBackgroundColor(Color.parseColor("#F0F0F0"));
        progressContainer.setVisibility(View.GONE);

        progressText = new TextView(this);
        progressText.setText("...");
        // The horizontal style gives a determinate bar with a default maximum of 100, matching the
        // percentage computed in progressRunnable.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);

        progressContainer.addView(progressText);
        progressContainer.addView(progressBar);

        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.addView(progressContainer);

        // Final so the navigation listener can swap tab content in and out of it.
        final FrameLayout pageContent = new FrameLayout(this);
        // The page fills the space below the progress panel.
        pageContent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        rootLayout.addView(pageContent);

        container.addView(rootLayout);

        // One WebView is reused across tabs; onBackPressed checks getParent to tell whether it is
        // currently attached.
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        
        // Mixed-content mode exists only from API 21; compatibility mode lets an HTTPS page load
        // some HTTP resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to an outside browser.
        webView.setWebViewClient(new WebViewClient());

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Every download the page triggers asks first; Cancel has a null listener, so the
                // dialog just closes and nothing is enqueued.
                new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Confirm download")
                    .setMessage("The file will be saved to: Download/cfxz")
                    .setPositiveButton("Download Now", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            progressContainer.setVisibility(View.VISIBLE);
                            startDownload(url, contentDisposition);
                        }
                    })
                    .setNegativeButton("Cancel download", null)
                    .show();
            }
        });

        // Built once and reused; refreshDownloadList rebuilds its children each time the list tab
        // opens.
        ScrollView historyScrollView = new ScrollView(this);
        downloadListLayout = new LinearLayout(this);
        downloadListLayout.setOrientation(LinearLayout.VERTICAL);
        downloadListLayout.setPadding(40, 40, 40, 40);
        historyScrollView.addView(downloadListLayout);

        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Clearing first keeps one page in the container; adding a view that still has a
                // parent would throw IllegalStateException.
                pageContent.removeAllViews();
                int id = item.getItemId();
                if (id == R.id.nav_download) {
                    pageContent.addView(webView);
                    // The bundled page is reloaded each time this tab is chosen.
                    webView.loadUrl("file:///android_asset/index.html");
                } else if (id == R.id.nav_about) {
                    showAboutPage(pageContent);
                } else if (id == R.id.nav_list) {
                    refreshDownloadList();
                    pageContent.addView(historyScrollView);
                }
                return true;
            }
        });

        // Selecting the item in code fires the listener above, which attaches the WebView and
        // loads the page on first start.
        bottomNav.setSelectedItemId(R.id.nav_download);
    }

    /**
     * Builds a fresh about layout into the given container on each call; the update link swaps it
     * for the shared WebView, whose download listener from onCreate handles downloads there too.
     */
    private void showAboutPage(final FrameLayout container) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(60, 60, 60, 60);

        TextView name = new TextView(this);
        name.setText("AppName：dwb");
        name.setTextSize(18);

        TextView author = new TextView(this);
        author.setText("by：telegram@ExampleDev");
        author.setTextSize(18);
        author.setTextColor(Color.BLUE);
        author.setPadding(0, 20, 0, 20);
        author.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW on the parsed URI lets the system choose an app to open the link.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/ExampleDev")));
            }
        });

        TextView ver = new TextView(this);
        ver.setText("version number：ExampleDev特供 0.2");
        ver.setTextSize(18);

        TextView update = new TextView(this);
        update.setText("Check for updates");
        update.setTextSize(18);
        update.setTextColor(Color.parseColor("#FF4081"));
        update.setPadding(0, 40, 0, 10);
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.removeAllViews();
                container.addView(webView);
                webView.loadUrl("https://www.exampledev.example/cn/add/cfdwd_en.apk");
            }
        });

        layout.addView(name);
        layout.addView(author);
        layout.addView(ver);
        layout.addView(update);
        container.addView(layout);
    }

    private void startDownload(String url, String contentDisposition) {
        try {
            // The name comes from the server's Content-Disposition when it gives one, else from the
            // URL. The MIME type is not passed: a generic one would turn a.apk into a.bin.
            String fileName = URLUtil.guessFileName(url, contentDisposition, null);
            // The system download manager runs the transfer, so it continues after this activity
            // is gone; the notification stays visible after completion.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The path is relative to the public Downloads directory, so a file named a.apk lands
            // at Download/cfxz/a.apk.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "cfxz/" + fileName);
            
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            // If the service is unavailable nothing is enqueued and no history or toast follows.
            if (dm != null) {
                downloadId = dm.enqueue(request);
                // The name is recorded on enqueue, not on completion, so downloads that later fail
                // still appear in the list.
                saveHistory(fileName);
                // The first poll runs at once; later polls reschedule themselves from inside the
                // runnable.
                handler.post(progressRunnable);
                Toast.makeText(this, "后台下载开始...", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "启动下载失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void saveHistory(String name) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String old = sp.getString(KEY_LIST, "");
        // Prepending keeps the newest first: saving b.apk onto "a.apk," gives "b.apk,a.apk,".
        // apply writes to disk asynchronously.
        sp.edit().putString(KEY_LIST, name + "," + old).apply();
    }

    private void refreshDownloadList() {
        downloadListLayout.removeAllViews();
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String data = sp.getString(KEY_LIST, "");
        // Empty only when nothing was ever saved.
        if (data.isEmpty()) {
            TextView tv = new TextView(this);
            tv.setText("No download record");
            downloadListLayout.addView(tv);
        } else {
            // split drops trailing empty strings, so "b.apk,a.apk," gives b.apk then a.apk; the
            // trim check skips any blank piece left between commas.
            for (String s : data.split(",")) {
                if (s.trim().isEmpty()) continue;
                TextView tv = new TextView(this);
                tv.setText("· " + s);
                tv.setPadding(0, 15, 0, 15);
                downloadListLayout.addView(tv);
            }
        }
    }

    // Polls the download manager once a second until the download succeeds or fails
    private Runnable progressRunnable = new Runnable() {
        // Each call reads one row for downloadId and either reposts itself a second later or
        // stops.
        @Override
        public void run() {
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
            Cursor c = dm.query(query);
            if (c != null && c.moveToFirst()) {
                long soFar = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long total = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                // The total is -1 until the size is known, and the bar then keeps its last value;
                // 512 of 2048 bytes gives 51200 / 2048 = 25%, computed in long so large sizes do
                // not overflow before dividing.
                if (total > 0) {
                    int p = (int)((soFar * 100L) / total);
                    progressBar.setProgress(p);
                    progressText.setText("Download progress: " + p + "%");
                }
                int state = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                // Pending, running and paused states all fall to the repost; only success or
                // failure ends polling, and removeCallbacks also drops any other queued copy.
                if (state == DownloadManager.STATUS_SUCCESSFUL || state == DownloadManager.STATUS_FAILED) {
                    progressText.setText(state == DownloadManager.STATUS_SUCCESSFUL ? "下载完成！已存入 cfxz" : "下载失败");
                    handler.removeCallbacks(this);
                } else {
                    handler.postDelayed(this, 1000);
                }
            }
            // The cursor is closed on every path; a null or empty cursor, as for a removed job,
            // posts nothing more, so polling stops.
            if (c != null) c.close();
        }
    };

    @Override
    protected void onDestroy() {
        // Stops polling, so the runnable does not keep updating views after the activity is
        // destroyed.
        handler.removeCallbacks(progressRunnable);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView's history, while it is shown, before leaving the activity.
        if (webView.getParent() != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
