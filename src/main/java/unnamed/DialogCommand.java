/*
 * Handles the two buttons of a quit prompt, matched by identity. The exit button asks the platform
 * to open url, ignoring any exception, and then quits the app, while the cancel button quits
 * directly. Any other event returns false.
 */
package unnamed;

import client.AppMIDlet;

final class DialogCommand extends Widget {
 private final RichTextLabel exitButton;
 private final String url;
 private final RichTextLabel cancelButton;

 DialogCommand(RichTextLabel exitButton, String url, RichTextLabel cancelButton) {
  super();
  
  this.exitButton = exitButton;
  this.url = url;
  this.cancelButton = cancelButton;
 }

 public boolean handleEvent(Object evt, Widget src) {
  if (evt == exitButton) {
   try {
    GameApp.getApp().getMidlet().platformRequest(url);
   } catch (Exception err) {
   }
   ((AppMIDlet) GameApp.getInstance().getMidlet()).quitApp();
   return true;
  } else if (evt == cancelButton) {
   ((AppMIDlet) GameApp.getInstance().getMidlet()).quitApp();
   return true;
  }
  return false;
 }

}
