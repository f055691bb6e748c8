package com.welvaza.ai.presentation

// Maps a list index to the key of the item at that index.
class JobsSectionItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Index must be within 0 until items.size, or items[index] throws.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
