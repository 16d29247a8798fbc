/*
 * Extends the base activity's plugin setup: after the base plugins, it builds the consent and
 * messages plugins it keeps, then registers five plugins for the page under their class names.
 * Consent updates and listener registration go to the consent plugin, and activity results go to
 * the messages plugin after the base handling.
 */
package com.telsaro;

import android.content.Intent;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.plugins.AppLovinPlugin;
import com.telsaro.plugins.ConsentPlugin;
import com.telsaro.plugins.FirebasePlugin;
import com.telsaro.plugins.GDPRPlugin;
import com.telsaro.plugins.MessagesPlugin;
import com.telsaro.plugins.ReviewPlugin;

/**
 * Adds consent, analytics, ads, invites and review to the base activity; the consent plugin is
 * created first, since FirebasePlugin registers with it while it is built.
 */
public abstract class AppActivity extends BaseAppActivity {

    private ConsentPlugin consent;
    private MessagesPlugin messages;

    @Override
    protected void initPlugins() {
        super.initPlugins();

        // Kept in a field but not registered for the page, so only the two public methods below
        // reach it.
        consent = new ConsentPlugin(webView, this);
        messages = new MessagesPlugin(webView, this);

        makePluginCallable("FirebasePlugin", new FirebasePlugin(webView, this));
        makePluginCallable("AppLovinPlugin", new AppLovinPlugin(webView, this));
        makePluginCallable("GDPRPlugin", new GDPRPlugin(webView, this));
        makePluginCallable("MessagesPlugin", messages);
        makePluginCallable("ReviewPlugin", new ReviewPlugin(webView, this));
    }

    public void onConsentUpdate() {
        consent.onConsentUpdate();
    }

    public void registerConsentUpdateListener(ConsentPlugin.ConsentUpdateListener listener) {
        consent.registerConsentUpdateListener(listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results reach the messages plugin only after the base activity has handled them.
        messages.onActivityResult(requestCode, resultCode, data);
    }
}
