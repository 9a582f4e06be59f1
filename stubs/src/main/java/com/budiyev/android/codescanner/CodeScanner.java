// Stand-in for the code-scanner library (com.budiyev.android.codescanner). The camera is a device:
// here a preview "frame" is the image file named by the system property codescanner.image. It is
// decoded with ZXing and a found code goes to the DecodeCallback on the main thread.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class CodeScanner {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private DecodeCallback mDecodeCallback;
    private boolean mPreviewActive;

    public CodeScanner(Context context, CodeScannerView view) {
    }

    public void setDecodeCallback(DecodeCallback decodeCallback) {
        mDecodeCallback = decodeCallback;
    }

    public void startPreview() {
        mPreviewActive = true;
        String path = System.getProperty("codescanner.image");
        if (path == null) {
            return;
        }
        final Result result;
        try {
            BufferedImage image = ImageIO.read(new File(path));
            int width = image.getWidth();
            int height = image.getHeight();
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels))));
        } catch (Exception e) {
            return; // no readable code in this frame
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPreviewActive && mDecodeCallback != null) {
                    mDecodeCallback.onDecoded(result);
                }
            }
        });
    }

    public void releaseResources() {
        mPreviewActive = false;
    }
}
