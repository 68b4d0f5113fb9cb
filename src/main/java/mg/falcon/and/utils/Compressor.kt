package mg.falcon.and.utils

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

/**
 * Gzip for the batch bodies, which FalconApiClient sends under the gzip Content-Encoding header.
 */
internal object Compressor {

    fun compress(data: String): ByteArray {
        val bytes = ByteArrayOutputStream()
        GZIPOutputStream(bytes).use { it.write(data.toByteArray(Charsets.UTF_8)) }
        return bytes.toByteArray()
    }

    /**
     * Base64 of the gzip, as EventBatch.makeCache stores batch data.
     */
    fun compressWithBase64(data: String): String {
        return Base64.encodeToString(compress(data), Base64.DEFAULT)
    }
}
