/*
 * Shared styling for the bootstrap screen: density conversion to whole pixels, one medium
 * typeface, and centered text views.
 */
package com.norvovex.loader.code;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TextView;

import com.norvovex.loader.ui.BootstrapActivity;

public abstract class UiStyles {
    public static final Typeface mediumTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);

    public static int dp(Context context, int dp) {
        // Rounds to the nearest pixel; at density 2.75, 24dp gives 66px and 10dp gives 27.5, which
        // rounds to 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static TextView createTextView(BootstrapActivity activity, String text, int sp, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        // Adds 2dp of extra spacing on top of normal line height, with a multiplier of 1.
        view.setLineSpacing(dp(activity, 2), 1f);
        return view;
    }
}
