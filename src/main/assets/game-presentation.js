(function (enabled, layout) {
  // Shows the element marked by game-layout-resolver.js fitted and centred over a black backdrop.
  // Returns true only when the presentation is applied; any other call undoes it and returns false.
  var STYLE_ID = 'pofidik-game-style';
  var BACKDROP_ID = 'pofidik-game-backdrop';
  var MARK = 'data-pofidik-target';
  var ANCESTOR = 'data-pofidik-ancestor';
  var ADDED_TABINDEX = 'data-pofidik-tabindex';
  var TOP = 2147483647;

  function each(selector, fn) {
    Array.prototype.forEach.call(document.querySelectorAll(selector), fn);
  }
  function removeById(id) {
    var node = document.getElementById(id);
    if (node) node.parentNode.removeChild(node);
  }
  // Clears ancestor marks and tabindex values added earlier, except on the element kept.
  function reset(keep) {
    each('[' + ANCESTOR + ']', function (el) { el.removeAttribute(ANCESTOR); });
    each('[' + ADDED_TABINDEX + ']', function (el) {
      if (el === keep) return;
      el.removeAttribute(ADDED_TABINDEX);
      el.removeAttribute('tabindex');
    });
  }
  function fit() {
    var style = document.getElementById(STYLE_ID);
    if (!style) return;
    var w = +style.getAttribute('data-width'), h = +style.getAttribute('data-height');
    var scale = Math.min(innerWidth / w, innerHeight / h);
    style.textContent =
      'html, body { overflow: hidden !important; }\n' +
      '#' + BACKDROP_ID + ' { position: fixed !important; top: 0 !important; left: 0 !important;' +
      ' width: 100vw !important; height: 100vh !important; background: #000 !important; visibility: visible !important;' +
      ' z-index: ' + (TOP - 1) + ' !important; }\n' +
      // Ancestors must not become the containing block of the fixed element or trap it below the backdrop.
      // Lifted above it, they are hidden with all their other content; only the game shows again.
      '[' + ANCESTOR + '] { transform: none !important; filter: none !important; perspective: none !important;' +
      ' contain: none !important; will-change: auto !important; opacity: 1 !important; z-index: ' + TOP + ' !important;' +
      ' visibility: hidden !important; }\n' +
      '[' + MARK + '] { position: fixed !important; top: 50% !important; left: 50% !important;' +
      ' right: auto !important; bottom: auto !important; margin: 0 !important; box-sizing: border-box !important;' +
      ' width: ' + w + 'px !important; height: ' + h + 'px !important;' +
      ' min-width: 0 !important; min-height: 0 !important; max-width: none !important; max-height: none !important;' +
      ' transform: translate(-50%, -50%) scale(' + scale + ') !important; transform-origin: 50% 50% !important;' +
      ' z-index: ' + TOP + ' !important; visibility: visible !important; }\n';
  }

  var el = document.querySelector('[' + MARK + ']');
  if (!enabled || !layout || !el || !(layout.width > 0 && layout.height > 0)) {
    removeById(STYLE_ID);
    removeById(BACKDROP_ID);
    reset(null);
    each('[' + MARK + ']', function (node) { node.removeAttribute(MARK); });
    return false;
  }

  reset(el);
  for (var node = el.parentElement; node; node = node.parentElement) node.setAttribute(ANCESTOR, '1');
  var style = document.getElementById(STYLE_ID);
  if (!style) {
    style = document.createElement('style');
    style.id = STYLE_ID;
    (document.head || document.documentElement).appendChild(style);
  }
  style.setAttribute('data-width', layout.width);
  style.setAttribute('data-height', layout.height);
  fit();
  if (!document.getElementById(BACKDROP_ID)) {
    var backdrop = document.createElement('div');
    backdrop.id = BACKDROP_ID;
    document.body.appendChild(backdrop);
  }
  // One resize listener per page keeps the fit current; it does nothing once the style is removed.
  if (!window.__pofidikGameFit) {
    window.__pofidikGameFit = true;
    addEventListener('resize', fit);
  }
  if (el.tagName !== 'IFRAME' && !el.hasAttribute('tabindex')) {
    el.setAttribute('tabindex', '-1');
    el.setAttribute(ADDED_TABINDEX, '1');
  }
  el.focus({ preventScroll: true });
  return true;
})
