// Stand-in for React Native's CxxCallbackImpl, the native callback through which a module's
// events reach JavaScript: here it hands them to the caller that plays JavaScript's part.
package com.facebook.react.bridge;

import java.util.function.Consumer;

public class CxxCallbackImpl {
    private final Consumer<Object[]> javaScript;

    public CxxCallbackImpl(Consumer<Object[]> javaScript) {
        this.javaScript = javaScript;
    }

    public void invoke(Object... args) {
        javaScript.accept(args);
    }
}
