/*
 * Builds the browser's settings dialog and keeps its rows in step with the current page and stored
 * preferences. Each row or scale control registers a closure in `updates`; `refresh` runs them all
 * to reread values, dim page-only controls and rewrite accessibility text. Actions write to
 * `store.prefs`, the engine, `CookieManager` or the page preferences, then call `note` or
 * `refresh` so the rows show the new state. `show` adds the controls in display order, fills them
 * with one `refresh`, opens the dialog, and then polls every 500 ms until the dialog closes.
 */
package com.belralia.pofidik.browser

import android.app.Activity
import android.net.Uri
import android.view.Gravity
import android.webkit.CookieManager
import android.widget.LinearLayout
import android.widget.TextView

/**
 * `hasPage` decides whether page-bound controls are usable, and `clearData` is handed a completion
 * callback that reports the result in the status line. `remote` defaults to doing nothing.
 */
class SettingsController(private val activity: Activity, private val store: BrowserStore, private val engine: WebViewController, private val hasPage: () -> Boolean, private val clearData: (()->Unit)->Unit, private val typed: ()->Unit, private val help: ()->Unit, private val remote: ()->Unit={}) {
    private val panel = SurfacePanel(activity, "Ayarlar", "Pofidik Tarayıcı · by makerstudio.example")
    // `updates` holds one refresh closure per row or scale control, in the order they were added.
    // `status` is the line that `note` writes to.
    private val updates = mutableListOf<()->Unit>(); private val status = Theme.text(activity, "", 13f, Theme.mint)
    // `prefs` is a getter, so the engine's preferences are read again on every use rather than
    // captured once.
    private val prefs get() = engine.preferences; private fun d(n:Int)=Theme.dp(activity,n)
    // `note` always ends with a full refresh, so a message and the row values change together.
    private fun note(s:String){status.text=s;refresh()}; private fun refresh()=updates.forEach{it()}
    // A row is an icon, a bold title and a subtitle filled by `value` on each refresh. If `page`
    // is true, the row only works while `hasPage()` is true.
    private fun row(title:String, value:()->String, icon:String, page:Boolean, action:()->Unit){ val box=LinearLayout(activity).apply{gravity=Gravity.CENTER_VERTICAL; setPadding(d(14),d(12),d(14),d(12)); Theme.focus(this)}; box.addView(Glyph(activity,icon,Theme.mint),LinearLayout.LayoutParams(d(22),d(22)))
        val labels=LinearLayout(activity).apply{orientation=LinearLayout.VERTICAL; setPadding(d(14),0,0,0)}; labels.addView(Theme.text(activity,title,16f,Theme.ink,true)); val sub=Theme.text(activity,"",12f,Theme.muted).apply{setPadding(0,d(5),0,0)}; labels.addView(sub); box.addView(labels,LinearLayout.LayoutParams(0,-2,1f)); box.layoutParams=LinearLayout.LayoutParams(-1,-2).apply{bottomMargin=d(7)}
        // When a page-bound row has no page, it drops to 0.45 alpha and shows a hint instead of
        // `value()`, which is then never called. The content description copies the subtitle so
        // screen readers hear the same text.
        updates += { val enabled=!(page&&!hasPage()); box.alpha= if(enabled) 1f else .45f; sub.text=if(enabled) value() else "Önce bir web sayfası aç"; box.contentDescription="$title · ${sub.text}" }
        // A disabled row shows a note instead of running `action`. An enabled row refreshes after
        // its action so its subtitle shows the change.
        box.setOnClickListener{ if(page&&!hasPage()) note("Bu ayar açık web sayfasında kullanılabilir.") else{action();refresh()} }
        panel.custom(box) }
    // `text` picks the control: text size changes in steps of 15, page zoom in steps of 25.
    private fun scale(title:String,text:Boolean){panel.section(title); val row=LinearLayout(activity).apply{gravity=Gravity.CENTER_VERTICAL}; val value=Theme.text(activity,"%100",18f,Theme.ink,true).apply{gravity=Gravity.CENTER}
        row.addView(Theme.icon(activity,"minus","$title azalt"){scaleChange(text,if(text)-15 else -25)}); row.addView(value,LinearLayout.LayoutParams(0,d(48),1f)); row.addView(Theme.icon(activity,"plus","$title artır"){scaleChange(text,if(text)15 else 25)})
        // With no page, the value reads "—" and the row is dimmed. Otherwise it shows the current
        // percent from `prefs`.
        row.addView(Theme.button(activity,"Sıfırla"){scaleChange(text,null)}); panel.custom(row); updates += { value.text= if(hasPage()) "%"+(if(text) prefs.textPercent else prefs.pagePercent) else "—"; row.alpha=if(hasPage()) 1f else .45f } }
    // The target is the current value plus the step, or 100 when `delta` is null (reset). For
    // example, text at 100 with plus gives 115, and page at 100 with minus gives 75.
    private fun scaleChange(text:Boolean,delta:Int?){ if(!hasPage()){note("Önce bir web sayfası aç.");return}; val current=if(text)prefs.textPercent else prefs.pagePercent; val target=delta?.plus(current) ?: 100
        // Failures come back through the callback, and their message is shown in the status line.
        if(text) prefs.text(target){note(it.message)} else prefs.page(target){note(it.message)} }
    fun show(){ panel.item("Telefon / Tablet Bağla","Eşleştir, cihazları gör, bağlantıyı kes","pointer",action=remote)
        status.setPadding(0,0,0,d(12)); panel.custom(status)
        // The stored engine name defaults to "Google" when unset. The picker lists
        // `SiteRegistry.engines` in map order, marks the stored one, and refreshes this row when
        // it closes.
        row("Arama motoru",{store.prefs.getString("engine","Google") ?: ""},"search",false){ val p=SurfacePanel(activity,"Arama motoru"); SiteRegistry.engines.keys.forEach{p.item(it,if(store.prefs.getString("engine","Google")==it)"Seçili" else "","search"){ store.prefs.edit().putString("engine",it).apply(); note("Arama motoru: $it") }}; p.onClosed{refresh()}; p.show() }
        row("Sayfa görünümü",{if(prefs.desktop) "Masaüstü · bu site" else "Mobil · bu site"},"fullscreen",true){prefs.changeDesktop(!prefs.desktop); note("Görünüm kaydedildi; sayfa yeniden yükleniyor.")}
        scale("Sayfa yakınlaştırma",false); scale("Yazı boyutu",true)
        panel.item("Sayfadaki sonucu gör",icon="forward"){}
        // The filter flag is kept on the engine and saved under "blocking". The page is reloaded
        // only if one is open.
        row("Reklam ve takipçi filtresi",{if(engine.blocking) "Açık · temel alan adı listesi" else "Kapalı"},"shield",false){engine.blocking=!engine.blocking; store.prefs.edit().putBoolean("blocking",engine.blocking).apply(); if(hasPage()) engine.view.reload(); note("Filtre ${if(engine.blocking)"açıldı" else "kapatıldı"}.")}
        // The subtitle and the toggle both read the live `CookieManager` state. The saved
        // "cookies" flag is only written here, not read.
        row("Çerezleri kabul et",{if(CookieManager.getInstance().acceptCookie()) "Açık" else "Kapalı"},"shield",false){val v=!CookieManager.getInstance().acceptCookie(); store.prefs.edit().putBoolean("cookies",v).apply(); CookieManager.getInstance().setAcceptCookie(v); note("Çerez kabulü ${if(v)"açıldı" else "kapatıldı"}. Mevcut çerezler silinmedi.")}
        // "redirectProtection" counts as on when it has never been saved, so the first tap turns
        // it off.
        row("Yönlendirme koruması",{if(store.prefs.getBoolean("redirectProtection",true)) "Açık" else "Kapalı"},"shield",false){store.prefs.edit().putBoolean("redirectProtection",!store.prefs.getBoolean("redirectProtection",true)).apply(); note("Yönlendirme tercihi kaydedildi.")}
        // JavaScript is toggled by adding or removing this host in the "jsDenied" set.
        // `engine.policy` then reapplies settings for the current URL before reload, and the label
        // is reread from the WebView.
        row("Bu site için izinler",{if(engine.view.settings.javaScriptEnabled) "JavaScript açık" else "JavaScript kapalı"},"shield",true){ val host=Uri.parse(engine.view.url).host.orEmpty(); val p=SurfacePanel(activity,"Site izinleri",host); p.message("Kamera, mikrofon ve konum: kapalı\nAçılır pencereler: engelli\nÜçüncü taraf çerezleri: kapalı"); val js=Theme.text(activity,"",16f).apply{text=if(engine.view.settings.javaScriptEnabled)"JavaScript: Açık" else "JavaScript: Kapalı"}; p.custom(js); p.item("JavaScript değiştir",icon="shield"){val denied=(store.prefs.getStringSet("jsDenied",emptySet())?: emptySet()).toMutableSet(); if(host in denied)denied.remove(host) else denied.add(host); store.prefs.edit().putStringSet("jsDenied",denied).apply(); engine.policy(engine.view.url.orEmpty()); engine.view.reload(); js.text=if(engine.view.settings.javaScriptEnabled)"JavaScript: Açık" else "JavaScript: Kapalı"; note("Site izni kaydedildi; sayfa yeniden yükleniyor.")}; p.onClosed{refresh()}; p.show() }
        row("Bağlantı bilgileri",{Uri.parse(engine.view.url).host.orEmpty()},"shield",true){ val p=SurfacePanel(activity,"Bağlantı bilgileri"); p.message(engine.view.url.orEmpty()); p.message(if(engine.view.url?.startsWith("https://")==true&&engine.view.certificate!=null)"HTTPS · sertifika mevcut" else "Doğrulanmış HTTPS bağlantısı yok"); p.item("Tamam",icon="check"){}; p.show() }
        // Nothing is cleared unless "Onayla" is chosen, and the note appears only when `clearData`
        // calls back.
        row("Verileri temizle",{"Çerezler, site verileri ve geçmiş"},"close",false){val p=SurfacePanel(activity,"Verileri temizle"); p.message("Açık sekmeler kapanır. Favoriler, site tercihleri ve indirilen dosyalar korunur."); p.item("Vazgeç",icon="close"){}; p.item("Onayla",icon="check"){clearData{note("Çerezler, site verileri ve geçmiş temizlendi.")}}; p.show() }
        // `refresh` runs before `show` so the rows open with real values and not blank subtitles.
        panel.item("Komut yaz",icon="mic",action=typed); panel.item("Yardım ve hakkında","Pofidik 0.3.4-web-remote · by makerstudio.example","?",action=help); refresh(); panel.show(); panel.dialog.window?.setDimAmount(.18f)
        // Refresh the rows every 500 ms while the panel is showing
        val live=object:Runnable{override fun run(){if(panel.dialog.isShowing){refresh();panel.body.postDelayed(this,500)}}}; panel.body.postDelayed(live,500); panel.onClosed{panel.body.removeCallbacks(live)} }
}
