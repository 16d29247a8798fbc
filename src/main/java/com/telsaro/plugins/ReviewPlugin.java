/*
 * Starts Google Play's in-app review flow for the web page and calls back once it is over.
 * requestReview first requests a ReviewInfo token asynchronously. It then passes that token to
 * launchReviewFlow from inside the completion listener, since the launch needs it. The caller
 * receives failure only when the token request fails.
 */
package com.telsaro.plugins;

import android.util.Log;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.base.plugins.JsCallContext;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

public class ReviewPlugin extends AndroidWebViewPlugin {
    private static final String TAG = ReviewPlugin.class.getSimpleName();

    public ReviewPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    public void requestReview(final JsCallContext context) {
        Log.d(TAG, "requestReview - start");

        // A new manager is created for each call; nothing is kept between requests.
        final ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            Log.d(TAG, "requestReview - finish");
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                Log.d(TAG, "launchReviewFlow - start");

                // launchReviewFlow needs both the activity and the ReviewInfo produced by this
                // same manager's request.
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                // Success is reported whatever the outcome of the review flow
                flow.addOnCompleteListener(task2 -> {
                    Log.d(TAG, "launchReviewFlow - finish");
                    callJSCallback(context, CODE_SUCCEED);
                });
            } else {
                // Requesting the review flow failed
                callJSCallback(context, CODE_FAILED);
            }
        });
    }

}
