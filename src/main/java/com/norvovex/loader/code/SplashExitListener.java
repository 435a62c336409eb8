/*
 * Handles the exit of the system splash screen. When both icon views are laid out and animators
 * are enabled, it places the activity's logo over the splash icon at the same size and springs it
 * back over 280 ms. The splash view is removed in every case.
 */
package com.norvovex.loader.code;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.window.SplashScreen;
import android.window.SplashScreenView;

import com.norvovex.loader.R;
import com.norvovex.loader.ui.BootstrapActivity;

public final class SplashExitListener implements SplashScreen.OnExitAnimationListener {

    public final BootstrapActivity activity;

    public SplashExitListener(BootstrapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSplashScreenExit(SplashScreenView splashScreenView) {
        BootstrapView view = activity.binding;
        View splashIcon = splashScreenView.getIconView();
        View footerLogo = view.iconView;
        // Places the logo over the splash icon, then animates it back to its own position and size.
        if (splashIcon != null && splashIcon.getWidth() != 0 && footerLogo.getWidth() != 0
                && ValueAnimator.areAnimatorsEnabled()) {
            // The guard above rules out views that are not laid out yet; a zero logo width would
            // otherwise divide by zero in the scale below.
            int[] splashLocation = new int[2];
            int[] footerLocation = new int[2];
            splashIcon.getLocationOnScreen(splashLocation);
            footerLogo.getLocationOnScreen(footerLocation);
            // The translation moves the logo's centre onto the splash icon's centre. Example:
            // splash icon at x 400 with width 200 (centre 500) and logo at x 100 with width 100
            // (centre 150) give translationX 350 and scaleX 2.
            footerLogo.setTranslationX(
                    splashLocation[0] + splashIcon.getWidth() / 2f
                            - footerLocation[0] - footerLogo.getWidth() / 2f
            );
            footerLogo.setTranslationY(
                    splashLocation[1] + splashIcon.getHeight() / 2f
                            - footerLocation[1] - footerLogo.getHeight() / 2f
            );
            footerLogo.setScaleX(splashIcon.getWidth() / (float) footerLogo.getWidth());
            footerLogo.setScaleY(splashIcon.getHeight() / (float) footerLogo.getHeight());
            footerLogo.animate()
                    .translationX(0)
                    .translationY(0)
                    .scaleX(1)
                    .scaleY(1)
                    .setDuration(280)
                    .setInterpolator(AnimationUtils.loadInterpolator(
                            view.getContext(), R.interpolator.game_launch_spring))
                    .start();
        }
        // remove sits outside the if, so the splash goes away even when no animation was started.
        splashScreenView.remove();
    }
}
