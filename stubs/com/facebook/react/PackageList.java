// Stand-in for the PackageList that React Native's build generates from the linked npm modules.
// None of those modules has Android code here, so it lists no packages.
package com.facebook.react;

import android.app.Application;
import java.util.ArrayList;

public class PackageList {
    public PackageList(Application application) {}

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
