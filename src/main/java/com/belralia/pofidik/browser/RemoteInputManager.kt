/*
 * Routes remote and gamepad keys to a WebView in browser, pointer or game mode. updateMode derives
 * GAME from the manual flag set by start and stop and from the game id given to detectedGame,
 * unless stop has suppressed that id, and resolves the input profile at the same time. In GAME,
 * dispatch translates D-pad and OK keys through the profile, while dispatchGamepad forwards
 * gamepad keys unchanged. Both record held keys so that release can send matching UP events before
 * any mode change.
 */
package com.belralia.pofidik.browser

import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.webkit.WebView

class RemoteInputManager(private val web: () -> WebView) {
    var onModeChanged: ((ControlMode, GameInputProfile) -> Unit)? = null

    var mode = ControlMode.BROWSER
        private set
    var profile: GameInputProfile = GameProfiles.resolve(null)
        private set
    private var detectedId: String? = null
    private var manual = false
    /**
     * Id of a game left with stop; detecting that same id again does not reenter GAME.
     */
    private var suppressedId: String? = null
    private val pressed = PressedKeys()
    /**
     * These map a held Android key code to its gamepad source and to the code actually sent, so
     * release lifts the same key.
     */
    private val heldSources = mutableMapOf<Int, Int>()
    private val heldMappings = mutableMapOf<Int, Int>()
    var diagnostic = "Kumanda bekleniyor"
        private set
    /**
     * Chooses SPACE instead of ENTER for OK when no game is detected, and in the fallback inside
     * release.
     */
    var useSpace = false

    val active: Boolean get() = mode == ControlMode.GAME
    val activeGameId: String? get() = detectedId
    val lastEvent: String get() = diagnostic

    fun setPointerMode(enabled: Boolean) {
        if (active) return
        setMode(if (enabled) ControlMode.POINTER else ControlMode.BROWSER)
    }

    fun start() {
        manual = true
        suppressedId = null
        updateMode()
        focusGameTarget()
    }

    /**
     * Keeps a visible focused canvas or iframe, else the first visible game-marked element, canvas
     * or role=application, else body; tabindex -1 lets a non-iframe element take focus.
     */
    fun focusGameTarget() {
        web().requestFocus()
        web().evaluateJavascript("""(function(){var visible=function(e){var r=e.getBoundingClientRect();return r.width>0&&r.height>0};var current=document.activeElement;var target=current&&/^(CANVAS|IFRAME)$/.test(current.tagName)&&visible(current)?current:Array.from(document.querySelectorAll('[data-pofidik-game],canvas,[role=application]')).find(visible)||document.body;if(target){if(target.tagName!=='IFRAME'&&!target.hasAttribute('tabindex'))target.setAttribute('tabindex','-1');target.focus({preventScroll:true});}})();""", null)
    }

    fun stop() {
        // Suppressing the detected game lets updateMode leave GAME even though detection still
        // reports it.
        if (detectedId != null) suppressedId = detectedId
        manual = false
        release()
        updateMode()
    }

    fun pageChanged() {
        manual = false; detectedId = null; suppressedId = null
        release(); updateMode()
    }

    /**
     * Blank ids and the text null mean no game, and an unchanged id returns early; a new id clears
     * suppression unless it equals the suppressed one.
     */
    fun detectedGame(id: String?) {
        val clean = id?.trim()?.takeIf { it.isNotEmpty() && it != "null" }
        if (clean == detectedId) return
        release()
        detectedId = clean
        when {
            clean == null -> suppressedId = null
            clean != suppressedId -> suppressedId = null
        }
        profile = GameProfiles.resolve(clean)
        release()
        updateMode()
        if (active) focusGameTarget()
    }

    private fun updateMode() {
        // The profile key is the detected id, else manual after start, else null. Example:
        // detected x, suppressed x and not manual keeps POINTER if already set, else BROWSER.
        profile = GameProfiles.resolve(detectedId ?: if (manual) "manual" else null)
        setMode(if (manual || (detectedId != null && detectedId != suppressedId)) ControlMode.GAME
            else if (mode == ControlMode.POINTER) ControlMode.POINTER else ControlMode.BROWSER)
    }

    private fun setMode(next: ControlMode) {
        val changed = mode != next
        mode = next
        diagnostic = "Mod: $mode · oyun: ${detectedId ?: "—"} · profil: ${profile.kind} · kanal: ${profile.inputChannel}"
        if (changed) onModeChanged?.invoke(mode, profile)
    }

    fun recordMotion(delivered: Boolean) {
        val outcome = if (delivered) "WebView kabul etti" else "uygulama katmanı reddetti"
        diagnostic = "MotionEvent joystick · $mode · ${detectedId ?: "—"}/${profile.kind} · ${profile.inputChannel} · $outcome"
    }

    fun record(e: KeyEvent, delivered: Boolean? = null) {
        val act = when { e.action == KeyEvent.ACTION_UP -> "UP"; e.repeatCount > 0 -> "REPEAT"; else -> "DOWN" }
        val status = when (delivered) { true -> "iletildi"; false -> "engellendi"; else -> "işlendi" }
        diagnostic = "Android=${e.keyCode} · $act · $mode · ${detectedId ?: "—"}/${profile.kind} · ${profile.inputChannel} · $status"
    }

