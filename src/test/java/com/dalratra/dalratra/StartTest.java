/*
 * Drives a first launch from the privacy hint: the terms label is visible, confirming records the
 * agreement, and the guide opens next.
 */
package com.dalratra.dalratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dalratra.dalratra.activity.GuideActivity;
import com.dalratra.dalratra.activity.PrivacyPolicyHintActivity;
import com.dalratra.dalratra.util.PrefsStore;
import com.laki.wifi.R;

import org.junit.Test;

public class StartTest extends AppTestCase {

    @Test
    public void newUserAgreesToThePrivacyTermsAndReachesTheGuide() {
        Activity privacy = start(PrivacyPolicyHintActivity.class);
        assertTrue(visibleTexts(privacy.getWindow().getDecorView())
                .contains(privacy.getString(R.string.label_terms_of_use)));
        click(privacy, R.id.btn_confirm);

        // The flag is read by the exact key the privacy screen writes, so renaming the key on
        // either side breaks this check.
        assertTrue(PrefsStore.INSTANCE.getBoolean("agree privacy"));
        assertEquals(GuideActivity.class, next(privacy).getClass());
    }
}
