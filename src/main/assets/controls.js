(function (action, value) {
  // Evaluated by WebViewController.action as "<this file>(action, value);". It must stay a single
  // parenthesized function expression. It returns "ok", "pending" (the effect is checked later by
  // the app) or a short Turkish sentence explaining the failure. It never throws.
  try {
    var doc = document;
    var visible = function (el) {
      var r = el.getBoundingClientRect();
      return r.width > 0 && r.height > 0 && getComputedStyle(el).visibility !== 'hidden';
    };
    // Visible elements first, document order otherwise.
    var pick = function (list) {
      for (var i = 0; i < list.length; i++) if (visible(list[i])) return list[i];
      return list[0] || null;
    };
    // Turkish-aware lower case, Turkish letters folded to ASCII, punctuation removed.
    var norm = function (s) {
      return String(s || '').toLocaleLowerCase('tr').replace(/ı/g, 'i').normalize('NFD')
        .replace(/[\u0300-\u036f]/g, '').replace(/[!-\/:-@\[-`{-~\u00a1-\u00bf\u2010-\u205e]/g, '')
        .replace(/\s+/g, ' ').trim();
    };
    var quiet = function (p) { if (p && p.catch) p.catch(function () {}); };
    // The native setter reaches the element even when a framework overrides "value".
    var setValue = function (el, text) {
      var proto = el.tagName === 'TEXTAREA' ? HTMLTextAreaElement.prototype : HTMLInputElement.prototype;
      Object.getOwnPropertyDescriptor(proto, 'value').set.call(el, text);
      el.dispatchEvent(new Event('input', { bubbles: true }));
    };
    var editable = function (el) {
      var a = el.getAttribute && el.getAttribute('contenteditable');
      return !!el.isContentEditable || a === '' || a === 'true' || a === 'plaintext-only';
    };
    var textInput = function (el) {
      return el.tagName === 'TEXTAREA' || el.tagName === 'INPUT' &&
        !/^(hidden|checkbox|radio|button|submit|reset|image|file|color|range)$/i.test(el.type);
    };

    var videoActions = ['videoStart', 'play', 'pause', 'mute', 'captions', 'speed', 'seek', 'fullscreen'];
    if (videoActions.indexOf(action) >= 0) {
      // The page's first video: the one WebViewController reads to check a pending result.
      var v = doc.querySelector('video');
      if (!v) return 'Bu sayfada video bulunamadı.';
      switch (action) {
        case 'videoStart':
          v.scrollIntoView({ block: 'center' });
          quiet(v.play());
          return 'pending';
        case 'play':
          quiet(v.play());
          return 'pending';
        case 'pause':
          v.pause();
          return 'ok';
        case 'mute':
          v.muted = Number(value) === 1;
          return 'ok';
        case 'captions':
          var tracks = v.textTracks;
          if (!tracks || !tracks.length) return 'Altyazı bulunamadı.';
          var chosen = -1;
          if (Number(value) === 1) {
            for (var i = 0; i < tracks.length && chosen < 0; i++) {
              if (tracks[i].kind === 'subtitles' || tracks[i].kind === 'captions') chosen = i;
            }
            if (chosen < 0) chosen = 0;
          }
          for (var j = 0; j < tracks.length; j++) tracks[j].mode = j === chosen ? 'showing' : 'disabled';
          return 'ok';
        case 'speed':
          var rate = parseFloat(String(value).replace(',', '.'));
          if (!(rate >= 0.25 && rate <= 4)) return 'Oynatma hızı 0,25 ile 4 arasında olmalı.';
          v.playbackRate = rate;
          return 'ok';
        case 'seek':
          var step = Number(value);
          if (!isFinite(step)) return 'Geçersiz süre.';
          var t = v.currentTime + step;
          if (isFinite(v.duration)) t = Math.min(t, v.duration);
          v.currentTime = Math.max(0, t);
          return 'ok';
        case 'fullscreen':
          if (v.requestFullscreen) quiet(v.requestFullscreen());
          else if (v.webkitRequestFullscreen) v.webkitRequestFullscreen();
          else if (v.webkitEnterFullscreen) v.webkitEnterFullscreen();
          else return 'Tam ekran bu sayfada desteklenmiyor.';
          return 'pending';
      }
    }

    if (action === 'exitFullscreen') {
      if (doc.fullscreenElement && doc.exitFullscreen) quiet(doc.exitFullscreen());
      else if (doc.webkitFullscreenElement && doc.webkitExitFullscreen) doc.webkitExitFullscreen();
      return 'ok';
    }

    if (action === 'searchField') {
      var found = [];
      var add = function (el) { if (found.indexOf(el) < 0 && !el.disabled && !el.readOnly) found.push(el); };
      var strong = 'input[type=search], input[name=q], input[name=search_query], input[name=search], [role=searchbox]';
      Array.prototype.forEach.call(doc.querySelectorAll(strong), function (el) { if (el.type !== 'hidden') add(el); });
      Array.prototype.forEach.call(doc.querySelectorAll('input'), function (el) {
        // "ara" must start a word, so "Paragraf" or "Karakter" do not count.
        var hint = norm((el.getAttribute('placeholder') || '') + ' ' + (el.getAttribute('aria-label') || ''));
        if (textInput(el) && /(^|\s)ara|search/.test(hint)) add(el);
      });
      var box = pick(found);
      if (!box) return 'Arama kutusu bulunamadı.';
      var text = String(value);
      box.focus();
      if (textInput(box)) setValue(box, text);
      else { box.textContent = text; box.dispatchEvent(new Event('input', { bubbles: true })); }
      box.dispatchEvent(new Event('change', { bubbles: true }));
      var form = box.form || box.closest('form');
      if (form) {
        if (form.requestSubmit) form.requestSubmit(); else form.submit();
      } else {
        ['keydown', 'keypress', 'keyup'].forEach(function (type) {
          box.dispatchEvent(new KeyboardEvent(type, { key: 'Enter', code: 'Enter', keyCode: 13, which: 13, bubbles: true, cancelable: true }));
        });
      }
      return 'ok';
    }

    if (action === 'link') {
      var missing = '"' + String(value) + '" bağlantısı bulunamadı.';
      var want = norm(value);
      if (!want) return missing;
      // Visible beats hidden, an exact label beats a partial one; ties go to document order.
      var best = null, bestScore = -1;
      Array.prototype.forEach.call(doc.querySelectorAll('a[href], [role=link], button'), function (el) {
        var labels = [el.textContent, el.getAttribute('aria-label'), el.getAttribute('title')].map(norm);
        var exact = labels.indexOf(want) >= 0;
        if (!exact && !labels.some(function (l) { return l.indexOf(want) >= 0; })) return;
        var score = (visible(el) ? 2 : 0) + (exact ? 1 : 0);
        if (score > bestScore) { best = el; bestScore = score; }
      });
      if (!best) return missing;
      best.click();
      return 'ok';
    }

    if (action === 'type') {
      var el = doc.activeElement;
      var words = String(value);
      if (el && textInput(el)) {
        var start = el.value.length, end = start;
        // Some input types (email, number) have no selection; the text is then appended.
        try { if (el.selectionStart != null) { start = el.selectionStart; end = el.selectionEnd; } } catch (e) {}
        setValue(el, el.value.slice(0, start) + words + el.value.slice(end));
        try { el.setSelectionRange(start + words.length, start + words.length); } catch (e) {}
        return 'ok';
      }
      if (el && editable(el)) {
        var owner = el.ownerDocument;
        if (!owner.execCommand || !owner.execCommand('insertText', false, words)) {
          el.appendChild(owner.createTextNode(words));
          el.dispatchEvent(new Event('input', { bubbles: true }));
        }
        return 'ok';
      }
      return 'Yazı yazılacak bir alan seçili değil.';
    }

    return 'Bu işlem desteklenmiyor.';
  } catch (e) {
    return 'Bu işlem bu sayfada yapılamadı.';
  }
})
