/*
 * Supplies the resource ids that BaseAppActivity uses to apply its theme, set its layout and find
 * its WebView.
 */
package com.telsaro.base;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.StyleRes;

public interface IAppConfig {
    boolean isDebug();

    @StyleRes
    int getAppTheme();

    @LayoutRes
    int getContentView();

    @IdRes
    int getWebViewId();
}
