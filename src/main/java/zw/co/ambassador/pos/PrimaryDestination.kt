package zw.co.ambassador.pos

/**
 * The primary destinations of the shell: a [HOME] hub plus the four areas of work.
 */
enum class PrimaryDestination {
    /**
     * destinations() returns entries in this declaration order, so reordering here reorders the
     * shell.
     */
    HOME,
    SELL,
    PRODUCTS,
    CUSTOMERS,
    MORE,
}
