/*
 * Pop-up command bar that draws a title row above a grid of the field's symbols and moves
 * field.symbolIndex with the arrow keys. Select, or FIRE, appends the highlighted symbol to the
 * field's text and removes the dialog from owner. Cancel and the listed key codes remove it
 * without inserting, and owner must be set before keys arrive.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Pop-up grid of the field's symbols; the highlighted cell is the field's symbolIndex, so the choice
 * persists in the field between openings.
 */
final class SymbolDialog extends CommandBar {
  Widget owner;
  private RichTextLabel selectButton;
  private RichTextLabel cancelButton;
  private final MultiTapTextField field;
  private int cellWidth;
  private int cellHeight;
  private int rows;
  private int columns;

 public SymbolDialog(MultiTapTextField field) {
  super();
  
  this.field = field;
  
  selectButton = new RichTextLabel("\u9009\u62e9");
  cancelButton = new RichTextLabel("\u53d6\u6d88");
  setCommands(selectButton, cancelButton);
  
  setBarHeight(0, -1);
  
  fill = 0x444444;
  border = 0x888888;
  
  // Cells are square, sized to the larger of the font height and one wide character, plus 2. For
  // example, cells of 18 with defaultWidth 240 give 240/18 - 1 = 12 columns, and 30 symbols need
  // (30 + 11)/12 = 3 rows.
  cellHeight = GameApp.defaultFont.getHeight() + 2;
  cellWidth = GameApp.defaultFont.charWidth('\u56fd') + 2;
  cellHeight = Math.max(cellHeight, cellWidth);
  cellWidth = cellHeight;
  columns = defaultWidth / cellWidth - 1;
  rows = (field.symbols.length + columns - 1) / columns;
  
  // One extra row of height holds the title, so the example dialog is 216 by 72.
  final int height = (rows + 1) * cellHeight;
  final int width = columns * cellWidth;
  setSize(width, height);
 }

 public void paintBody(Graphics g) {
  super.paintBody(g);
  
  if (owner == null) return;
  
  g.setColor(0xaaaaaa);
  // Index 14 with 12 columns highlights column 2, row 1, drawn at x 36 and y 36 once the title row
  // is added.
  g.fillRect((field.symbolIndex % columns) * cellWidth, cellHeight + (field.symbolIndex / columns) * cellHeight, cellWidth, cellHeight);

  g.setColor(0xffffff);
  g.drawString("\u9009\u62e9\u7b26\u53f7\uff1a", 5, 1, Graphics.LEFT | Graphics.TOP);

  final int baseY = cellHeight;

  g.setColor(0x888888);
  for (int y = 0; y < rows; y++) {
   final int lineY = baseY + y * cellHeight;
   final int startX = 0;

   final int endX = columns * cellWidth - 1;
   g.drawLine(startX, lineY, endX, lineY);
  }
  for (int x = 0; x < columns; x++) {
   final int lineX = x * cellWidth;
   final int startY = baseY;
   final int endY = baseY + rows * cellHeight - 1;
   g.drawLine(lineX, startY, lineX, endY);
  }
  
  // This padding centres the font vertically within a cell.
  final int ypad = (cellHeight - g.getFont().getHeight() + 1) / 2;

  g.setColor(0xffffff);
  for (int y = 0; y < rows; y++) {
   for (int x = 0; x < columns; x++) {
    if (y * columns + x < field.symbols.length)
     g.drawChar(field.symbols[y * columns + x], x * cellWidth + cellWidth / 2, baseY + y * cellHeight + ypad, Graphics.TOP | Graphics.HCENTER);
   }
  }
 }

 /* (non-Javadoc)
  * @see Widget#handleKey(int, int)
  */
 public boolean handleKey(int keyCode, int action) {
  if (super.handleKey(keyCode, action)) return true;
  
  switch (keyCode) {
  case -12345:
  case -12:
  case Canvas.KEY_STAR:
  case -8:
   owner.removeOverlay(this);
   return true;
   
  default:
   switch (action) {
   case Canvas.DOWN:
    // Past the end it wraps to the same column in the first row: 25 + 12 = 37 is at least 30, so
    // it becomes 37 % 12 = 1.
    field.symbolIndex += columns;
    if (field.symbolIndex >= field.symbols.length) {
     field.symbolIndex %= columns;
    }
    return true;
    
   case Canvas.LEFT:
    field.symbolIndex--;
    if (field.symbolIndex < 0) {
     field.symbolIndex = field.symbols.length - 1;
    }
    return true;
    
   case Canvas.RIGHT:
    field.symbolIndex++;
    if (field.symbolIndex >= field.symbols.length) {
     field.symbolIndex = 0;
    }
    return true;
    
   case Canvas.UP:
    field.symbolIndex -= columns;
    if (field.symbolIndex < 0) {
     // Wraps to the lowest cell in the same column. With 30 symbols the last row holds 6, so
     // moving up from 1 gives 1 < 6 and lands on 25, while moving up from 8 lands on 20 in the row
     // above.
     final int expect = (field.symbolIndex + columns) % columns;
     if (expect < field.symbols.length % columns) {
      field.symbolIndex = (field.symbols.length / columns) * columns + expect;
     } else {
      field.symbolIndex = (field.symbols.length / columns - 1) * columns + expect;
     }
    }
    return true;
    
   case Canvas.FIRE:
    handleEvent(selectButton, this);
    return true;
 
   default:
    break;
   }
   
   break;
  }
  
  return false;
 }

 /* (non-Javadoc)
  * @see Widget#handleEvent(java.lang.Object, Widget)
  */
 public boolean handleEvent(Object evt, Widget src) {
  if (super.handleEvent(evt, src)) return true;

  if (evt == selectButton) {
   field.setText(field.text + field.symbols[field.symbolIndex]);
   owner.removeOverlay(this);
   return true;
  } else if (evt == cancelButton) {
   owner.removeOverlay(this);
   return true;
  }
  
  return false;
 }

}
