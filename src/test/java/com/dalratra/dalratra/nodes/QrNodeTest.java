/*
 * Walks adding a node by QR code from the setup screen through the camera permission to the
 * scanner, which is given a generated QR image rather than camera frames. scanner reaches the
 * scanner screen, granting the camera at the point the hint screen asks for it, and show renders a
 * text as a code and hands the bitmap to the scanner view's decode. One test scans a node the
 * server lists nearby and follows it through the indicator-light screen, the wait screen and the
 * result; the other scans a code that names no node and expects a dialog and no new screen.
 */
package com.dalratra.dalratra.nodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.dalratra.dalratra.activity.AddNodeResultActivity;
import com.dalratra.dalratra.activity.AddNodeWaitPopupActivity;
import com.dalratra.dalratra.activity.AddRouterSelectTypeActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.laki.wifi.R;
import com.qingmei2.library.view.QRCodeScannerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Adding a node by its QR code: the setup page's entry, the camera permission, the scanner, the node's light. */
public class QrNodeTest extends NodesTestCase {

    /** The scanner, reached as the signed-in owner does: the setup page, the hint, the camera allowed. */
    private Activity scanner() {
        signIn();
        Activity setup = start(AddRouterSelectTypeActivity.class);
        click(setup, R.id.text_scan_node);
        Activity hint = next(setup);
        click(hint, R.id.text_scanner);
        // The hint screen must have asked for the camera alone; the grant and its result are then
        // delivered by hand, as the system's dialog would deliver them.
        assertEquals(Manifest.permission.CAMERA, shadowOf(hint).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(hint).getNextStartedActivity(); // the system's permission dialog
        shadowOf(hint.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        hint.onRequestPermissionsResult(200, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        return next(hint);
    }

    /** Holds a QR code of the text before the camera. */
    private static void show(Activity scanner, String text) throws WriterException {
        // Encodes the text as a 200 by 200 QR matrix and paints each set module opaque black and
        // each clear one opaque white.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap frame = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                frame.setPixel(x, y, code.get(x, y) ? 0xff000000 : 0xffffffff);
            }
        }
        // decode must report that a code was read from the frame; idle then runs what the scanner
        // posted to the main looper.
        assertTrue(((QRCodeScannerView) scanner.findViewById(R.id.scanner_view)).decode(frame));
        idle();
    }

    @Test
    public void aScannedNodeIsShownWithItsIndicatorLightAndAdded() throws WriterException {
        // Gives the first nearby node the serial the scanned code carries, so the app can match
        // the scan to a node the server reports.
        standIn.state("nearby").getAsJsonArray("list").get(0).getAsJsonObject().addProperty("sn", "02AA00000009");
        Activity scanner = scanner();
        show(scanner, "dalratra-node\n02AA00000009\n");
        Activity waiting = next(scanner);
        // The waiting screen must show the scanned serial after the SN: label.
        assertTrue(texts(waiting).contains("SN:02AA00000009"));
        click(waiting, R.id.text_add);
        Activity light = next(waiting);
        // The light screen's default layout must be drawn from img_bee, checked by the resource
        // its background was created from.
        assertEquals(R.drawable.img_bee, shadowOf(light.findViewById(R.id.layout_default).getBackground()).getCreatedFromResId());
        click(light, R.id.text_add);
        waitFor(light::isFinishing);
        // After the add, the light screen finishing leads to the wait popup, and the server's
        // nodes must already hold the serial.
        Activity waitScreen = next(light);
        assertEquals(AddNodeWaitPopupActivity.class, waitScreen.getClass());
        assertTrue(standIn.state("nodes").toString().contains("02AA00000009"));
        // Each pass calls later(3000) before checking whether the wait screen has started its next
        // activity, so the wait ends as soon as it has.
        waitFor(() -> {
            later(3000);
            return shadowOf(waitScreen).peekNextStartedActivity() != null;
        });
        Activity result = next(waitScreen);
        assertEquals(AddNodeResultActivity.class, result.getClass());
        assertTrue(waitScreen.isFinishing());
        assertEquals(result.getString(R.string.trans0192), ((TextView) result.findViewById(R.id.text_result)).getText().toString());
    }

    @Test
    public void aCodeThatNamesNoNodeIsRefused() throws WriterException {
        Activity scanner = scanner();
        show(scanner, "https://example.com/dalratra");
        // The refusal is found as text in the latest dialog's view tree, and the scanner must not
        // have started any screen.
        assertTrue(visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(scanner.getString(R.string.trans0183)));
        assertNull(shadowOf(scanner).getNextStartedActivity());
    }
}
