/*
 * Action bar presenter whose only customization is supplying the main menu resource.
 */
package com.solrafen.snappii.application;

import com.xfusion_media.oregon_athletics.R;

public class DefaultActionBarPresenter extends ActionBarPresenter {
    private static final String TAG = DefaultActionBarPresenter.class.getSimpleName();

    @Override
    public int getMenu() {
        return R.menu.main_menu;
    }
}
