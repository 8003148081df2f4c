/*
 * Text editor that, after its own handling, treats the home screen's message label as a link. For
 * message types 2 and 5 with non-empty actionText, it counts the click and opens that text.
 */
package unnamed;

final class MenuDialog extends TextEditor {
 private final HomeScreen home;

 MenuDialog(HomeScreen home) {
  super();
  this.home = home;
 }

 public boolean handleEvent(Object evt, Widget src) {
  if (super.handleEvent(evt, src)) return true;
  
  if (evt == HomeScreen.getMessageLabel(home)) {
   if (HomeScreen.messageType == 2 || HomeScreen.messageType == 5) {
    if (!HomeScreen.actionText.equals("")) {
     Analytics.increment(2);
     GameApp.openLink(HomeScreen.actionText);
    }
   }
   return true;
  }
  return false;
 }

}
