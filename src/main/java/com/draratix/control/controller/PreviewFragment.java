/*
 * Shows a live preview image of the current unit by reloading its preview URL into a full-screen
 * ImageView again and again. onCreate captures the unit, a Handler, the display size and a Picasso
 * instance with short timeouts. onResume starts the loop and onPause stops it. Each run of
 * previewRunnable loads one frame, and Picasso's callback posts the next run 100 ms later. When no
 * preview link is known, the run shows the logo, asks ResourcesManager to refresh the links and
 * tries again after 3 seconds.
 */
package com.draratix.control.controller;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.draratix.control.R;
import com.draratix.control.logging.CustomLogging;
import com.draratix.control.model.entity.Unit;
import com.draratix.control.model.manager.ResourcesManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class PreviewFragment extends Fragment {

    private static final String TAG = "PreviewFragment";

    private ImageView imageView;

    private Unit mUnit;

    private ResourcesManager mResourcesManager;

    private Handler mHandler;

    private Picasso picasso;

    private int screenHeight;

    private int screenWidth;

    /**
     * Set in onResume and cleared in onPause. The Picasso callbacks check it because
     * removeCallbacks cannot cancel a load that is already running, so a load that finishes after
     * a pause would otherwise restart the loop.
     */
    private boolean previewOn = false;

    private final Runnable previewRunnable = new Runnable() {
        @Override
        public void run() {
            CustomLogging.logDebug(TAG, "Refresh preview.");
            if (mUnit == null) {
                return;
            }
            // The URL is found first by the active type and then by that type's HTTP entry.
            if (mUnit.getPreviewUrls() != null && mUnit.getActivePreviewUrlType() != null) {
                String url = mUnit.getPreviewUrls()
                        .get(mUnit.getActivePreviewUrlType())
                        .get(ControllerConstants.PREVIEW_URL_HTTP);
                try {
                    // Caching is off in memory and on the network so each load fetches a fresh
                    // frame. Using the current drawable as the placeholder keeps the old frame on
                    // screen while the next one downloads.
                    picasso.load(url).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).placeholder(imageView.getDrawable())
                            .resize(screenWidth, screenHeight)
                            .into(imageView, new Callback() {
                                @Override
                                public void onSuccess() {
                                    // Success and failure both schedule the next frame, so a
                                    // failed download does not end the preview.
                                    if (previewOn) {
                                        mHandler.postDelayed(previewRunnable, 100);
                                    }
                                }
                                @Override
                                public void onError(Exception e) {
                                    if (previewOn) {
                                        mHandler.postDelayed(previewRunnable, 100);
                                    }
                                }
                            });
                } catch (Exception e) {
                    // After an exception the error is only logged and no further run is posted
                    // until the next onResume.
                    CustomLogging.logDebug(TAG, "Refresh preview error: " + e.getMessage());
                }
            } else {
                imageView.setImageResource(R.drawable.login_logo);
                mResourcesManager.updatePreviewLinks();
                // This retry does not check previewOn; the removeCallbacks in onPause is what
                // cancels it.
                mHandler.postDelayed(previewRunnable, 3000);
            }
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preview, container, false);
        imageView = view.findViewById(R.id.preview_image_view);
        mResourcesManager = ResourcesManager.getInstance();
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnit = ResourcesManager.getInstance().getCurrentUnit();
        // With no Looper argument, the Handler binds to the calling thread, which here is the main
        // thread, so the runnable's ImageView updates run on the UI thread.
        mHandler = new Handler();
        Display default_display =
                Objects.requireNonNull(getActivity()).getWindowManager().getDefaultDisplay();
        Point p = new Point();
        // The width and height in pixels become the resize target for every frame.
        default_display.getSize(p);
        screenWidth = p.x;
        screenHeight = p.y;
        // The next frame waits for this one's callback, so two-second timeouts keep one stalled
        // request from freezing the preview for long.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(2000, TimeUnit.MILLISECONDS)
                .readTimeout(2000, TimeUnit.MILLISECONDS).build();
        picasso = new Picasso.Builder(getActivity())
                .downloader(new OkHttp3Downloader(okHttpClient))
                .build();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a unit there is nothing to show, so previewOn stays false and the loop never
        // starts.
        if (mUnit == null) {
            return;
        }
        previewOn = true;
        mHandler.post(previewRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        previewOn = false;
        mHandler.removeCallbacks(previewRunnable);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the Picasso instance built in onCreate.
        picasso.shutdown();
    }
}
