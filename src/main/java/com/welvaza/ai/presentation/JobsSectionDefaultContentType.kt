package com.welvaza.ai.presentation

// Default content type for list items: none.
object JobsSectionDefaultContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
