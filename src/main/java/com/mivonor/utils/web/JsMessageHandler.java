package com.mivonor.utils.web;

/**
 * Interface definition for objects used to handle messages sent from a WebView.
 */
public interface JsMessageHandler {
    /**
     * @param data A string of JSON encoded data
     * @param response A JsCallback to provide a return value
     */
    void handle(String data, JsCallback response);
}
