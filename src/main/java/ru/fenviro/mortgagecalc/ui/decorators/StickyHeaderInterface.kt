package ru.fenviro.mortgagecalc.ui.decorators

import android.view.View

/**
 * What StickHeaderItemDecoration needs from an adapter to pin the header of the top row.
 */
interface StickyHeaderInterface {
    fun getHeaderPositionForItem(itemPosition: Int): Int

    fun getHeaderLayout(headerPosition: Int): Int

    fun bindHeaderData(header: View, headerPosition: Int)

    fun isHeader(itemPosition: Int): Boolean
}
