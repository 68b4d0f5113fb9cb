/*
 * Gathers the per-install and per-device values that Falcon stamps onto events, and keeps the user
 * parameter list in step with DiskCache. Init reads app, locale and build details, then loads the
 * user params and id from disk. When no id is stored, it generates and stores a new UUID id
 * together with an install time, and sets firstOpen. Each user param change edits the in-memory
 * list and then writes the whole list back to the disk cache.
 */
package mg.falcon.and

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import mg.falcon.and.cache.DiskCache
import mg.falcon.and.event.FalconParam
import java.util.Date
import java.util.Locale
import java.util.UUID

class FalconContext(internal val context: Context, internal val options: FalconOptions) {

    internal val diskCache: DiskCache
    internal var falconId: String
    internal var country: String
    internal var osName: String
    internal var osVersion: String
    internal var deviceBrand: String
    internal var deviceModel: String
    internal var appId: String
    internal var appVersion: String
    internal var sdkVersion: String
    internal var userParams: ArrayList<FalconParam>
    internal var firstOpen: Boolean=false

    internal var installTime: Long

    init {
        this.diskCache = DiskCache(context)

        this.falconId = ""
        this.country = ""
        this.osName = ""
        this.osVersion = ""
        this.deviceBrand = ""
        this.deviceModel = ""
        this.appId = ""
        this.appVersion = ""
        this.sdkVersion = ""

        this.appId = context.packageName
        val pInfo: PackageInfo = context.packageManager.getPackageInfo(this.appId, 0)
        // Throws if the package reports no versionName, which makes construction fail.
        this.appVersion = pInfo.versionName!!
        this.country = Locale.getDefault().country
        this.deviceBrand = Build.BRAND
        this.deviceModel = Build.MODEL
        this.osName = "Android"
        this.osVersion = Build.VERSION.RELEASE
        this.sdkVersion = "a0.4.3"


        this.userParams = this.diskCache.getUserParams();
        // generateFalconId runs only when no id is stored. It must run before the install time
        // read below, so that a first run reads the time it has just stored.
        this.falconId = this.diskCache.getFalconId() ?: this.generateFalconId()

        this.installTime = this.diskCache.getInstallTime()
    }
    private fun generateFalconId():String{
        this.firstOpen = true
        val uuid:String = UUID.randomUUID().toString()
        // install time is stored in microseconds
        this.diskCache.setInstallTime(Date().time * 1000)
        this.diskCache.setFalconId(uuid)
        return uuid
    }
    fun addUserParam(key:String, value:String){
        // Keys stay unique, and only the typed field for this overload is replaced. For example,
        // setting level to 5 after level was "a" leaves both stringValue and intValue set on the
        // entry.
        val param = this.userParams.find { it.key == key }
        if (param != null) {
            param.stringValue = value
        } else {
            this.userParams.add(FalconParam(key, value, null, null))
        }
        this.diskCache.setUserParams(this.userParams)
    }
    fun addUserParam(key:String, value:Long){
        val param = this.userParams.find { it.key == key }
        if (param != null) {
            param.intValue = value
        } else {
            this.userParams.add(FalconParam(key, null, value, null))
        }
        this.diskCache.setUserParams(this.userParams)
    }
    fun addUserParam(key:String, value:Double){
        val param = this.userParams.find { it.key == key }
        if (param != null) {
            param.floatValue = value
        } else {
            this.userParams.add(FalconParam(key, null, null, value))
        }
        this.diskCache.setUserParams(this.userParams)
    }
    fun removeUserParam(key:String, prefix:Boolean = false){
        // With prefix, every key starting with the given text is removed, e.g. "ab" removes both
        // "ab" and "abc".
        if(!prefix)
            this.userParams.removeAll { it.key == key }
        else
            this.userParams.removeAll { it.key.startsWith(key) }
        this.diskCache.setUserParams(this.userParams)
    }
}
