(function () {
  // Finds the game element, marks it with data-pofidik-target and returns its layout, or null.
  var MARK = 'data-pofidik-target';
  var MIN_SIZE = 100;

  function size(el) {
    var rect = el.getBoundingClientRect();
    if (!(rect.width > 0 && rect.height > 0)) return null;
    var style = getComputedStyle(el);
    if (style.display === 'none' || style.visibility === 'hidden') return null;
    // offsetWidth/offsetHeight ignore transforms, so an already presented element reports its own size.
    var width = el.offsetWidth || rect.width;
    var height = el.offsetHeight || rect.height;
    return { width: width, height: height };
  }

  var target = null;
  var best = null;
  var tagged = document.querySelectorAll('[data-pofidik-game]');
  for (var i = 0; i < tagged.length && !target; i++) {
    var taggedSize = size(tagged[i]);
    if (taggedSize) { target = tagged[i]; best = taggedSize; }
  }
  if (!target) {
    // Otherwise the largest visible canvas or iframe that is not tiny.
    var candidates = document.querySelectorAll('canvas, iframe');
    for (var j = 0; j < candidates.length; j++) {
      var s = size(candidates[j]);
      if (!s || s.width < MIN_SIZE || s.height < MIN_SIZE) continue;
      if (!best || s.width * s.height > best.width * best.height) { target = candidates[j]; best = s; }
    }
  }

  var marked = document.querySelectorAll('[' + MARK + ']');
  for (var k = 0; k < marked.length; k++) {
    if (marked[k] !== target) marked[k].removeAttribute(MARK);
  }
  if (!target) return null;
  target.setAttribute(MARK, '1');
  return {
    id: target.getAttribute('data-pofidik-game') || '',
    tag: target.tagName,
    width: best.width,
    height: best.height,
    viewportWidth: innerWidth,
    viewportHeight: innerHeight
  };
})
