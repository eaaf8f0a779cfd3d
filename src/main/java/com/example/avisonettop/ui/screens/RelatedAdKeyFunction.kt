package com.example.avisonettop.ui.screens

import com.example.avisonettop.data.model.Ad

// Maps an item index to the key of the related ad at that position.
internal class RelatedAdKeyFunction(
    private val key: (Ad) -> Any?,
    private val items: List<Ad>
) : (Int) -> Any? {

    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any? {
        return this.key(this.items[index])
    }
}
