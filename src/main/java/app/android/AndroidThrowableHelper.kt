package app.android

import app.core.ThrowableHelper

open class AndroidThrowableHelper : ThrowableHelper() {
    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        // The direct call is used from API 19 on; older levels use the reflective lookup.
        if (isSdkAtLeast(kitKatSdkInt)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }

    /**
     * An unknown level counts as new enough.
     */
    fun isSdkAtLeast(expectedSdkInt: Int) = SdkVersion.sdkInt?.let { it >= expectedSdkInt } ?: true

    // Read by reflection; null when not running on Android or the value is not positive
    object SdkVersion {
        /**
         * Any failure gives null instead of throwing while the object initialises.
         */
        val sdkInt = try {
            Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
        } catch (throwable: Throwable) {
            null
        }?.takeIf { it > 0 }
    }
}

private const val kitKatSdkInt = 19
