// The page's side of the bridge: answers from Android arrive through cgNativeReply.
window.cgNativeReply = function (id, payload) {
  window.dispatchEvent(new CustomEvent('valvimex-reply', { detail: { id: id, payload: payload } }));
};
document.getElementById('app').textContent =
  'ValviMex ' + (window.ValviMexNative ? window.ValviMexNative.version() : '');
