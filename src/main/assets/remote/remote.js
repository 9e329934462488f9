"use strict";
// Phone remote for Pofidik Tarayıcı. Served by LocalRemoteServer; no inline code because of the CSP.

const TOKEN_KEY = "pofidikToken";
const $ = (id) => document.getElementById(id);
let token = null;
let seq = 0;                  // last sequence number used by this session
let queue = Promise.resolve(); // commands run one at a time so seq order holds
let pending = 0;              // commands waiting in or running through the queue
let statusTimer = 0;
let held = null;              // D-pad key currently pressed
let track = null;             // pointer currently on the touch pad
let ax = 0, ay = 0;           // movement not sent yet, as fractions of the pad size

const sleep = (ms) => new Promise((done) => setTimeout(done, ms));
const clamp = (v) => Math.max(-1, Math.min(1, v));
const round = (v) => Math.round(v * 10000) / 10000;

function say(text, error) {
  $("status").textContent = text || "";
  $("status").classList.toggle("error", !!error);
}

// JSON request. Errors carry the server's {error} text and the HTTP status.
async function api(method, path, auth, body) {
  // The server sends Referrer-Policy: no-referrer, which would make a POST's Origin "null";
  // a same-origin policy here keeps the real Origin that the server checks.
  const init = { method, headers: {}, cache: "no-store", referrerPolicy: "same-origin" };
  if (auth) init.headers.Authorization = "Bearer " + auth;
  if (method === "POST") {
    init.headers["Content-Type"] = "application/json";
    init.body = JSON.stringify(body || {});
  }
  let res;
  try { res = await fetch(path, init); } catch (_) {
    throw Object.assign(new Error("TV'ye ulaşılamadı. Aynı ağda olduğundan emin ol."), { status: 0 });
  }
  let data = {};
  try { data = await res.json(); } catch (_) { /* empty or non-JSON body */ }
  if (!res.ok) throw Object.assign(new Error(data.error || "Hata: " + res.status), { status: res.status });
  return data;
}

// A 401 means the session is gone, so the pairing form comes back.
function fail(e) {
  if (e.status === 401) showPair(e.message); else say(e.message, true);
}

function showPair(message) {
  token = null;
  sessionStorage.removeItem(TOKEN_KEY);
  clearInterval(statusTimer);
  stopKey(false);
  track = null; ax = ay = 0;
  $("remote").hidden = $("waiting").hidden = true;
  $("pair").hidden = $("pairForm").hidden = false;
  if (message !== undefined) say(message, true);
}

async function pair(credential) {
  $("pairForm").hidden = true;
  $("waiting").hidden = false;
  say("");
  try {
    const name = $("name").value.trim() || "Telefon";
    const { ticket } = await api("POST", "/api/pair", null, { name, credential });
    for (;;) {
      await sleep(1000);
      const p = await api("GET", "/api/pair/status", ticket);
      if (p.state === "approved" && p.token) return connect(p.token);
      if (p.state === "rejected") throw new Error("Bağlantı TV'de reddedildi.");
    }
  } catch (e) {
    showPair(e.message);
  }
}

function connect(t) {
  token = t;
  seq = 0;
  sessionStorage.setItem(TOKEN_KEY, t);
  $("pair").hidden = true;
  $("remote").hidden = false;
  say("Bağlandı.");
  // Commands queue behind the first status read, which supplies lastSeq.
  queue = queue.then(refresh);
  clearInterval(statusTimer);
  statusTimer = setInterval(refresh, 3000);
}

async function refresh() {
  const t = token;
  if (!t) return;
  try {
    const s = await api("GET", "/api/status", t);
    if (t !== token) return;
    seq = Math.max(seq, Number(s.lastSeq) || 0);
    $("devName").textContent = s.name;
    $("control").textContent = s.canControl ? "Kontrol sende" : "Kontrol TV'de veya başka cihazda";
    $("left").textContent = Math.ceil((s.remainingMs || 0) / 60000) + " dk kaldı";
  } catch (e) {
    if (t === token) fail(e);
  }
}

// Queues one command; resolves with the server's answer, or null on failure.
function send(cmd) {
  if (!token) return Promise.resolve(null);
  pending++;
  const run = queue.then(async () => {
    try {
      if (!token) return null;
      const r = await api("POST", "/api/command", token, Object.assign({}, cmd, { seq: ++seq }));
      if (r.message) say(r.message, r.ok === false);
      else if (r.ok === false) say("Komut uygulanamadı.", true);
      else say("");
      return r;
    } catch (e) {
      fail(e);
      // A refused seq or lost control: read lastSeq and control state again.
      if (e.status === 409) await refresh();
      return null;
    } finally {
      pending--;
    }
  });
  queue = run;
  return run;
}

