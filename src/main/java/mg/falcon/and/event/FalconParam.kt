/*
 * Holds one key with three optional typed values. The builder fills one slot when it creates the
 * param, and Gson writes each slot under its snake_case name.
 */
package mg.falcon.and.event

import com.google.gson.annotations.SerializedName

data class FalconParam (@SerializedName("key"          ) val key         : String,
                        @SerializedName("string_value" ) var stringValue : String?,
                        @SerializedName("int_value"    ) var intValue    : Long?,
                        @SerializedName("float_value"  ) var floatValue  : Double?
)
