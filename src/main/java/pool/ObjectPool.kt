package pool

import androidx.core.util.Pools

/**
 * A fixed-capacity pool of reusable objects.
 *
 * Lifecycle:
 * - [acquire] to take an instance from the pool (or `null` if empty)
 * - [release] to return an instance to the pool
 *
 * Notes:
 * - Not thread-safe.
 * - Rejects duplicates: an instance currently in the pool cannot be released again.
 */
open class ObjectPool<T : Any>(maxSize: Int) : Pools.Pool<T> {

    /**
     * Slots below size hold pooled instances. Every slot from size upward is null.
     */
    private val pool: Array<Any?>
    private var size: Int = 0

    init {
        require(maxSize > 0) { "The max pool size must be > 0" }
        pool = arrayOfNulls(maxSize)
    }

    private operator fun contains(instance: Any): Boolean {
        repeat(size) { index ->
            if (pool[index] === instance) return true
        }
        return false
    }

    override fun release(instance: T): Boolean {
        // This is an identity check that scans every pooled slot, so a release costs more as the
        // pool fills.
        check(instance !in this) { "Already in the pool!" }

        val currentSize = size
        // When the pool is full, release returns false and the caller keeps the instance.
        if (currentSize < pool.size) {
            pool[currentSize] = instance
            size = currentSize + 1
            return true
        }

        return false
    }

    @Suppress("UNCHECKED_CAST")
    override fun acquire(): T? {
        return if (size > 0) {
            val index = size - 1
            val instance = pool[index] as T
            // The slot is cleared so the pool holds no reference to an instance it has handed out.
            pool[index] = null
            size--
            instance
        } else {
            null
        }
    }
}
