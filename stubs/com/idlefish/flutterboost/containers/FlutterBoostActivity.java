// Stand-in for FlutterBoost's page container (a host, not served by any registry). It shows no
// Flutter view: on create it hands the shared engine stand-in to configureFlutterEngine, where a
// container sets up its channels. The CachedEngineIntentBuilder puts the page name (url) and its
// arguments (urlParams) in the extras EXTRA_URL and EXTRA_URL_PARAM.
package com.idlefish.flutterboost.containers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.android.FlutterActivityLaunchConfigs.BackgroundMode;
import io.flutter.embedding.engine.FlutterEngine;
import com.idlefish.flutterboost.FlutterBoost;

public class FlutterBoostActivity extends Activity {
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_URL_PARAM = "url_param";
    public static final String EXTRA_UNIQUE_ID = "unique_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureFlutterEngine(FlutterBoost.instance().getEngine());
    }

    /** Sets up the engine for this page; the stand-in engine needs nothing more. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public Context getContext() {
        return this;
    }

    public static class CachedEngineIntentBuilder {
        private final Class<? extends FlutterBoostActivity> activityClass;
        private String uniqueId;
        private String url;
        private Map<String, Object> urlParams;

        public CachedEngineIntentBuilder(Class<? extends FlutterBoostActivity> activityClass) {
            this.activityClass = activityClass;
        }

        /** Without a Flutter view the background mode changes nothing. */
        public CachedEngineIntentBuilder backgroundMode(BackgroundMode backgroundMode) {
            return this;
        }

        /** The engine is shared and never destroyed with a page. */
        public CachedEngineIntentBuilder destroyEngineWithActivity(boolean destroyEngineWithActivity) {
            return this;
        }

        public CachedEngineIntentBuilder uniqueId(String uniqueId) {
            this.uniqueId = uniqueId;
            return this;
        }

        public CachedEngineIntentBuilder url(String url) {
            this.url = url;
            return this;
        }

        public CachedEngineIntentBuilder urlParams(Map<String, Object> urlParams) {
            this.urlParams = urlParams;
            return this;
        }

        public Intent build(Context context) {
            Intent intent = new Intent(context, activityClass);
            intent.putExtra(EXTRA_URL, url);
            intent.putExtra(EXTRA_UNIQUE_ID, uniqueId);
            if (urlParams != null) {
                intent.putExtra(EXTRA_URL_PARAM, new HashMap<>(urlParams));
            }
            return intent;
        }
    }
}
