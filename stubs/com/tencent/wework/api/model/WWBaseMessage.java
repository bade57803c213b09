// Stand-in for the WeCom sign-in SDK's message type.
package com.tencent.wework.api.model;

public abstract class WWBaseMessage {}
