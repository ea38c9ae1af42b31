package com.mivonor.utils.web;

/**
 * 执行 js 回调
 */
public interface JsCallback {
    /**
     * Receives the reply to one handled message.
     */
    void respond(String jsonData);
}
