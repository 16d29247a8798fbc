/*
 * Shares an invitation text through Android's system send sheet and answers the web caller once
 * that sheet returns. inviteFriends builds the text and stores the caller's context in a field.
 * onActivityResult checks for the fixed request code, calls back on that stored context, and then
 * clears it so a later result cannot answer twice.
 */
package com.telsaro.plugins;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.base.plugins.JsCallContext;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagesPlugin extends AndroidWebViewPlugin {
    private static final String TAG = MessagesPlugin.class.getSimpleName();

    private static final int REQUEST_CODE = 1000;
    /**
     * Holds a single pending caller; a second inviteFriends before a result arrives replaces it,
     * so only the latest caller is answered.
     */
    private JsCallContext inviteFriendsContext = null;

    public MessagesPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    public void inviteFriends(final JsCallContext context, JSONObject data) throws JSONException {
        inviteFriendsContext = context;
        Log.d(TAG, "inviteFriends data " + data);

        HashMap<String, String> dataHashMap = Utils.convertJsonToMap(data);

        // Lines keep a fixed order of title, message and link, and absent keys are skipped:
        // {title:"Hi", link:"u"} gives "Hi\nu".
        ArrayList<String> lines = new ArrayList<>();
        if (dataHashMap.containsKey("title")) {
            lines.add(dataHashMap.get("title"));
        }

        if (dataHashMap.containsKey("message")) {
            lines.add(dataHashMap.get("message"));
        }

        if (dataHashMap.containsKey("link")) {
            lines.add(dataHashMap.get("link"));
        }

        String text = TextUtils.join ("\n", lines);

        Log.d(TAG, "inviteFriends - " + text);

        Intent sendIntent = new Intent();
        sendIntent.setType("text/plain");
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivityForResult(sendIntent, REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The callback carries no status and fires whatever the resultCode is, so a cancelled
        // share is answered the same way as a completed one.
        if (requestCode == REQUEST_CODE) {
            if (inviteFriendsContext != null) {
                callJSCallback(inviteFriendsContext);
                inviteFriendsContext = null;
            }
        }
    }
}
