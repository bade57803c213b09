// Stand-in for the WeCom sign-in SDK's response handler.
package com.tencent.wework.api;

import com.tencent.wework.api.model.WWBaseMessage;

public interface IWWAPIEventHandler {
    void handleResp(WWBaseMessage resp);
}
