/*
 * Shows a camera code scanner and, on the first decoded code, returns its text to the caller in a
 * RESULT_OK Intent extra and finishes. The scanner is created in onCreate, its preview starts in
 * onResume and its resources are released in onPause, so the camera is held only while the screen
 * is in front.
 */
package com.draratix.control.controller.QRSCanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.google.zxing.Result;
import com.draratix.control.R;

public class QRScanActivity extends AppCompatActivity {
    private static final String TAG = "QRScanActivity";

    /**
     * Key under which the decoded text is put in the result Intent; the caller reads the text back
     * with this same constant.
     */
    public static final String QR_CODE_EXTRA = "extra_qr_code";

    private CodeScanner mCodeScanner;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrscan);
        final CodeScannerView scannerView = findViewById(R.id.scanner_view);
        mCodeScanner = new CodeScanner(this, scannerView);
        mCodeScanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public void onDecoded(final Result result) {
                // Posts to the UI thread so that setResult and finish run on the main thread
                // rather than on the thread that delivers the decode callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendResult(result.getText());
                    }
                });
            }
        });
    }

    private void sendResult(String text) {
        Intent sendIntent = new Intent();
        sendIntent.putExtra(QR_CODE_EXTRA, text);
        setResult(Activity.RESULT_OK, sendIntent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCodeScanner.startPreview();
    }

    @Override
    protected void onPause() {
        // Released before super.onPause so the camera is freed before the activity leaves the
        // foreground.
        mCodeScanner.releaseResources();
        super.onPause();
    }
}
