/*
 * Every 150 ms while the dialog is showing, copies the game's last event and its mode, game,
 * profile and channel status into two text views; it stops once the dialog is hidden.
 */
package com.belralia.pofidik.browser

import android.widget.TextView

class DiagnosticPanelTick internal constructor(private val panel: SurfacePanel, private val text: TextView, private val activity: BrowserActivity, private val status: TextView) : Runnable {
    override fun run() { if (panel.dialog.isShowing) { text.text = activity.game.lastEvent; status.text = "Mod: ${activity.game.mode} · Oyun: ${activity.game.activeGameId ?: "—"} · Profil: ${activity.game.profile.kind} · Kanal: ${activity.game.profile.inputChannel}"; text.postDelayed(this, 150) } }
}
