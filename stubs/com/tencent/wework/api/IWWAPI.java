// Stand-in for the WeCom sign-in SDK's API; a sign-in service is not rebuilt (see WWAPIFactory).
package com.tencent.wework.api;

import com.tencent.wework.api.model.WWBaseMessage;

public interface IWWAPI {
    boolean isWWAppInstalled();

    boolean registerApp(String schema);

    boolean sendMessage(WWBaseMessage message, IWWAPIEventHandler handler);
}
