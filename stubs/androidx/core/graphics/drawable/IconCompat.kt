// Stand-in for androidx.core's IconCompat, which is not served here: a resource icon, with the
// member names that SecureStorage calls.
package androidx.core.graphics.drawable

import android.content.Context
import android.graphics.drawable.Icon

class IconCompat private constructor(
    private val resId: Int,
) {
    /** The resource id of the icon. */
    fun c(): Int = resId

    /** The platform icon, from the context's package, or from package "" without a context. */
    fun toIcon(context: Context?): Icon = Icon.createWithResource(context?.packageName ?: "", resId)

    companion object {
        /** A resource icon of package "". */
        @JvmStatic
        fun b(resId: Int): IconCompat = IconCompat(resId)
    }
}
