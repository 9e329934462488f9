/*
 * Builds three SurfacePanel dialogs: a single-line text prompt, a cancel-or-confirm choice and an
 * info notice with one acknowledge item.
 */
package com.belralia.pofidik.browser

import android.app.Activity
import android.view.View
import android.widget.EditText

class Dialogs(private val a: Activity) {
  fun ask(title: String, initial: String = "", action: (String) -> Unit) {
    val p = SurfacePanel(a, title, null, true)
    val field = EditText(a).apply { id = View.generateViewId(); setSingleLine(true); setText(initial); textSize = 19f; setTextColor(Theme.ink); setHintTextColor(Theme.muted); background = Theme.states(a); setPadding(Theme.dp(a,14),Theme.dp(a,14),Theme.dp(a,14),Theme.dp(a,14)); contentDescription = title }
    p.custom(field)
    // The field is read only when this item is chosen, so the callback gets the edited text rather
    // than initial.
    p.item("Devam et", icon="go") { action(field.text.toString()) }
    p.show()
  }
  fun confirm(title: String, message: String, action: () -> Unit) {
    // The cancel item's handler is empty, so only the confirm item runs action.
    val p=SurfacePanel(a,title,null,true); p.message(message); p.item("Vazgeç",icon="close"){}; p.item("Onayla",icon="check"){action()}; p.show()
  }
  fun info(title: String, message: String) {
    val p=SurfacePanel(a,title,null,true); p.message(message); p.item("Tamam",icon="check"){}; p.show()
  }
}
