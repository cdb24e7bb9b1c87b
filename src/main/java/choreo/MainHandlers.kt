package choreo

import L2.c_2
import L2.d_2
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainHandlers {

    @Volatile
    private var choreographer: Choreographer? = null

    @JvmField
    val dispatcher: d_2? = kotlin.runCatching { c_2(createHandler(Looper.getMainLooper(), true)) }.getOrNull()

    /**
     * Support asynchronous handler creation on API 28+ and gracefully
     * fallback to the regular [Handler] constructor otherwise.
     *
     * @return the new [Handler] instance
     */
    @JvmStatic
    fun createHandler(looper: Looper, asyncSupported: Boolean): Handler {
        if (asyncSupported) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Handler.createAsync exists from API 28 and is reached reflectively.
                return Handler::class.java
                    .getDeclaredMethod("createAsync", Looper::class.java)
                    .invoke(null, looper) as Handler
            } else {
                try {
                    // Below API 28 the async flag is only reachable through this three-argument
                    // constructor. If that constructor is absent, the code falls through to a
                    // plain synchronous Handler.
                    return Handler::class.java
                        .getDeclaredConstructor(
                            Looper::class.java,
                            Handler.Callback::class.java,
                            Boolean::class.javaPrimitiveType
                        )
                        .newInstance(looper, null, true)
                } catch (ignored: NoSuchMethodException) {
                }
            }
        }
        return Handler(looper)
    }
}
