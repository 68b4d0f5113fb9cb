/*
 * Holds one batch's encoded payload, retry count and retry reason for JSON. The id is @Transient,
 * so Gson never writes it.
 */
package mg.falcon.and.event

import com.google.gson.annotations.SerializedName

data class FalconBatch(@Transient val id: Long,
                       @SerializedName("data" ) val data: String,
                       @SerializedName("retryAttempts" ) val attempts: Int,
                       @SerializedName("retryReason" ) val reason: String?
)
