// Stand-in for React Native's ReactActivityDelegate: starts the app's React host and keeps it told
// of the current activity. The surface named mainComponentName is not rendered: there is no
// JavaScript here.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import com.facebook.react.bridge.ReactApplicationContext;

public class ReactActivityDelegate {
    private final Activity activity;
    private final String mainComponentName;

    public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    public String getMainComponentName() {
        return mainComponentName;
    }

    public ReactHost getReactHost() {
        return ((ReactApplication) activity.getApplication()).getReactHost();
    }

    private ReactApplicationContext context() {
        return getReactHost().getCurrentReactContext();
    }

    void onCreate() {
        getReactHost();
    }

    void onResume() {
        context().onHostResume(activity);
    }

    void onDestroy() {
        context().onHostDestroy(activity);
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        context().onActivityResult(activity, requestCode, resultCode, data);
    }
}
