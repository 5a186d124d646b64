/*
 * Fetches one lesson's HTML body from content.php by the id in the intent and shows it in a
 * full-screen WebView. The body is wrapped in a page with a viewport tag and a style block built
 * from the app's colour resources, and the title comes from the intent too.
 */
package com.jallatec.smartaiedu;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

public class LessonActivity extends AppCompatActivity {

    public static final String EXTRA_CONTENT_ID = "content_id";
    public static final String EXTRA_TITLE = "title";

    // Styles the lesson with the app's colour palette.
    private String pageStyle() {
        // Built on each call from resource colours, so the page matches the app's palette.
        return "<style>"
                + "body{font-size:17px;line-height:1.7;padding:8px 12px;"
                + "word-wrap:break-word;color:" + css(R.color.text)
                + ";background:transparent}"
                + "h1,h2,h3{color:" + css(R.color.primary_dark) + "}"
                + "a{color:" + css(R.color.primary) + "}"
                + "img,table{max-width:100%}"
                + "</style>";
    }

    private String css(int color) {
        // The alpha byte is masked off and the rest written as six hex digits, e.g. 0xFF1A73E8
        // gives "#1A73E8".
        return String.format("#%06X", 0xFFFFFF & ContextCompat.getColor(this, color));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        WebView webView = new WebView(this);
        // Transparent so the activity background shows through, matching the CSS background.
        webView.setBackgroundColor(Color.TRANSPARENT);
        setContentView(webView);

        setTitle(getIntent().getStringExtra(EXTRA_TITLE));

        // A missing extra gives 0.
        long contentId = getIntent().getLongExtra(EXTRA_CONTENT_ID, 0L);
        Api.get(this, "content.php?id=" + contentId, new Api.Callback() {
            @Override
            public void onSuccess(JSONObject body) {
                JSONObject data = body.optJSONObject("data");
                // A missing data object or a missing or null body renders an empty page.
                String html = data == null || data.isNull("body") ? "" : data.optString("body");
                String page = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                        + pageStyle()
                        + "</head><body>" + html + "</body></html>";
                webView.loadDataWithBaseURL(null, page, "text/html", "utf-8", null);
            }

            @Override
            public void onError(String message) {
                Toast.makeText(LessonActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
