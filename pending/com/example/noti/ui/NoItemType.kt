package com.example.noti.ui

/** No per-item content type. */
private object NoItemType : (Any?) -> Nothing? {

    /**
     * Returning null gives every row the same content type.
     */
    override fun invoke(i: Any?): Nothing? = null
}
