/*
 * Replies to every message with a fixed text and ignores the incoming data.
 */
package com.mivonor.utils.web;

public final class DefaultMessageHandler implements JsMessageHandler {
    String handlerName = "DefaultHandler";

    @Override
    public void handle(String data, JsCallback response) {
        response.respond("DefaultHandler response data");
    }
}
