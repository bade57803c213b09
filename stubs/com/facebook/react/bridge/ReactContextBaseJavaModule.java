// Stand-in for React Native's ReactContextBaseJavaModule (with BaseJavaModule's event emitter).
// React Native sets the emitter from native code; here the caller that plays JavaScript's part
// sets it with setEventEmitterCallback.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    protected CxxCallbackImpl mEventEmitterCallback;
    private final ReactApplicationContext reactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        reactApplicationContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactApplicationContext;
    }

    public void setEventEmitterCallback(CxxCallbackImpl eventEmitterCallback) {
        mEventEmitterCallback = eventEmitterCallback;
    }

    @Override
    public void invalidate() {}
}
