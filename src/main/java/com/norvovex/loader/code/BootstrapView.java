/*
 * Builds the full-screen startup screen entirely in code: a ScrollView holds one centered vertical
 * column containing a flexible spacer, a square RingView, title and status text, a hidden retry
 * button, a second flexible spacer and a small footer label. The icon, title, status and retry
 * views are public final fields, so other code can change them after construction. The text and
 * button width is fixed once, here, from the screen width. The icon's side length is recomputed on
 * every measure pass from the space the parent offers.
 */
package com.norvovex.loader.code;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norvovex.loader.ui.BootstrapActivity;

public final class BootstrapView extends FrameLayout {
    public final RingView iconView;
    public final TextView statusView;
    public final TextView titleView;
    public final Button retryButton;

    public BootstrapView(BootstrapActivity activity) {
        super(activity);
        setBackgroundColor(0xff17181a);
        setClipToPadding(true);
        setOnApplyWindowInsetsListener(new ApplyInsetsListener());
        ScrollView scrollView = new ScrollView(activity);
        // fillViewport stretches the column to at least the viewport height, which gives the two
        // weighted spacers leftover space to split; without it they get none and the content sits
        // at the top.
        scrollView.setFillViewport(true);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // -1 and -2 are the MATCH_PARENT and WRAP_CONTENT constants, used the same way in every
        // LayoutParams below.
        addView(scrollView, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(dp(24), dp(24), dp(24), dp(24));
        scrollView.addView(column, new FrameLayout.LayoutParams(-1, -2));

        // Weighted spacer with a 24dp floor; together with the matching spacer after the retry
        // button it centers the block vertically when there is spare height.
        column.addView(new View(activity), new LinearLayout.LayoutParams(1, dp(24), 1f));
        iconView = new RingView(activity);
        // Starts at 0x0; onMeasure writes the real square size into these params before each
        // measure pass.
        column.addView(iconView, new LinearLayout.LayoutParams(0, 0));

        LinearLayout textColumn = new LinearLayout(activity);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        textColumn.setGravity(Gravity.CENTER_HORIZONTAL);
        textColumn.setPadding(0, dp(8), 0, 0);
        titleView = UiStyles.createTextView(activity, "Opening Kuro", 24, 0xffeeeae6);
        titleView.setTypeface(UiStyles.mediumTypeface);
        textColumn.addView(titleView);
        statusView = UiStyles.createTextView(activity, "Checking for updates", 14, 0xffa4a2a1);
        statusView.setPadding(0, dp(10), 0, 0);
        // A polite live region makes accessibility services announce changes to the status text.
        statusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        textColumn.addView(statusView, new LinearLayout.LayoutParams(-1, -2));
        int availableDp = activity.getResources().getConfiguration().screenWidthDp - 48;
        // The width is the screen width minus 24dp of column padding on each side, clamped to
        // 160..312dp; for example, a 360dp screen gives 312, and a 180dp screen gives 132, which
        // is raised to 160.
        int contentWidth = Math.max(160, Math.min(312, availableDp));
        column.addView(textColumn, new LinearLayout.LayoutParams(dp(contentWidth), -2));

        retryButton = new Button(activity);
        retryButton.setAllCaps(false);
        retryButton.setTextSize(15);
        retryButton.setTypeface(UiStyles.mediumTypeface);
        retryButton.setMinHeight(dp(56));
        retryButton.setPadding(dp(20), dp(12), dp(20), dp(12));
        retryButton.setTextColor(0xff17181a);
        // Removing the state list animator drops the Button's default elevation change on press.
        retryButton.setStateListAnimator(null);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xffe77f70);
        background.setCornerRadius(dp(12));
        // The ripple is drawn over a rounded solid shape; with a null mask, the ripple is bounded
        // by that content drawable.
        retryButton.setBackground(new RippleDrawable(ColorStateList.valueOf(0x18ffffff),
                background, null));
        LinearLayout.LayoutParams retryLayout =
                new LinearLayout.LayoutParams(dp(contentWidth), -2);
        retryLayout.topMargin = dp(24);
        column.addView(retryButton, retryLayout);
        // INVISIBLE rather than GONE keeps the button's space reserved, so showing it later does
        // not shift the centered content.
        retryButton.setVisibility(View.INVISIBLE);

        column.addView(new View(activity), new LinearLayout.LayoutParams(1, dp(24), 1f));
        TextView versionView = UiStyles.createTextView(activity, "Loader 1.8", 11, 0xffa4a2a1);
        versionView.setLetterSpacing(0.04f);
        column.addView(versionView);
    }

    public final int dp(int value) {
        return UiStyles.dp(getContext(), value);
    }

    @Override public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - dp(48);
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
        // The icon side is the smaller of the width minus 48dp and 48% of the height, capped at
        // 320dp and floored at 0; at density 1 with 400x700px, that is min(352, 336) = 336px.
        int liveSize = Math.min(width, Math.round(availableHeight * 0.48f));
        int iconSize = Math.max(0, Math.min(dp(320), liveSize));
        iconView.getLayoutParams().width = iconSize;
        iconView.getLayoutParams().height = iconSize;
        // The params are changed before super.onMeasure so that this same pass measures the icon
        // at the new size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
