package net.torlazo.radio.tv

/**
 * Pure navigation state for the 10-foot UI. Selecting a tab replaces the stack (Back returns
 * to Home), like a bottom nav.
 */
data class TvNavState(val stack: List<TvDestination> = listOf(TvDestination.Root.Home)) {

    /** The destination currently on screen. */
    val current: TvDestination get() = stack.last()

    /** The active tab: the first root on the stack, or Home if there is none. */
    val currentRoot: TvDestination.Root get() = stack.filterIsInstance<TvDestination.Root>().firstOrNull() ?: TvDestination.Root.Home

    /** Switch to a tab: replace the whole stack with that root. No-op if already on it. */
    fun selectRoot(root: TvDestination.Root): TvNavState =
        if (currentRoot == root && stack.size == 1) this else TvNavState(listOf(root))

    /** Open a details screen above the current screen. No-op if currently on [destination]. */
    fun push(destination: TvDestination): TvNavState =
        if (destination == current) this else copy(stack = stack + destination)

    /** Close the current details screen; returns null if already at the tab root (caller no-ops). */
    fun pop(): TvNavState? = if (stack.size <= 1) null else copy(stack = stack.dropLast(1))

    /** Pops a details screen, else returns to Home from another tab; null when already on Home. */
    fun back(): TvNavState? = when {
        // Drops only the top screen. For example, [Home, Details] becomes [Home].
        stack.size > 1 -> TvNavState(stack.dropLast(1))
        // On another tab's root, Back goes to Home before returning null, so the caller exits only
        // from Home.
        currentRoot != TvDestination.Root.Home -> TvNavState(listOf(TvDestination.Root.Home))
        else -> null
    }
}
