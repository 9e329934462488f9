/*
 * Describes one settings row: its title, optional subtitle, icon name and the action it runs.
 */
package com.belralia.pofidik.browser

data class SettingItem(val title: String, val subtitle: String = "", val icon: String = "settings", val action: () -> Unit)
