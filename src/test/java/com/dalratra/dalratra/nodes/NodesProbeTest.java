package com.dalratra.dalratra.nodes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.dalratra.dalratra.AppTestCase;
import com.dalratra.dalratra.activity.MeshDetailActivity;
import com.laki.wifi.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class NodesProbeTest extends AppTestCase {
    static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void dump(android.view.View v, String ind) {
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        System.out.println("DBG " + ind + v.getClass().getSimpleName() + " " + id + " vis=" + v.getVisibility() + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : "") + " tag=" + v.getTag());
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
    }

    @Test
    public void probe() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        signIn();
        Activity mesh = start(MeshDetailActivity.class);
        waitFor(() -> mesh.findViewById(R.id.layout_mesh_topo).isShown());
        View gw = mesh.getWindow().getDecorView().findViewWithTag(GATEWAY);
        gw.performClick();
        later(1000);
        Activity detail = next(mesh);
        System.out.println("DBG detail " + detail.getClass() + visibleTexts(detail.getWindow().getDecorView()));
        click(detail, R.id.image_name_edit);
        android.content.Intent req = shadowOf(detail).peekNextStartedActivity();
        Activity rename = next(detail);
        System.out.println("DBG rename " + visibleTexts(rename.getWindow().getDecorView()));
        ((EditText) rename.findViewById(R.id.edit_text_name)).setText("Hall");
        click(rename, R.id.text_save);
        waitFor(() -> rename.isFinishing());
        shadowOf(detail).receiveResult(req, shadowOf(rename).getResultCode(), shadowOf(rename).getResultIntent());
        System.out.println("DBG detail " + visibleTexts(detail.getWindow().getDecorView()));
        System.out.println("DBG state " + standIn.state("nodes"));
        click(detail, R.id.text_reboot);
        ShadowDialog.getLatestDialog().findViewById(R.id.text_positive).performClick();
        idle();
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Activity popup = next(detail);
        System.out.println("DBG popup " + visibleTexts(popup.getWindow().getDecorView()) + standIn.state("nodes"));
        for (int i = 0; i < 10 && !popup.isFinishing(); i++) { later(5000); try { Thread.sleep(300);} catch (Exception e) {} idle(); }
        System.out.println("DBG popup finishing " + popup.isFinishing() + visibleTexts(popup.getWindow().getDecorView()));
    }

    @Test
    public void probe2() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        signIn();
        Activity mesh = start(MeshDetailActivity.class);
        waitFor(() -> mesh.findViewById(R.id.layout_mesh_topo).isShown());
        System.out.println("DBG mesh " + visibleTexts(mesh.getWindow().getDecorView()));
        mesh.getWindow().getDecorView().findViewWithTag("11AA00000002").performClick();
        later(1000);
        android.content.Intent req = shadowOf(mesh).peekNextStartedActivity();
        Activity detail = next(mesh);
        System.out.println("DBG detail " + detail.getClass() + visibleTexts(detail.getWindow().getDecorView()));
        click(detail, R.id.layout_device_count);
        Activity devices = next(detail);
        System.out.println("DBG devices " + visibleTexts(devices.getWindow().getDecorView()));
        click(detail, R.id.text_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.text_positive).performClick();
        idle();
        waitFor(() -> detail.isFinishing());
        shadowOf(mesh).receiveResult(req, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        idle();
        System.out.println("DBG mesh " + visibleTexts(mesh.getWindow().getDecorView()) + standIn.state("nodes").getAsJsonArray("list").size());
        // band
        click(mesh, R.id.image_mesh_band_switch);
        System.out.println("DBG dialog " + visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        ShadowDialog.getLatestDialog().findViewById(R.id.text_positive).performClick();
        idle();
        waitFor(() -> shadowOf(mesh).peekNextStartedActivity() != null);
        System.out.println("DBG band " + standIn.state("band") + " " + shadowOf(mesh).peekNextStartedActivity());
    }

    @Test
    public void probe3() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        signIn();
        Activity mesh = start(MeshDetailActivity.class);
        waitFor(() -> mesh.findViewById(R.id.layout_mesh_topo).isShown());
        mesh.getWindow().getDecorView().findViewWithTag(GATEWAY).performClick();
        later(1000);
        Activity detail = next(mesh);
        click(detail, R.id.text_factory_reset);
        ShadowDialog.getLatestDialog().findViewById(R.id.text_positive).performClick();
        idle();
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        System.out.println("DBG reset " + standIn.state("mesh") + standIn.state("router") + " " + shadowOf(detail).peekNextStartedActivity());
    }

    @Test
    public void probe4() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        signIn();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        Activity select = start(com.dalratra.dalratra.activity.AddRouterSelectTypeActivity.class);
        System.out.println("DBG select " + visibleTexts(select.getWindow().getDecorView()));
        click(select, R.id.text_scan_node);
        Activity hint = next(select);
        System.out.println("DBG hint " + visibleTexts(hint.getWindow().getDecorView()));
        click(hint, R.id.text_scanner);
        Activity scanner = next(hint);
        com.google.zxing.common.BitMatrix m = new com.google.zxing.qrcode.QRCodeWriter().encode("dalratraNode\n02AA00000009\n", com.google.zxing.BarcodeFormat.QR_CODE, 200, 200);
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(200, 200, android.graphics.Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) for (int y = 0; y < 200; y++) b.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
        System.out.println("DBG decoded " + ((com.qingmei2.library.view.QRCodeScannerView) scanner.findViewById(R.id.scanner_view)).decode(b));
        idle();
        Activity wait = next(scanner);
        System.out.println("DBG wait " + visibleTexts(wait.getWindow().getDecorView()));
        click(wait, R.id.text_add);
        Activity light = next(wait);
        System.out.println("DBG light " + visibleTexts(light.getWindow().getDecorView()));
        click(light, R.id.text_add);
        System.out.println("DBG light " + visibleTexts(light.getWindow().getDecorView()) + ((com.dalratra.dalratra.activity.BaseActivity) light).isPopupShowing());
    }

    @Test
    public void probe5() throws Exception {
        signIn();
        com.google.gson.JsonArray nodes = standIn.state("nodes").getAsJsonArray("list");
        for (int i = 3; i <= 6; i++) { com.google.gson.JsonObject n = nodes.get(1).getAsJsonObject().deepCopy(); n.addProperty("sn", "11AA0000000" + i); n.addProperty("name", "Node " + i); nodes.add(n); }
        Activity mesh = start(MeshDetailActivity.class);
        waitFor(() -> mesh.findViewById(R.id.list_mesh_node).isShown());
        android.widget.ListView list = mesh.findViewById(R.id.list_mesh_node);
        list.measure(0, 0); list.layout(0, 0, 1000, 3000); idle();
        System.out.println("DBG list " + visibleTexts(mesh.getWindow().getDecorView()) + " " + list.getChildCount());
        list.getChildAt(3).findViewById(R.id.layout_outer).performClick();
        idle();
        Activity detail = next(mesh);
        System.out.println("DBG detail " + detail.getClass() + visibleTexts(detail.getWindow().getDecorView()));
    }
}
