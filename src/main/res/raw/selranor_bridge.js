// Page side of the native bridge: window.selranor.info holds the version and the methods, and
// window.selranor.call(name, args) posts {id, name, args} to SelranorNative and settles with the
// reply that carries the same id: its result, or an Error with its message.
(function () {
  var native = window.SelranorNative;
  if (!native || window.selranor) return;
  var nextId = 1;
  var waiting = {};
  native.addEventListener('message', function (event) {
    var reply;
    try {
      reply = JSON.parse(event.data);
    } catch (e) {
      return;
    }
    var call = waiting[reply.id];
    if (!call) return;
    delete waiting[reply.id];
    if (reply.ok) call.resolve(reply.result);
    else call.reject(new Error(reply.message));
  });
  window.selranor = {
    info: __SELRANOR_INFO__,
    call: function (name, args) {
      return new Promise(function (resolve, reject) {
        var id = nextId++;
        waiting[id] = { resolve: resolve, reject: reject };
        native.postMessage(JSON.stringify({ id: id, name: name, args: args || {} }));
      });
    }
  };
})();
