package unnamed;

/**
 * Yes/no handler. Both answers apply the same keys and values, differing only in the final flag,
 * and both clear the dialog's waiting state.
 */
final class OptionsAction extends Widget {
  private final RichTextLabel yesButton;
  private final String[] keys;
  private final String[] values;
  private final int[] keyIds;
  private final int[] valueIds;
  private final RichTextLabel noButton;

  OptionsAction(RichTextLabel yesButton, String[] keys, String[] values, int[] keyIds, int[] valueIds, RichTextLabel noButton) {
   this.yesButton = yesButton;
   this.keys = keys;
   this.values = values;
   this.keyIds = keyIds;
   this.valueIds = valueIds;
   this.noButton = noButton;
  }

  public boolean handleEvent(Object evt, Widget src) {
   if (super.handleEvent(evt, src)) return true;

   if (yesButton == evt) {
    EventDispatcher.checkUpdates(keys, values, keyIds, valueIds, false, true);
    EventDispatcher.confirmDialog.waiting = false;
    return true;
   } else if (noButton == evt) {
    EventDispatcher.checkUpdates(keys, values, keyIds, valueIds, false, false);
    EventDispatcher.confirmDialog.waiting = false;
    return true;
   }
   return false;
  }

 }
