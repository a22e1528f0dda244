package com.jalvoria.chatsdk

/** expandedHeight supplier: screenHeight when the sheet is dragged fully up,
 *  else the initial height. */
internal class ExpandedHeightProvider(
    private val drag: JalvoriaSheetContainer.DragHandler,
    private val screenHeight: Int,
    private val initialHeight: Int,
) : () -> Int {
    /**
     * Read on each call, so it follows the drag state live rather than capturing it once.
     */
    override fun invoke(): Int = if (drag.expanded) screenHeight else initialHeight
}
