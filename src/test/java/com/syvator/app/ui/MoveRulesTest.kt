/*
 * Runs DragMoveHandler and DragEndHandler on a plain state list: a move is clamped to the active
 * rows, a row not in the list changes nothing, and the end handler reports only the active ids in
 * order.
 */
package com.syvator.app.ui

import androidx.compose.runtime.mutableStateListOf
import com.syvator.app.data.Category
import org.junit.Assert.assertEquals
import org.junit.Test

/** The category rows' move rules, as their drag handle runs them. */
class MoveRulesTest {
    private fun category(id: Long, archived: Boolean = false) = Category(id, "C$id", "●", archived, id.toInt())

    @Test
    fun movesStayWithinActiveRowsAndIgnoreMissingOnes() {
        val list = mutableStateListOf(category(1), category(2), category(3), category(4, archived = true))
        DragMoveHandler(list, list[0])(-1)
        assertEquals(listOf(1L, 2L, 3L, 4L), list.map { it.id })
        // Row 2 moved by 5 stops after row 3, the last active row, ahead of archived row 4.
        DragMoveHandler(list, list[1])(5)
        assertEquals(listOf(1L, 3L, 2L, 4L), list.map { it.id })
        DragMoveHandler(list, category(9))(1)
        assertEquals(listOf(1L, 3L, 2L, 4L), list.map { it.id })

        var saved: List<Long>? = null
        DragEndHandler({ saved = it }, list)()
        assertEquals(listOf(1L, 3L, 2L), saved)
    }
}
