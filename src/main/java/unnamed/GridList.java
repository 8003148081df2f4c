/*
 * Lays out widgets in a row-major grid and moves focus between its cells with the arrow keys. Each
 * non-null cell also becomes a child, so focus is kept through the inherited focus index.
 * setFocusIndex maps that index back to selectedRow and selectedCol, where each arrow search
 * starts, and up and down also check visibility before deferring to ScrollBar.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Lists items in cells of a grid.
 */
public class GridList extends ScrollBar {
 /**
  * Indexed as cells[row][col]. Rows may differ in length and may hold nulls, but navigation builds
  * flat indexes from row 0's length.
  */
 public Widget[][] cells = new Widget[0][0];
 private int selectedRow;
 private int selectedCol;
 public int initialIndex = -1;
 public int cellSpacing = 0;
 public int rowSpacing = 0;
 public int colSpacing = 0;
 
 public GridList() {
  super();
  setKeyMapping(-1, -1);
 }
 
 /**
  * Focus works through child indexes, so every non-null cell also becomes a child.
  */
 public final void setCells(Widget[][] cells) {
  removeAllChildren();
  this.cells = cells;
  // Example: with colSpacing 2 and rowSpacing 4, a row of 30x20 cells puts them at x 0, 32 and 64,
  // and the next row starts at y 24, below that row's tallest cell.
  int y = 0;
  for (int i = 0; i < cells.length; i++) {
   if (cells[i] == null) continue;
   int x = 0, rowH = 0;
   for (int j = 0; j < cells[i].length; j++) {
    Widget cell = cells[i][j];
    if (cell == null) continue;
    cell.setPosition(x, y);
    x += cell.getWidth() + colSpacing;
    rowH = Math.max(rowH, cell.getHeight());
    addChild(cell);
   }
   y += rowH + rowSpacing;
  }
 }
 
	/**
	 * Does nothing for an empty grid, a negative or out-of-range position, the cell already
	 * selected, or a null cell.
	 */
	private void focusCell(int col, int row) {
		if (cells.length <= 0) return;
		if (col >= 0 && row >= 0 && (selectedCol != col || selectedRow != row)) {
			if (row >= 0 && row < cells.length) {
				if (col >= 0 && col < cells[row].length) {
					Widget widget = cells[row][col];
					if (widget != null) setFocusItem(widget);
				}
			}
		}
	}

 /**
  * After the superclass moves focus, this searches cells for the focused child. If no cell
  * matches, selectedRow and selectedCol keep their old values.
  */
 public final void setFocusIndex(int index) {
 	super.setFocusIndex(index);
 	
 	Widget focusWidget = getFocusedChild();
 	for (int i = 0; i < cells.length; i++) {
 		if (cells[i] == null) continue;
 		for (int j = 0; j < cells[i].length; j++) {
 			if (cells[i][j] == focusWidget) {
 				selectedCol = j;
 				selectedRow = i;
 				return;
 			}
 		}
 	}
 }

