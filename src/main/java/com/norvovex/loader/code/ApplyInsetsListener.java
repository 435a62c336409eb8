/*
 * Pads the view so its content clears both the system bars and any display cutout. On each side it
 * takes the larger of the two insets, and a missing cutout counts as 0.
 */
package com.norvovex.loader.code;

import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

/**
 * Pads the root by the system bars and the display cutout, whichever reaches further on each side.
 */
public final class ApplyInsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        DisplayCutout cutout = insets.getDisplayCutout();
        // For example, a 24 px status bar with a 32 px top cutout inset gives 32 px of top
        // padding.
        view.setPadding(
                Math.max(insets.getSystemWindowInsetLeft(), cutout == null ? 0 : cutout.getSafeInsetLeft()),
                Math.max(insets.getSystemWindowInsetTop(), cutout == null ? 0 : cutout.getSafeInsetTop()),
                Math.max(insets.getSystemWindowInsetRight(), cutout == null ? 0 : cutout.getSafeInsetRight()),
                Math.max(insets.getSystemWindowInsetBottom(), cutout == null ? 0 : cutout.getSafeInsetBottom()));
        // The insets are returned as received, so they are not marked as consumed.
        return insets;
    }
}
