// Stand-in for the WeCom sign-in SDK's authorization request and response.
package com.tencent.wework.api.model;

public final class WWAuthMessage {
    public static final int ERR_CANCEL = 1;
    public static final int ERR_FAIL = 2;

    private WWAuthMessage() {}

    public static class Req extends WWBaseMessage {
        public String sch;
        public String appId;
        public String agentId;
        public String state;
    }

    public static class Resp extends WWBaseMessage {
        public int errCode;
        public String code;
    }
}
