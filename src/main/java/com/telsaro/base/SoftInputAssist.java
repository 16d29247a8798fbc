package com.telsaro.base;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * In full screen the window is not resized for the soft keyboard, so while the visible frame is
 * shorter than the content, the content view is given the visible height, and its own height back
 * once the keyboard is gone.
 */
public class SoftInputAssist {

    private ViewGroup contentContainer;
    private View contentView;
    private final int originalHeight;
    private final Rect visibleFrame = new Rect();
    /**
     * A single listener instance, so the remove in onPause takes off exactly what onResume added.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener listener = this::resizeContent;

    public SoftInputAssist(Activity activity) {
        contentContainer = activity.findViewById(android.R.id.content);
        contentView = contentContainer.getChildAt(0);
        // The activity's content must already be set: with no child, getChildAt(0) is null and
        // this throws. The height is read once and restored unchanged.
        originalHeight = contentView.getLayoutParams().height;
    }

    public void onPause() {
        if (contentView != null) {
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    public void onResume() {
        if (contentView != null) {
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        }
    }

    public void onDestroy() {
        onPause();
        // After this, onPause and onResume do nothing, since both check contentView.
        contentContainer = null;
        contentView = null;
    }

    private void resizeContent() {
        contentContainer.getWindowVisibleDisplayFrame(visibleFrame);
        int visibleHeight = visibleFrame.height();
        // Example: the container is 1920 px high and the keyboard leaves a 1100 px visible frame,
        // so the content gets 1100; once the frame is back to 1920 it is no longer shorter, and
        // the original height returns.
        int height = visibleHeight < contentContainer.getHeight() ? visibleHeight : originalHeight;

        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        // The listener runs on every global layout, so a layout is requested only when the height
        // changes; otherwise each pass would set off another.
        if (layoutParams.height != height) {
            layoutParams.height = height;
            contentView.requestLayout();
        }
    }
}
