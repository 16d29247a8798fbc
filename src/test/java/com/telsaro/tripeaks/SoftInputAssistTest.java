/*
 * Simulates the soft keyboard by shrinking the default display's height and running a global
 * layout pass by hand, then checks the web view's layout height each time. It should take the
 * shrunken height while the display is reduced, go back to MATCH_PARENT once the display is full
 * again, and stay MATCH_PARENT after the activity is paused.
 */
package com.telsaro.tripeaks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class SoftInputAssistTest {

    @Test
    public void contentTakesTheVisibleHeightWhileTheKeyboardIsUp() {
        Page page = new Page();
        page.scripts();
        View content = page.activity.findViewById(android.R.id.content);
        Display display = ShadowDisplay.getDefaultDisplay();
        int fullHeight = display.getHeight();
        assertEquals(fullHeight, content.getHeight());

        // Layout listeners only run when the pass is dispatched, so each height change is followed
        // by one; with a full height of 800, for example, the web view should get 600.
        shadowOf(display).setHeight(fullHeight - 200);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(fullHeight - 200, page.webView.getLayoutParams().height);

        shadowOf(display).setHeight(fullHeight);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, page.webView.getLayoutParams().height);

        // After the pause the same shrink must leave MATCH_PARENT, so the listener is expected to
        // stop reacting once the activity is paused.
        page.controller.pause();
        shadowOf(display).setHeight(fullHeight - 200);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, page.webView.getLayoutParams().height);
    }
}
