/*
 * Immutable Falcon settings; the constructor is private, so Builder.build is the only way to
 * create them.
 */
package mg.falcon.and

class FalconOptions private constructor(val appKey:String, val environment:Environment, val trackUrl:String?){
    class Builder {
        private var appKey: String? = null
        private var trackUrl: String? = null
        private var environment: Environment = Environment.PRODUCTION

        fun environment(value:Int): Builder {
            // Any int other than SANDBOX's value falls back to PRODUCTION.
            environment = if (value == Environment.SANDBOX.value) Environment.SANDBOX else Environment.PRODUCTION
            return this
        }

        fun environment(value: Environment): Builder {
            environment = value
            return this
        }

        /**
         * Null and empty are both stored as null, so trackUrl ends up non-empty or null.
         */
        fun trackUrl(url: String?): Builder = apply { if(url != null && !url.isEmpty()) trackUrl = url else trackUrl = null }

        fun appKey(key: String): Builder = apply { appKey = key }

        /**
         * Throws NullPointerException if appKey was never set.
         */
        fun build() = FalconOptions(appKey!!, environment, trackUrl)
    }
}
