/*
 * Text label whose FIRE key opens the first entry of HomeScreen.adLinks and is consumed. Other
 * keys follow RichTextLabel.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

final class LinkLabel extends RichTextLabel {
 LinkLabel(HomeScreen homeScreen, String text) {
  super(text);
 }

 public boolean handleKey(int keyCode, int action) {
  switch (action) {
  case Canvas.FIRE:
   GameApp.openLink(HomeScreen.adLinks[0]);
   return true;

  default:
   return super.handleKey(keyCode, action);
  }
 }

}
