/*
 * Shows a WebView with an address bar and collects the url of every resource a page requests whose
 * path ends in one of the MEDIA extensions. The request callback posts each hit to the UI thread.
 * Only that thread changes mediaUrls and the count shown on btnSniffed. Tapping that button lists
 * the urls found so far and starts MyDialog with the chosen one as its data uri. The back key
 * steps back through the WebView history before it closes the activity.
 */
package com.soltelin.browser;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.soltelin.main.MyDialog;
import com.soltelin.xdownloader.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 嗅探浏览器: a WebView that collects the media urls its pages load, each of which can be handed
 * to MyDialog for download.
 */
public class BrowserWebViewActivity extends Activity {

    /**
     * Compared against the lower-cased url with its query cut off, so "A.MP4?x=1" counts as
     * ".mp4".
     */
    private static final String[] MEDIA = {".m3u8", ".mp4", ".mp3", ".aac"};
    /**
     * Insertion-ordered set: a url requested twice is listed once, and the dialog shows urls in
     * the order they were first seen.
     */
    private final Set<String> mediaUrls = new LinkedHashSet<>();
    private WebView webView;
    private Button btnSniffed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        final EditText etAddress = findViewById(R.id.et_address);
        btnSniffed = findViewById(R.id.btn_sniffed);
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // WebView calls this on a background thread for each resource, so the set and the
                // button are only touched inside runOnUiThread below.
                final String url = request.getUrl().toString();
                // Only the part before the first '?' is checked, so a signed or cache-busting
                // query does not hide the extension.
                String path = url.split("\\?")[0].toLowerCase();
                for (String ext : MEDIA) {
                    if (path.endsWith(ext)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mediaUrls.add(url);
                                btnSniffed.setText("嗅探到" + mediaUrls.size() + "个资源");
                            }
                        });
                    }
                }
                // Null lets the WebView fetch the resource as usual; sniffing only watches
                // requests and never changes them.
                return null;
            }
        });
        etAddress.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String address = etAddress.getText().toString().trim();
                webView.loadUrl(address.startsWith("http") ? address : "http://" + address);
                // True consumes every editor action, including a hardware enter key.
                return true;
            }
        });
        btnSniffed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Snapshot of the set taken at tap time: urls found later are not in this dialog,
                // and urls[which] below indexes this copy.
                final String[] urls = new ArrayList<>(mediaUrls).toArray(new String[0]);
                new AlertDialog.Builder(BrowserWebViewActivity.this).setTitle("选择下载资源")
                        .setItems(urls, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(BrowserWebViewActivity.this, MyDialog.class);
                                // The chosen url travels as the intent's data uri rather than as
                                // an extra.
                                intent.setData(Uri.parse(urls[which]));
                                startActivity(intent);
                            }
                        }).show();
            }
        });
    }

    //监听后退键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Goes back within the page history first, so the back key only leaves the activity
            // once there is no earlier page.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
                overridePendingTransition(0, R.anim.activity_exit);
            }
            // True consumes the key, so the default back handling does not also finish the
            // activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
