/*
 * Shows a row of buttons with one panel beneath, the panel at the same position as the focused
 * button. panels runs parallel to the children, so the focus index picks the panel that is
 * painted, updated, given keys and told to enter or exit. Commands go to every panel in turn,
 * starting from the current one.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MultiPanel extends CommandBar {
	private Vector panels = new Vector(5);
 
 public MultiPanel() {
  super();
  setKeyMapping(Canvas.LEFT, Canvas.RIGHT);
  setBarHeight(0, 0);
  setMargins(12, 12);
 }
 
 public final void addPanel(Widget button, Widget panel) {
  super.addChild(button);
  layout(button, panel);
  panel.setFocused(true);
  panels.addElement(panel);
 }
 
 private void layout(Widget button, Widget panel) {
 	final int count = getChildCount();
 	int width = 0;
 	for (int i = 0; i < count; i++) {
 		width += getChild(i).getWidth();
 	}
 	// Spreads the buttons evenly. Width 240, margins 12 and two 60-wide buttons give space
 	// (240-24-120)/3 = 32, so the buttons sit at x 44 and 136.
 	final int space = (this.width - marginX * 2 - width) / (count + 1);
 	int x = marginX + space;
 	int y = marginY;
 	for (int i = 0; i < count; i++) {
 		final Widget child = getChild(i);
 		child.setPosition(x, y);
 		x += space + child.getWidth();
 	}
  panel.setBounds(marginX, button.getY() + button.getHeight() + 4, this.width - (marginX << 1), this.height - (marginY << 1));
 }
 
 public void setSize(int w, int h) {
  super.setSize(w, h);
  // panels is still null while the superclass constructor runs, since field initializers run after
  // super().
  if (panels != null) {
  	for (int i = panels.size() - 1; i >= 0; i--) {
   	layout(getChild(i), (Widget) panels.elementAt(i));
  	}
	 }
 }
 
 private Widget currentPanel() {
  if (panels.size() == 0) return null;
  final int index = getFocusIndex();
  return (Widget) panels.elementAt(index);
 }
 
 public final void setPanel(int index, Widget panel) {
  if (index < 0 || index >= panels.size()) return; 
  panels.setElementAt(panel, index);
  setSize(width, height);
 }
 
	public final void paintChildren(Graphics g) {
		super.paintChildren(g);

  final int index = getFocusIndex();

  if (index >= 0 && index < panels.size()) {
   final Widget panel = (Widget) panels.elementAt(index);
   panel.paint(g);
  }
	}

 public boolean handleKey(int keyCode, int action) {
  if (super.handleKey(keyCode, action)) return true;
  
  final int index = getFocusIndex();

  if (index >= 0 && index < panels.size()) {
   final Widget panel = (Widget) panels.elementAt(index);
   boolean result = panel.handleKey(keyCode, action);
  
   // Focus is set on the panel again after every key passed to it.
   panel.setFocused(true);
   return result;
  }

  return false;
 }

 public final void update() {
  super.update();
  
  final int index = getFocusIndex();

  if (index >= 0 && index < panels.size()) {
   final Widget panel = (Widget) panels.elementAt(index);
   panel.update();
  }
 }
 
 public final boolean handleCommand(int type, Object data) {
  int start = panels.indexOf(currentPanel());
 	if (start == -1) start = 0;
 	
 	// Example: with three panels and panel 1 current, the order is 1, 2, 0, and the first panel
 	// that returns true ends the search.
 	for (int i = 0; i < panels.size(); i++) {
  final Widget panel = (Widget) panels.elementAt((i + start) % panels.size());
  if (panel.handleCommand(type, data)) return true;
 	}
 	
 	return super.handleCommand(type, data);
 }
 
 public final void enterAll() {
  super.enterAll();
  
  if (currentPanel() != null) {
   currentPanel().enterAll();
  }
 }

 public final void exitAll() {
  super.exitAll();
  
  if (currentPanel() != null) {
   currentPanel().exitAll();
  }
 }

}
