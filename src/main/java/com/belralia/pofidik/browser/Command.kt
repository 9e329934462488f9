/*
 * Holds one parsed browser instruction and maps its action string to an IntentKind category.
 */
package com.belralia.pofidik.browser

data class Command(
  val action: String,
  val text: String = "",
  val amount: Int = 0,
  val target: String = ""
) {
  /**
   * Unlisted actions, including an empty one, fall through to PAGE, and each listed action maps to
   * exactly one kind.
   */
  val kind get() = when (action) {
    "search" -> IntentKind.SEARCH
    "navigate" -> IntentKind.SITE
    "searchField", "link", "type" -> IntentKind.FORM
    "videoStart", "play", "pause", "mute", "captions", "speed", "seek", "fullscreen", "exitFullscreen" -> IntentKind.VIDEO
    "newTab", "closeTab", "tab", "closeAll" -> IntentKind.TAB
    "clarify", "invalid", "empty" -> IntentKind.CLARIFICATION
    else -> IntentKind.PAGE
  }
  val requiresConfirmation get() = action == "closeAll"
}