    /**
     * False leaves the key to the caller: outside GAME, keys with no remote action, BACK and MENU.
     * True means consumed, even when nothing is sent. Once a game is detected OK uses the
     * profile's OK mapping, else ENTER or SPACE; directions without a mapping are swallowed.
     */
    fun dispatch(e: KeyEvent): Boolean {
        if (!active) return false
        val action = RemoteKeyMapper.action(e.keyCode) ?: return false
        if (action == RemoteAction.BACK || action == RemoteAction.MENU) return false
        val mapped = when (action) {
            RemoteAction.OK -> if (detectedId != null) profile.okMapping.firstOrNull() ?: profile.okKeyCode
                else if (useSpace) KeyEvent.KEYCODE_SPACE else KeyEvent.KEYCODE_ENTER
            else -> profile.directionMapping[action] ?: return true
        }
        // Only the native keyboard channel is delivered here; every other channel is consumed with
        // just a diagnostic.
        if (profile.inputChannel != InputChannel.NATIVE_KEYBOARD) {
            val phase = if (e.action == KeyEvent.ACTION_UP) "UP" else "DOWN"
            diagnostic = "Android=${e.keyCode} $phase · GAME · ${profile.gameId}/${profile.kind} · ${profile.inputChannel} desteklenmiyor; olay güvenle durduruldu"
            return true
        }
        val mappedEvent = pressed.route(e.keyCode, e.action, e.repeatCount, mapped)
        // Repeats are dropped when the profile allows only the first press, or for OK alone under
        // okRepeatPolicy.
        if (mappedEvent?.phase == KeyPhase.REPEAT && (profile.repeatPolicy == RepeatPolicy.INITIAL_ONLY ||
                action == RemoteAction.OK && profile.okRepeatPolicy == RepeatPolicy.INITIAL_ONLY)) return true
        val phase = if (e.action == KeyEvent.ACTION_UP) "UP" else if (e.repeatCount > 0) "REPEAT" else "DOWN"
        val outcome = if (mappedEvent == null) "tekrar bırakma yok sayıldı" else "WebView olay gönderimi; oyun eylemi doğrulanmadı"
        diagnostic = "Android=${e.keyCode} $phase · $mode · ${profile.gameId}/${profile.kind} · ${profile.inputChannel} · $outcome"
        if (mappedEvent == null) return true
        web().requestFocus()
        if (e.action == KeyEvent.ACTION_DOWN) heldMappings[e.keyCode] = mappedEvent.keyCode
        // Keeps the original timing, meta state, device, scan code and flags, swapping in the
        // mapped code and the repeat count from route; an unknown source is sent as SOURCE_DPAD.
        web().dispatchKeyEvent(KeyEvent(e.downTime, e.eventTime, e.action, mappedEvent.keyCode,
            mappedEvent.repeatCount, e.metaState, e.deviceId, e.scanCode, e.flags,
            e.source.takeIf { it != InputDevice.SOURCE_UNKNOWN } ?: InputDevice.SOURCE_DPAD))
        if (e.action == KeyEvent.ACTION_UP) { heldMappings.remove(e.keyCode); heldSources.remove(e.keyCode) }
        return true
    }

    fun dispatchGamepad(e: KeyEvent): Boolean {
        // Bridge channels are consumed without delivery; other channels get the original event
        // unchanged, routed with its own code as the mapping.
        if (!active || !e.isFromSource(InputDevice.SOURCE_GAMEPAD)) return false
        if (profile.inputChannel == InputChannel.IFRAME_BRIDGE ||
            profile.inputChannel == InputChannel.OMTVINPUT ||
            profile.inputChannel == InputChannel.GAME_BRIDGE) {
            diagnostic = "Android=${e.keyCode} · GAME · ${profile.gameId}/${profile.inputChannel} uyumlu giriş köprüsü yok"
            return true
        }
        web().requestFocus()
        val mappedEvent = pressed.route(e.keyCode, e.action, e.repeatCount, e.keyCode) ?: return true
        if (e.action == KeyEvent.ACTION_DOWN) {
            heldSources[e.keyCode] = e.source
            heldMappings[e.keyCode] = mappedEvent.keyCode
        } else if (e.action == KeyEvent.ACTION_UP) {
            heldSources.remove(e.keyCode)
        }
        web().dispatchKeyEvent(e)
        if (e.action == KeyEvent.ACTION_UP) heldMappings.remove(e.keyCode)
        diagnostic = "Android=${e.keyCode} ${if (e.action == KeyEvent.ACTION_UP) "UP" else "DOWN"} · GAME · ${profile.gameId}/${profile.inputChannel} · gamepad iletildi"
        return true
    }

    fun release() {
        val now = SystemClock.uptimeMillis()
        // Send an UP for every key still held so the page is not left with a stuck key.
        pressed.clear().forEach { androidCode ->
            val mapped = heldMappings.remove(androidCode) ?: when (RemoteKeyMapper.action(androidCode)) {
                // Fallback when no mapping was stored: directions become D-pad codes, OK becomes
                // ENTER or SPACE per useSpace, and anything else keeps its own code.
                RemoteAction.UP -> KeyEvent.KEYCODE_DPAD_UP
                RemoteAction.DOWN -> KeyEvent.KEYCODE_DPAD_DOWN
                RemoteAction.LEFT -> KeyEvent.KEYCODE_DPAD_LEFT
                RemoteAction.RIGHT -> KeyEvent.KEYCODE_DPAD_RIGHT
                RemoteAction.OK -> if (useSpace) KeyEvent.KEYCODE_SPACE else KeyEvent.KEYCODE_ENTER
                else -> androidCode
            }
            web().dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, mapped, 0, 0,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0,
                heldSources.remove(androidCode) ?: InputDevice.SOURCE_DPAD))
        }
    }
}
