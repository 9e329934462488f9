/*
 * Encodes a URL as a size-by-size QR BitMatrix (360 by default) with margin 4 and error correction
 * level M.
 */
package com.belralia.pofidik.browser

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

internal object RemoteQr {
    fun matrix(url: String, size: Int = 360) = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, size, size,
        mapOf(EncodeHintType.MARGIN to 4, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M))
}
