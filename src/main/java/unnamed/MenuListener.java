/*
 * On every event, replaces the owning dialog's commands with just one new label before normal
 * handling.
 */
package unnamed;

final class MenuListener extends Widget
{

	private final PopupDialog owner;

	MenuListener(PopupDialog dialog)
	{
		owner = dialog;
	}

	public final boolean handleEvent(Object e, Widget source)
	{
		owner.setCommands(null, new RichTextLabel("\u53d6\u6d88"));
		return super.handleEvent(e, source);
	}
}
