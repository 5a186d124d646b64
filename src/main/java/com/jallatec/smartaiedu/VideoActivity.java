/*
 * Plays one lesson video chosen by the launching intent. When the YouTube id extra is present it
 * loads an embed page into the WebView; otherwise it streams a file by content id into the
 * VideoView, sending the headers from Api.authHeaders. onCreate picks the path once, and the
 * lifecycle methods then pause, resume and release both views. The playback position is the state
 * shared across the lifecycle: onPause records it, onSaveInstanceState stores it, onCreate
 * restores it, and the VideoView's prepared listener seeks to it before starting.
 */
package com.jallatec.smartaiedu;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

// Plays a lesson video either from a YouTube embed (WebView) or, for uploaded files,
// through MediaController + VideoView.
public class VideoActivity extends AppCompatActivity {

    /**
     * Intent extra key for the video id; its presence alone selects embed playback in onCreate.
     */
    public static final String EXTRA_YOUTUBE_ID = "youtube_id";
    /**
     * Bundle key under which the last VideoView position, in milliseconds, survives activity
     * recreation.
     */
    private static final String STATE_POSITION   = "position";
    /**
     * Base URL handed to loadDataWithBaseURL, so the inline embed page loads as if it came from
     * this origin.
     */
    private static final String EMBED_ORIGIN = "https://video-host.example";

    private FrameLayout root;
    private WebView     webView;
    private VideoView   videoView;
    private View        progress;
    /**
     * The full-screen view supplied by WebChromeClient; it is kept so onHideCustomView can remove
     * that same view.
     */
    private View        fullscreenView;
    /**
     * Milliseconds to seek to once the file is prepared; it is 0 on a fresh start, so playback
     * begins at the top.
     */
    private int         position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        setTitle(getIntent().getStringExtra("title"));
        root        = findViewById(R.id.root);
        webView     = findViewById(R.id.webView);
        videoView   = findViewById(R.id.videoView);
        progress    = findViewById(R.id.progress);
        if (savedInstanceState != null) position = savedInstanceState.getInt(STATE_POSITION);

        String youtubeId = getIntent().getStringExtra(EXTRA_YOUTUBE_ID);
        if (youtubeId != null) {
            playYoutube(youtubeId);
        } else {
            // A missing content_id extra falls back to 0, which is still passed on to Api.fileUrl.
            playFile(getIntent().getLongExtra("content_id", 0));
        }
    }

    private void playYoutube(String youtubeId) {
        progress.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        webView.setBackgroundColor(Color.BLACK);
        // The embedded player needs JavaScript, and lifting the gesture requirement lets it
        // autoplay without a tap.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                fullscreenView = view;
                // Full-screen video is laid over the whole root FrameLayout, and the inline
                // WebView stays hidden until onHideCustomView.
                root.addView(view, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                webView.setVisibility(View.GONE);
            }

            @Override
            public void onHideCustomView() {
                root.removeView(fullscreenView);
                fullscreenView = null;
                webView.setVisibility(View.VISIBLE);
            }
        });
        // Uri.encode keeps the id inside one path segment of the embed URL. The iframe stays 16:9
        // and fits the screen, because 56.25 is 100×9/16 and 177.78 is 100×16/9. On a 1000×400 px
        // viewport, width = min(1000, 711) = 711 and height = min(562.5, 400) = 400.
        String html = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>html,body{margin:0;height:100%;background:#000}"
                + "body{display:flex;align-items:center;justify-content:center}"
                + "iframe{border:0;width:min(100vw,177.78vh);height:min(56.25vw,100vh)}</style></head><body>"
                + "<iframe src=\"https://www.youtube.com/embed/" + Uri.encode(youtubeId)
                + "?playsinline=1&rel=0\" allow=\"autoplay; encrypted-media; fullscreen\" "
                + "allowfullscreen></iframe></body></html>";
        webView.loadDataWithBaseURL(EMBED_ORIGIN, html, "text/html", "utf-8", null);
    }

    private void playFile(long contentId) {
        videoView.setVisibility(View.VISIBLE);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        // The seek waits until the media is prepared, so a position restored in onCreate or kept
        // by onPause is applied before start.
        videoView.setOnPreparedListener(mp -> {
            progress.setVisibility(View.GONE);
            videoView.seekTo(position);
            videoView.start();
        });
        // Returning true marks the error as handled, so VideoView shows no dialog of its own and
        // the user sees only this toast.
        videoView.setOnErrorListener((mp, what, extra) -> {
            progress.setVisibility(View.GONE);
            Toast.makeText(this, "\u09ad\u09bf\u09a1\u09bf\u0993\u099f\u09bf \u099a\u09be\u09b2\u09be\u09a8\u09cb \u09af\u09be\u09af\u09bc\u09a8\u09bf\u0964 \u0987\u09a8\u09cd\u099f\u09be\u09b0\u09a8\u09c7\u099f \u09b8\u0982\u09af\u09cb\u0997 \u09a6\u09c7\u0996\u09c1\u09a8\u0964", Toast.LENGTH_LONG).show();
            return true;
        });
        // Setting the URI starts preparation, which ends in one of the two listeners above.
        videoView.setVideoURI(Uri.parse(Api.fileUrl(contentId)), Api.authHeaders(this));
    }

    @Override protected void onPause() {
        // The position is read only from a visible VideoView and only when above 0, so a pause
        // before preparation does not overwrite a restored position with 0.
        if (videoView.getVisibility() == View.VISIBLE && videoView.getCurrentPosition() > 0) {
            position = videoView.getCurrentPosition();
        }
        videoView.pause();
        webView.onPause();
        super.onPause();
    }

    @Override protected void onResume() { super.onResume(); webView.onResume(); }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt(STATE_POSITION, position);
    }

    @Override protected void onDestroy() {
        // Releases the media player and the WebView before the activity goes away.
        videoView.stopPlayback();
        webView.destroy();
        super.onDestroy();
    }
}