// Touch pad: finger movement moves the TV pointer, a short tap clicks.
const pad = $("pad");
pad.addEventListener("pointerdown", (e) => {
  if (track) return;
  track = { id: e.pointerId, x: e.clientX, y: e.clientY, t: performance.now(), dist: 0 };
  pad.setPointerCapture(e.pointerId);
  e.preventDefault();
});
pad.addEventListener("pointermove", (e) => {
  if (!track || e.pointerId !== track.id) return;
  const box = pad.getBoundingClientRect();
  const dx = e.clientX - track.x, dy = e.clientY - track.y;
  ax += dx / box.width;
  ay += dy / box.height;
  track.dist += Math.abs(dx) + Math.abs(dy);
  track.x = e.clientX; track.y = e.clientY;
});
pad.addEventListener("pointerup", (e) => {
  if (!track || e.pointerId !== track.id) return;
  if (performance.now() - track.t < 300 && track.dist < 12) {
    ax = ay = 0;
    send({ kind: "click" });
  }
  track = null;
});
pad.addEventListener("pointercancel", () => { track = null; });

// At most 20 moves per second, and only when the queue is idle; deltas add up meanwhile.
setInterval(() => {
  if (!token || pending > 0) return;
  const dx = round(clamp(ax)), dy = round(clamp(ay));
  if (!dx && !dy) return;
  ax -= dx; ay -= dy;
  send({ kind: "move", dx, dy });
}, 50);

// D-pad: down on press, repeat while held (after a short delay so taps stay single), up on release.
function startKey(button, e) {
  stopKey(true);
  const key = button.dataset.key;
  held = { key, button, timer: 0 };
  held.timer = setTimeout(function repeat() {
    if (pending < 2) send({ kind: "key", key, phase: "repeat" });
    if (held && held.key === key) held.timer = setTimeout(repeat, 150);
  }, 400);
  button.classList.add("down");
  send({ kind: "key", key, phase: "down" });
  e.preventDefault();
}

function stopKey(abandoned) {
  if (!held) return;
  clearTimeout(held.timer);
  held.button.classList.remove("down");
  send({ kind: "key", key: held.key, phase: "up" });
  held = null;
  if (abandoned) send({ kind: "release" });
}

document.querySelectorAll("[data-key]").forEach((b) => {
  b.addEventListener("pointerdown", (e) => startKey(b, e));
  b.addEventListener("pointerup", () => stopKey(false));
  b.addEventListener("pointercancel", () => stopKey(true));
  b.addEventListener("pointerleave", () => stopKey(true));
  b.addEventListener("contextmenu", (e) => e.preventDefault());
  // Keyboard activation (detail 0) has no pointer events: send a full press.
  b.addEventListener("click", (e) => {
    if (e.detail !== 0) return;
    send({ kind: "key", key: b.dataset.key, phase: "down" });
    send({ kind: "key", key: b.dataset.key, phase: "up" });
  });
});

document.querySelectorAll("[data-scroll]").forEach((b) => {
  b.addEventListener("click", () => send({ kind: "scroll", dx: 0, dy: Number(b.dataset.scroll) }));
});

$("reload").addEventListener("click", () => send({ kind: "reload" }));
$("home").addEventListener("click", () => send({ kind: "home" }));

$("navForm").addEventListener("submit", (e) => {
  e.preventDefault();
  const text = $("url").value.trim();
  if (text) send({ kind: "navigate", text });
});

$("textForm").addEventListener("submit", async (e) => {
  e.preventDefault();
  const text = $("text").value;
  if (!text) return;
  const r = await send({ kind: "text", text });
  if (r && r.ok !== false && $("text").value === text) $("text").value = "";
});

$("disconnect").addEventListener("click", async () => {
  const t = token;
  stopKey(false);
  showPair();
  try { if (t) await api("POST", "/api/disconnect", t, {}); say("Bağlantı kesildi."); } catch (e) { say(e.message, true); }
});

$("pairForm").addEventListener("submit", (e) => {
  e.preventDefault();
  const code = $("code").value.trim();
  if (!/^[0-9]{6}$/.test(code)) return say("6 haneli kodu gir.", true);
  pair(code);
});

// Leaving the page lets go of everything on the TV.
function hide() {
  track = null; ax = ay = 0;
  if (held) stopKey(true); else send({ kind: "release" });
}
document.addEventListener("visibilitychange", () => { if (document.hidden) hide(); });
window.addEventListener("pagehide", hide);

// Start: a scanned QR link (#pair=<nonce>) pairs at once; otherwise reuse a stored session.
const link = /^#pair=([^&]+)$/.exec(location.hash);
if (link) {
  history.replaceState(null, "", location.pathname + location.search);
  sessionStorage.removeItem(TOKEN_KEY);
  pair(link[1]); // the nonce is base64url, so it needs no decoding
} else if (sessionStorage.getItem(TOKEN_KEY)) {
  connect(sessionStorage.getItem(TOKEN_KEY));
} else {
  showPair();
}
