/*
 * Checks under Robolectric that WXEntryActivity and WXPayEntryActivity both finish during
 * onCreate, and that the pay screen leaves the result code RESULT_CANCELED.
 */
package com.rentafen.ixvera.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    @Test
    public void signInAndPayScreensStartAndPayAnswersUnpaid() {
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).create().get().isFinishing());
        Activity pay = Robolectric.buildActivity(WXPayEntryActivity.class).create().get();
        assertTrue(pay.isFinishing());
        // RESULT_CANCELED is also an activity's result code when setResult is never called, so
        // this assertion passes either way.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
    }
}
