/*
 * Declares the contract for a native module that JavaScript reaches under the name RNXrayModule.
 * Subclasses implement each abstract method, and each method is handed a Promise for its result.
 * Events travel the other way through emitOnXrayChange, which sends a payload on the onXrayChange
 * channel.
 */
package com.zalvavia.network;

import com.facebook.react.bridge.CxxCallbackImpl;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeXraySpec extends ReactContextBaseJavaModule implements TurboModule {
    /**
     * The registered module name, which getName returns; JavaScript must use this exact string to
     * find the module.
     */
    public static final String NAME = "RNXrayModule";

    public NativeXraySpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    @Nonnull
    public String getName() {
        return NAME;
    }

    /**
     * Copies the inherited callback into a local once, so the null check and the invoke use the
     * same reference. When no emitter is attached, the event is dropped without error.
     */
    protected final void emitOnXrayChange(ReadableMap payload) {
        CxxCallbackImpl eventEmitterCallback = mEventEmitterCallback;
        if (eventEmitterCallback != null) {
            eventEmitterCallback.invoke("onXrayChange", payload);
        }
    }

    @ReactMethod
    public abstract void cancelDiagnosticProbe(String requestId, Promise promise);

    @ReactMethod
    public abstract void openAndroidKeepAliveSettings(String target, Promise promise);

    @ReactMethod
    public abstract void registerWxWork(String appid, String corpId, String agentId, Promise promise);

    @ReactMethod
    public abstract void getAssetsDir(Promise promise);

    @ReactMethod
    public abstract void authorizeWxWork(String state, String scope, Promise promise);

    @ReactMethod
    public abstract void getNetworkSpeed(Promise promise);

    @ReactMethod
    public abstract void isWxWorkInstalled(Promise promise);

    @ReactMethod
    public abstract void getAndroidKeepAliveStatus(Promise promise);

    @ReactMethod
    public abstract void getXrayStatus(Promise promise);

    @ReactMethod
    public abstract void getXrayVersion(Promise promise);

    @ReactMethod
    public abstract void getConfigDir(Promise promise);

    @ReactMethod
    public abstract void xrayStop(Promise promise);

    @ReactMethod
    public abstract void xrayStart(Promise promise);

    @ReactMethod
    public abstract void diagnosticProbe(String input, Promise promise);
}
