/*
 * Holds up to eight tabs and the selected index, which is -1 when there are no tabs. current is
 * null whenever the index is out of range. add selects the new tab.
 */
package com.belralia.pofidik.browser

class TabStore {
    val tabs = mutableListOf<BrowserTab>()
    var index = -1

    val current get() = tabs.getOrNull(index)

    fun add(url: String = ""): Boolean {
        // At eight tabs nothing is added and false is returned.
        if (tabs.size >= 8) return false
        tabs += BrowserTab(url)
        index = tabs.lastIndex
        return true
    }

    fun select(target: Int): Boolean {
        if (target !in tabs.indices) return false
        index = target
        return true
    }

    fun close(target: Int) {
        if (target !in tabs.indices) return
        tabs.removeAt(target)
        // With A,B,C selected at 2, closing 0 gives 1 (still C). With selection 1, closing 1 keeps
        // 1, the next tab. With selection 2, closing 2 gives lastIndex 1.
        index = when {
            tabs.isEmpty() -> -1
            target < index -> index - 1
            index > tabs.lastIndex -> tabs.lastIndex
            else -> index
        }
    }
}
