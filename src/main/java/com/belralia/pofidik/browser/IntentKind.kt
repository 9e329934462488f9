/*
 * Seven intent categories as plain constants, with no attached data or logic.
 */
package com.belralia.pofidik.browser

enum class IntentKind { SITE, SEARCH, TAB, PAGE, VIDEO, FORM, CLARIFICATION }
