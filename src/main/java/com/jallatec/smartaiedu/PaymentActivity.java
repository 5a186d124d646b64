package com.jallatec.smartaiedu;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Runs the payment flow inside an in-app WebView. Once navigation reaches the
 * configured done-URL prefix, it finishes itself with
 * {@link android.app.Activity#RESULT_OK}.
 */
public class PaymentActivity extends AppCompatActivity {

    /** The URL to load. */
    public static final String EXTRA_URL = "url";

    /** Optional: URL prefix that, once the WebView lands on it, means the payment flow is done (close back to the app). */
    public static final String EXTRA_DONE_URL = "done_url";

    private WebView webView;
    private String doneUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The WebView is the whole screen.
        webView = new WebView(this);
        setContentView(webView);
        setTitle(R.string.title_payment);

        // A null or empty value turns off auto-closing; only Back can leave then.
        doneUrl = getIntent().getStringExtra(EXTRA_DONE_URL);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true for the done URL keeps the WebView from loading it.
                return handleReturn(request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Loads started by loadUrl don't pass through shouldOverrideUrlLoading, so the
                // prefix is also checked here.
                handleReturn(url);
            }
        });

        // Back returns to the loaded page's history first; once there is nothing
        // left to go back to, confirm before abandoning the payment.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    new AlertDialog.Builder(PaymentActivity.this)
                            .setMessage("পেমেন্ট বাতিল করে বের হতে চান?")
                            .setPositiveButton("বের হব", (d, w) -> finish())
                            .setNegativeButton("না", null)
                            .show();
                }
            }
        });

        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    /** Closes as a success once navigation reaches the configured done-prefix. */
    private boolean handleReturn(String url) {
        // Prefix match: the done URL with a query string appended also counts as done.
        if (doneUrl != null && !doneUrl.isEmpty() && url.startsWith(doneUrl)) {
            // This is the only success path. Leaving through the Back dialog gives the default
            // cancelled result.
            setResult(RESULT_OK);
            finish();
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // Releases the WebView's resources before the activity is torn down.
        webView.destroy();
        super.onDestroy();
    }
}
