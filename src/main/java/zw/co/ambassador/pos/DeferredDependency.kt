/*
 * Wraps a synchronized lazy value computed on first read across threads; initialized reports
 * whether that has happened.
 */
package zw.co.ambassador.pos

internal class DeferredDependency<T : Any>(initializer: () -> T) {
    private val delegate = lazy(LazyThreadSafetyMode.SYNCHRONIZED, initializer)

    val value: T get() = delegate.value
    val initialized: Boolean get() = delegate.isInitialized()
}
