/*
 * Opens a settings dialog with one row per SettingItem, in list order, each running its own
 * action.
 */
package com.belralia.pofidik.browser

import android.app.Activity

class SettingsPanel(private val activity: Activity) { fun show(items:List<SettingItem>){val panel=SurfacePanel(activity,"Ayarlar","Pofidik Tarayıcı · by makerstudio.example"); items.forEach{panel.item(it.title,it.subtitle,it.icon,action=it.action)}; panel.show()} }
