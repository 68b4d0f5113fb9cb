/*
 * Defines the JSON shape of one analytics event, with SerializedName giving Gson the snake_case
 * wire keys. FalconEventBuilder fills only the day, time, name and params. The device, app and
 * identity fields start as empty strings or zero, and are var so they can be set before sending.
 */
package mg.falcon.and.event

import com.google.gson.annotations.SerializedName

/**
 * day is a UTC yyyy-MM-dd string and eventTime is in microseconds, both set by FalconEventBuilder.
 * EventBatch.addEvent overwrites batchId, which the builder starts at 0.
 */
data class FalconEvent (@SerializedName("day"           ) val day          : String,
                        @SerializedName("event_time"    ) val eventTime    : Long,
                        @SerializedName("falcon_id"     ) var falconId     : String,
                        @SerializedName("install_time"  ) var installTime  : Long,
                        @SerializedName("user_params"   ) var userParams   : List<FalconParam>?,
                        @SerializedName("event_name"    ) val eventName    : String?,
                        @SerializedName("event_params"  ) var eventParams  : List<FalconParam>,
                        @SerializedName("os_name"       ) var osName       : String,
                        @SerializedName("os_version"    ) var osVersion    : String,
                        @SerializedName("device_brand"  ) var deviceBrand  : String,
                        @SerializedName("device_model"  ) var deviceModel  : String,
                        @SerializedName("app_id"        ) var appId        : String,
                        @SerializedName("app_version"   ) var appVersion   : String,
                        @SerializedName("country"       ) var country      : String,
                        @SerializedName("batch_id"      ) var batchId      : Long?,
                        @SerializedName("sdk_version"   ) var sdkVersion   : String?
)
