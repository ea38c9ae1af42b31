package com.mivonor.utils.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 与页面中WebViewJavascriptBridge.js通信的WebView：页面以"yy://"跳转通知，
 * 以"yy://return/函数名/数据"返回数据
 */
public class BridgeWebView extends WebView {
    private static final String RETURN_PREFIX = "yy://return/";
    /** 按名称注册的消息处理器 */
    public Map<String, JsMessageHandler> messageHandlers = new HashMap<>();
    private final JsMessageHandler defaultHandler = new DefaultMessageHandler();
    /** 等待页面返回数据的回调，按JS函数名 */
    private final Map<String, JsCallback> returnCallbacks = new HashMap<>();
    /** 页面加载完成前产生的消息 */
    private List<Message> startupMessage = new ArrayList<>();

    public BridgeWebView(Context context) {
        super(context);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public List<Message> getStartupMessage() {
        return startupMessage;
    }

    /**
     * While the list is non-null, replies are queued in it rather than sent; setting it to null
     * makes replies dispatch directly.
     */
    public void setStartupMessage(List<Message> startupMessage) {
        this.startupMessage = startupMessage;
    }

    /**
     * 取出页面返回的数据，交给等待它的回调
     */
    public void handlerReturnData(String url) {
        String rest = url.substring(RETURN_PREFIX.length());
        int slash = rest.indexOf('/');
        String function = slash < 0 ? rest : rest.substring(0, slash);
        // With no slash after the name, the data is empty.
        String data = slash < 0 ? "" : rest.substring(slash + 1);
        // remove lets each callback fire at most once, and a return for a name with no callback is
        // ignored; returnCallbacks holds one callback per function name.
        JsCallback callback = returnCallbacks.remove(function);
        if (callback != null) {
            callback.respond(data);
        }
    }

    /**
     * 拉取页面消息队列，把每条消息交给对应的处理器
     */
    public void flushMessageQueue() {
        // Registered before loadUrl so the page's answer finds it; a second flush before that
        // answer replaces it.
        returnCallbacks.put("_fetchQueue", new JsCallback() {
            @Override
            public void respond(String jsonData) {
                for (Message m : Message.parseMessages(jsonData)) {
                    // A message with no handler name goes to the default handler. Other messages
                    // are looked up in messageHandlers, and a name with no registered handler is
                    // skipped.
                    JsMessageHandler handler = m.handlerName == null ? defaultHandler : messageHandlers.get(m.handlerName);
                    if (handler == null) {
                        continue;
                    }
                    final String callbackId = m.callbackId;
                    handler.handle(m.data, new JsCallback() {
                        @Override
                        public void respond(String responseData) {
                            // Only messages that carried a callback id get a reply, and that id
                            // becomes the reply's responseId so the page can match it.
                            if (callbackId == null) {
                                return;
                            }
                            Message reply = new Message();
                            reply.responseId = callbackId;
                            reply.responseData = responseData;
                            if (startupMessage != null) {
                                startupMessage.add(reply);
                            } else {
                                dispatchMessage(reply);
                            }
                        }
                    });
                }
            }
        });
        // Runs the bridge's fetch function in the page; its answer comes back later through
        // handlerReturnData.
        loadUrl("javascript:WebViewJavascriptBridge._fetchQueue();");
    }

    /**
     * 把消息交给页面
     */
    public void dispatchMessage(Message message) {
        // quote turns the message JSON into a quoted, escaped JavaScript string literal so it can
        // be placed inside the script URL.
        loadUrl("javascript:WebViewJavascriptBridge._handleMessageFromNative(" + JSONObject.quote(message.toJson()) + ");");
    }
}