 public final boolean handleScrollKey(int keyCode, int action) {
  switch (action) {
	  case Canvas.FIRE: {
			// FIRE passes the focused child to listener, or to this grid when none is set, and
			// always consumes the key.
			final Widget selected = getFocusedChild();
			if (selected != null) {
				final Widget listener = this.listener != null ? this.listener : this;
				if (cells != null && cells.length > 0) {
					listener.handleEvent(selected, this);
				}
			}
	  }
			return true;
	  
	  case Canvas.LEFT: {
	   int row = selectedRow;
	   int col = selectedCol;
	   // Steps left, wrapping to the end of the previous row, and skips null or unselectable
	   // cells. Back at the start cell the loop ends, and focusCell then leaves the focus as it is.
	   do {
	    if (col - 1 < 0) {
	     row = (row - 1 + cells.length) % cells.length;
	    }
	    col = (col - 1 + cells[row].length) % cells[row].length;
	   } while ((cells[row][col] == null || !cells[row][col].selectable) && (row != selectedRow || col != selectedCol));
	   // Converts to a flat index and back, both with row 0's width, as moving up and down do.
	   int index = row * cells[0].length + col;
	   int targetCol = index % cells[0].length;
	   int targetRow = index / cells[0].length;
	   if (targetCol >= 0 && targetRow >= 0) {
	    focusCell(targetCol, targetRow);
	    return true;
	   }
	  }
	  break;
	  
	  case Canvas.RIGHT: {
	   int row = selectedRow;
	   int col = selectedCol;
	   // Steps right, moving to column 0 of the next row at a row's end, until it reaches a
	   // selectable cell or the start cell.
	   do {
	    if (col + 1 == cells[row].length) {
	     row = (row + 1) % cells.length;
	     // the next row starts at its first cell, whatever its length
	     col = -1;
	    }
	    col = (col + 1) % cells[row].length;
	   } while ((cells[row][col] == null || !cells[row][col].selectable) && (row != selectedRow || col != selectedCol));
			int index = row * cells[0].length + col;
	   int targetCol = index % cells[0].length;
	   int targetRow = index / cells[0].length;
	   if (targetCol >= 0 && targetRow >= 0) {
			 focusCell(targetCol, targetRow);
			 return true;
			}
	  }
	  break;
   
   case Canvas.DOWN:
   	{
    int row = selectedRow;
    int col = selectedCol;
    int start = row;      
    Widget sel = null;
    int index = -1;
    // Walks down the rows with wrap-around, looking at the same column. If the last row has
    // nothing in that column, its rightmost selectable cell is taken instead. index stays -1 when
    // a full lap finds nothing, and the key then goes to ScrollBar.
    do {
     row = (row + 1) % cells.length;
     if (col < cells[row].length) sel = cells[row][col];
     if (sel != null && sel.selectable) {
      index = row * cells[0].length + col;
      break;
     }
     if (sel == null && row == cells.length - 1) {
      int lastCol;
      for (lastCol = cells[row].length - 1; lastCol >= 0 && ((sel = cells[row][lastCol]) == null || ((sel = cells[row][lastCol]) != null && !sel.selectable)); lastCol--) ;
      if (lastCol >= 0) {
    			index = row * cells[0].length + lastCol;
    			break;
       }
      }
     } while (row != start);
    if (index == -1) break;
				int targetCol = index % cells[0].length;
				int targetRow = index / cells[0].length;
				if (targetCol >= 0 && targetRow >= 0) {
					focusCell(targetCol, targetRow);
					sel = getFocusedChild();
					final int selY = sel.getY();
					// Example: selY 100, offset 40, height 20, areaHeight 80 and originY 0 give 80
					// <= 80, so the cell fits and the key is consumed. Otherwise step becomes the
					// cell's height and ScrollBar gets the key.
					if (selY - offset + sel.getHeight() <= areaHeight + originY) {
				 	return true;
					}
					if (sel != null) {
					 step = sel.getHeight();
					}
				} 
  	}
   break;

   case Canvas.UP:
   	{
    int row = selectedRow;
    int col = selectedCol;
    int start = row;
    Widget sel = null;
    int index = -1;
    // Runs the same search upward. The last-row fallback applies when the walk wraps from row 0 to
    // the bottom, and the key is consumed only when the cell's top, less offset, is at or below
    // originY.
    do {
     row = (row - 1 + cells.length) % cells.length;
     if (col < cells[row].length) sel = cells[row][col];
     if (sel != null && sel.selectable) {
      index = row * cells[0].length + col;
      break;
     }
     if (sel == null && row == cells.length - 1) {
      int lastCol;
      for (lastCol = cells[row].length - 1; lastCol >= 0 && ((sel = cells[row][lastCol]) == null || ((sel = cells[row][lastCol]) != null && !sel.selectable)); lastCol--) ;
      if (lastCol >= 0) {
    			index = row * cells[0].length + lastCol;
    			break;
       }
      }
     } while (row != start);
    if (index == -1) break;
	   int targetCol = index % cells[0].	length;
	   int targetRow = index / cells[0].length;
	   if (targetCol >= 0 && targetRow >= 0) {
	    focusCell(targetCol, targetRow);
	    sel = getFocusedChild();
	    final int selY = sel.getY();
	    if (selY - offset >= originY) {
    	 return true;
	    }
	    if (sel != null) {
	     step = sel.getHeight();
	    }
	   } 
		}
		break;
  }
  
  return super.handleScrollKey(keyCode, action);
 }
 
 public final void paintItem(Graphics g, Widget widget) {
  super.paintItem(g, widget);
 }
 
 public final void paintItems(Graphics g) {
  super.paintItems(g);
 }
 
}
