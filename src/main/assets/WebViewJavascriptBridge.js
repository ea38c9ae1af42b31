// Page side of the bridge: the page calls WebViewJavascriptBridge.callHandler(name, data, onReply).
// The lines are joined without separators when injected, so every statement ends with ";".
(function () {
    if (window.WebViewJavascriptBridge) {
        return;
    }
    var queue = [];
    var replies = {};
    var uniqueId = 1;
    var frame = document.createElement("iframe");
    frame.style.display = "none";
    document.documentElement.appendChild(frame);
    function signal(url) {
        frame.src = url;
    }
    window.WebViewJavascriptBridge = {
        callHandler: function (handlerName, data, onReply) {
            var message = {data: data};
            if (handlerName) {
                message.handlerName = handlerName;
            }
            if (onReply) {
                var callbackId = "cb_" + (uniqueId++) + "_" + new Date().getTime();
                replies[callbackId] = onReply;
                message.callbackId = callbackId;
            }
            queue.push(message);
            signal("yy://__QUEUE_MESSAGE__/");
        },
        send: function (data, onReply) {
            this.callHandler(null, data, onReply);
        },
        _fetchQueue: function () {
            var text = JSON.stringify(queue);
            queue = [];
            signal("yy://return/_fetchQueue/" + encodeURIComponent(text));
        },
        _handleMessageFromNative: function (json) {
            var message = JSON.parse(json);
            var onReply = replies[message.responseId];
            if (onReply) {
                delete replies[message.responseId];
                onReply(message.responseData);
            }
        }
    };
    var ready = document.createEvent("Events");
    ready.initEvent("WebViewJavascriptBridgeReady");
    document.dispatchEvent(ready);
})();
