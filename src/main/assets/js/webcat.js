// webcat SDK: injected into each page after load; wraps the native bridge _webcat.
(function () {
    if (window.webcat) return;
    var handlers = {};
    window.webcat = {
        // 调用原生方法，返回解析后的结果
        call: function (method, args) {
            return JSON.parse(_webcat.call(method, JSON.stringify(args || {})));
        },
        // 订阅原生事件
        on: function (event, fn) {
            (handlers[event] = handlers[event] || []).push(fn);
        },
        // 原生 emit 调用的分发入口
        _dispatch: function (event, data) {
            (handlers[event] || []).slice().forEach(function (fn) { fn(data); });
        }
    };
})();
