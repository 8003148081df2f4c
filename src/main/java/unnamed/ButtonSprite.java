/*
 * Shows an image tile whose FIRE key opens a fixed portal address through GameApp.openLink and is
 * consumed. Gaining focus shows frame 0, losing it sets frame -1, and other keys go to TileSprite.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

final class ButtonSprite extends TileSprite {
 ButtonSprite(HomeScreen homeScreen, Image downloadButtonImage) {
  super(downloadButtonImage);
 }

 public boolean handleKey(int keyCode, int action) {
  switch (action) {
  case Canvas.FIRE:
   GameApp.openLink("http://portal.example/i/214/@{MGHALLGID}");
   return true;

  default:
   return super.handleKey(keyCode, action);
  }
 }

 public void setFocused(boolean state) {
  super.setFocused(state);
  if (state)
   setFrame(0);
  else
   setFrame(-1);
 }

}
