/*
 * Plays a channel's video stream in a WebView that loads a bundled HTML page. The page gets the
 * channel URL from the launching intent and the TURN server settings read from QueryPreferences,
 * all as query parameters. A custom WebChromeClient handles the page's fullscreen video by laying
 * the video view over the whole window and restoring the window state afterwards. Activity
 * lifecycle calls are forwarded to the WebView, and it is destroyed on close, on back and on
 * destroy.
 */
package com.draratix.control.controller.videoreturn;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.draratix.control.R;
import com.draratix.control.logging.CustomLogging;
import com.draratix.control.model.manager.QueryPreferences;

import java.net.URLEncoder;

/***
 *
 * Activity for viewing the video stream for a given VR Channel. Intent should receive the Janus url
 * for the Channel
 */
public class VideoViewActivity extends AppCompatActivity {

    private final static String TAG = "VideoView";

    /**
     * Extra key shared by getStartIntent, which writes the URL, and onCreate, which reads it.
     */
    private static final String KEY_VR_CHANNEL_URL = "key_vr_channel_url";

    private WebView webView;
    private String vrServerURL;
    private QueryPreferences.WebRTCTurnServer vrTurnServer;

    public static Intent getStartIntent(Context context, String vrChannelURL) {
        Intent i = new Intent(context, VideoViewActivity.class);
        i.putExtra(KEY_VR_CHANNEL_URL, vrChannelURL);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_view);

        ImageButton closeBtn = findViewById(R.id.video_view_close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // destroy runs before finish so the WebView tears down its page, and with it the
                // stream, right away.
                webView.destroy();
                finish();
            }
        });

        vrServerURL = getIntent().getStringExtra(KEY_VR_CHANNEL_URL);
        // Read before setupWebview, which encodes these values into the page URL.
        vrTurnServer = QueryPreferences.getWebRTCTurnServer(this);
        CustomLogging.logDebug(TAG, "Turn server is: " + vrTurnServer);

        webView = findViewById(R.id.video_view_webview);

        setupWebview();

        System.out.println("onCreate");
    }

    private void setupWebview(){

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        webView.getSettings().setSupportZoom(true);

        webView.setWebChromeClient(new ChromeClient());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                CustomLogging.logDebug(TAG, "Should load url: " + request.getUrl());

                // Every navigation is loaded in this same WebView. Returning true tells the
                // WebView the request is handled here, so no other app is asked to open it.
                webView.loadUrl(request.getUrl().toString());
                return true;
            }
        });

        CustomLogging.logDebug(TAG, "Loading video for Channel: " + vrServerURL);

        try {
           // Each value is percent-encoded so separators inside it do not break the query string;
           // for example "a:b/c" becomes "a%3Ab%2Fc" and a space becomes "+". If the channel URL,
           // any TURN value or the settings object itself is null, the exception is caught and
           // logged and no page is loaded.
           webView.loadUrl("file:///android_asset/janus/index.html" +
                   "?wsurl=" + URLEncoder.encode(vrServerURL, "UTF-8") +
                   "&turnUrl=" + URLEncoder.encode(vrTurnServer.getUrl(), "UTF-8") +
                   "&turnUser=" + URLEncoder.encode(vrTurnServer.getUsername(), "UTF-8") +
                   "&turnPass=" + URLEncoder.encode(vrTurnServer.getPassword(), "UTF-8"));

        } catch (Exception e) {
            CustomLogging.logDebug(TAG, "Failed to encode URL params: " + e.toString());
        }
    }

    /**
     * Supports fullscreen video for the page. onShowCustomView saves the window's UI flags and
     * requested orientation and places the video view over the decor view, and onHideCustomView
     * undoes each step.
     */
    private class ChromeClient extends WebChromeClient {
        private View mCustomView;
        private WebChromeClient.CustomViewCallback mCustomViewCallback;
        protected FrameLayout mFullscreenContainer;
        private int mOriginalOrientation;
        private int mOriginalSystemUiVisibility;

        public Bitmap getDefaultVideoPoster()
        {
            // No poster image is supplied while no fullscreen view is showing; during fullscreen
            // the app's video_poster drawable is decoded.
            if (mCustomView == null) {
                return null;
            }
            return BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.video_poster);
        }

        public void onHideCustomView()
        {

            ((FrameLayout)getWindow().getDecorView()).removeView(this.mCustomView);
            this.mCustomView = null;
            getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
            setRequestedOrientation(this.mOriginalOrientation);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Telling the callback the view is hidden lets the WebView return the video to the
            // page; clearing the callback and mCustomView marks fullscreen as off.
            this.mCustomViewCallback.onCustomViewHidden();
            this.mCustomViewCallback = null;
        }

        public void onShowCustomView(View customView, WebChromeClient.CustomViewCallback customViewCallback)
        {
            // A second show request while fullscreen is active only exits fullscreen; the new view
            // is not shown.
            if (this.mCustomView != null)
            {
                onHideCustomView();
                return;
            }
            this.mCustomView = customView;
            // Both values are saved before any flags change, so onHideCustomView can restore them.
            this.mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            this.mOriginalOrientation = getRequestedOrientation();
            this.mCustomViewCallback = customViewCallback;
            ((FrameLayout)getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // The screen is kept on only while fullscreen video shows; onHideCustomView clears the
            // flag again.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Immersive sticky hides the status and navigation bars; a swipe brings them back
            // briefly and they hide again.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        System.out.println("onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwarding resume and pause lets the WebView resume or pause its processing together
        // with the activity.
        webView.onResume();
        System.out.println("onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
        System.out.println("onPause");
    }

    @Override
    protected void onStop() {
        System.out.println("onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back always destroys the WebView and finishes this
        // activity directly.
        webView.destroy(); // Destroy the webview before finishing
        finish();
    }
}
