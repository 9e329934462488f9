/*
 * Starts HTTPS downloads through the system DownloadManager after a confirmation and lists them
 * with their status. Each enqueued id and sanitized title is appended to the stored downloads
 * records. show reads those records back, queries DownloadManager for each id, and offers sharing
 * or removal. Removal deletes both the system entry and the stored record.
 */
package com.belralia.pofidik.browser

import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.webkit.URLUtil
import java.util.UUID
import org.json.JSONObject

class DownloadsController(private val a: Activity, private val store: BrowserStore, private val dialogs: Dialogs, private val message: (String) -> Unit) {
  private val manager = a.getSystemService(Activity.DOWNLOAD_SERVICE) as DownloadManager
  fun enqueue(url: String) {
    if (!Navigation.valid(url) || !url.startsWith("https://")) return message("Bu indirme türü desteklenmiyor. HTTPS dosya bağlantısı gerekli.")
    dialogs.confirm("Dosya indir", "${Uri.parse(url).host} sitesinden dosya indirilsin mi?") {
      try {
        // Random prefix plus the guessed file name, sanitized and limited to its last 80 characters
        val safe = "Pofidik-${UUID.randomUUID().toString().take(8)}-${URLUtil.guessFileName(url,null,null).replace(Regex("[^a-zA-Z0-9._-]"),"_").takeLast(80)}"
        // The sanitized name is used both as the notification title and as the file name under the
        // app's external Downloads directory.
        val id=manager.enqueue(DownloadManager.Request(Uri.parse(url)).setTitle(safe).setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED).setDestinationInExternalFilesDir(a,Environment.DIRECTORY_DOWNLOADS,safe))
        // The whole array is loaded, extended and saved back, so records build up in the order
        // they were enqueued.
        val records = store.array("downloads")
        records.put(JSONObject().put("id",id).put("title",safe))
        store.save("downloads", records)
        message("İndirme başladı.")
      } catch (e: Exception) { message("İndirme başlatılamadı.") }
    }
  }
  fun show() {
    val p=SurfacePanel(a,"İndirmeler","Dosyaların ve indirme durumu")
    val list=store.records("downloads")
    if(list.isEmpty()) p.message("Henüz bir indirme yok.")
    // Status keeps the fallback text when the query yields null or no row, and pending or any
    // other unlisted status shows as queued.
    list.forEach { o -> val id=o.getLong("id"); var stateText="Kayıt bulunamadı"; manager.query(DownloadManager.Query().setFilterById(id))?.use{ if(it.moveToFirst()) stateText=when(it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))){DownloadManager.STATUS_SUCCESSFUL->"Tamamlandı"; DownloadManager.STATUS_RUNNING->"İndiriliyor"; DownloadManager.STATUS_PAUSED->"Bekliyor"; DownloadManager.STATUS_FAILED->"Başarısız"; else->"Kuyrukta"}}
      p.item(o.optString("title"), stateText, icon="download") {
        val p2=SurfacePanel(a,"İndirme", o.optString("title")); p2.message(stateText)
        // The URI stays null until the download completes, and the read grant lets the chosen app
        // open it.
        p2.item("Dışa aktar", icon="forward") { val uri=manager.getUriForDownloadedFile(id); if(uri==null) message("Dosya henüz tamamlanmadı.") else try{ a.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType(manager.getMimeTypeForDownloadedFile(id)?:"application/octet-stream").putExtra(Intent.EXTRA_STREAM,uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),"Dosyayı paylaş / kaydet")) } catch(e: ActivityNotFoundException){message("Paylaşım uygulaması bulunamadı.")} }
        // Calling show again rebuilds the list without the deleted record.
        p2.item("Sil / iptal et", icon="close") { dialogs.confirm("İndirmeyi sil", "Dosya ve indirme kaydı silinsin mi?"){ manager.remove(id); store.delete("downloads", o); show() } }
        p2.show()
      }
    }
    p.show()
  }
}
