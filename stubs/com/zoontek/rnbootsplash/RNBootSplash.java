// Stand-in for the react-native-bootsplash npm module, whose Android code needs all of React
// Native: its one member that the app calls applies the splash theme to the activity.
package com.zoontek.rnbootsplash;

import android.app.Activity;

public final class RNBootSplash {
    private RNBootSplash() {}

    public static void init(Activity activity, int themeResId) {
        activity.setTheme(themeResId);
    }
}
