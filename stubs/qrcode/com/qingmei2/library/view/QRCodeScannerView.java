/*
 * Stand-in for the QR scanner view of an outside library that no registry serves. Only the members
 * the app calls are here. The camera is a device and is not rebuilt: this view keeps the preview
 * state, asks the app for the camera permission, and decodes the frames handed to decode(Bitmap)
 * with ZXing core, reporting each QR code read while the preview runs to the listener.
 */
package com.qingmei2.library.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class QRCodeScannerView extends FrameLayout {

    public interface OnQRCodeReadListener {
        void onQRCodeRead(String text, PointF[] points);
    }

    /** Returns true when the camera may be used; may ask the user for the permission. */
    public interface OnCheckCameraPermissionListener {
        boolean onCheckCameraPermission();
    }

    private final QRCodeReader reader = new QRCodeReader();
    private OnQRCodeReadListener readListener;
    private OnCheckCameraPermissionListener permissionListener;
    private long autofocusInterval;
    private boolean previewing;

    public QRCodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Kept for the camera's autofocus, which this stand-in does not drive. */
    public void setAutofocusInterval(long intervalMillis) {
        autofocusInterval = intervalMillis;
    }

    public void setOnQRCodeReadListener(OnQRCodeReadListener listener) {
        readListener = listener;
    }

    public void setOnCheckCameraPermissionListener(OnCheckCameraPermissionListener listener) {
        permissionListener = listener;
    }

    /** Starts the preview; the caller knows the camera permission is granted. */
    public void startCamera() {
        previewing = true;
    }

    /** Starts the preview again if the permission check passes (the screen came back). */
    public void resumeCamera() {
        if (permissionListener == null || permissionListener.onCheckCameraPermission()) {
            startCamera();
        }
    }

    public void stopCamera() {
        previewing = false;
    }

    /**
     * Decodes one frame. While the preview runs, a QR code found in it goes to the listener with
     * its finder points in frame pixels. Returns whether a code was read.
     */
    public boolean decode(Bitmap frame) {
        if (!previewing) {
            return false;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        Result result;
        try {
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
        } catch (ReaderException e) {
            return false;
        } finally {
            reader.reset();
        }
        ResultPoint[] resultPoints = result.getResultPoints();
        PointF[] points = new PointF[resultPoints == null ? 0 : resultPoints.length];
        for (int i = 0; i < points.length; i++) {
            points[i] = new PointF(resultPoints[i].getX(), resultPoints[i].getY());
        }
        if (readListener != null) {
            readListener.onQRCodeRead(result.getText(), points);
        }
        return true;
    }
}
