/*
 * Wraps the bottom bar and floating button that MainActivity passes in, and sets the visibility of
 * both in one call.
 */
package com.garrivia.chickenfree.util;

import android.view.View;

/**
 * Shows or hides MainActivity's bottom bar and floating button.
 */
public class NavigationController {

    private final View bottomBar;
    private final View floatingButton;

    public NavigationController(View bottomBar, View floatingButton) {
        this.bottomBar = bottomBar;
        this.floatingButton = floatingButton;
    }

    public void updateNavigation(boolean showBottomBar, boolean showFloatingButton) {
        // GONE rather than INVISIBLE, so a hidden view also gives up its space in the layout.
        bottomBar.setVisibility(showBottomBar ? View.VISIBLE : View.GONE);
        floatingButton.setVisibility(showFloatingButton ? View.VISIBLE : View.GONE);
    }
}
