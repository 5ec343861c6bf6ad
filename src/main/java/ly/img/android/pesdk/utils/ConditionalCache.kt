package ly.img.android.pesdk.utils

/**
 * Holds one value, created on demand; [releaseAction] runs on a value that is dropped.
 */
class ConditionalCache<T>(private val releaseAction: ((T) -> Unit)? = null) {
    var cache: T? = null
        private set

    fun useOrCreate(create: () -> T): T = cache ?: create().also { cache = it }

    /**
     * Drops the held value unless it passes [test]; follow with [orCreate].
     */
    fun useIf(test: (T) -> Boolean): ConditionalCache<T> {
        cache?.let { if (!test(it)) release() }
        return this
    }

    fun orCreate(create: () -> T): T = useOrCreate(create)

    fun release() {
        cache?.let {
            cache = null
            releaseAction?.invoke(it)
        }
    }
}
