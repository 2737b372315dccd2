package com.dalratra.dalratra.wifi;

import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import com.dalratra.dalratra.activity.ChannelSelectActivity;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class WifiScratchTest extends WifiTestCase {
    @Test
    public void probe() {
        signIn();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ChannelSelectActivity.class).putExtra("extraBandType", "2.4g");
        ChannelSelectActivity a = start(ChannelSelectActivity.class, i);
        for (int k = 0; k < 50; k++) { idle(); try { Thread.sleep(20);} catch (Exception e) {} }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        RecyclerView rv = a.findViewById(com.laki.wifi.R.id.list_channel);
        System.out.println("COUNT " + rv.getAdapter().getItemCount() + " children " + rv.getChildCount() + " h=" + rv.getHeight() + " shown " + rv.isShown());
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        System.out.println("TEXTS " + visibleTexts(a.getWindow().getDecorView()));
    }
}
