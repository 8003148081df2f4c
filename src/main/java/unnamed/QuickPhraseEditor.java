/*
 * Lists the stored quick chat phrases as scrolling labels and lets the user rewrite the focused
 * one in a system TextBox. Save writes the text back to the label, rebuilds
 * SettingsScreen.quickPhrases from every label in order and persists it; cancel only returns to
 * the engine screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class QuickPhraseEditor extends ItemList implements CommandListener {
	private RichTextLabel editItem = new RichTextLabel("编辑");
	private Command cancelCommand;
	private Command saveCommand;
	private boolean ready;

	public QuickPhraseEditor(String[] phrases) {
		this.ready = false;
		this.fill = 4095846;
		this.textColor = 14483386;
		this.setCaption(null, "编辑聊天快捷短语");
		this.setCommands(this.editItem, this.getBackCommand());
		this.createTextItems(0, phrases, false);
		this.ready = true;
		int i;
		Widget[] children = super.items;

		for (i = 0; i < children.length; ++i) {
			((RichTextLabel) children[i]).autoScroll = true;
			((RichTextLabel) children[i]).textColorActive = 9502665;
			// Labels fill the list width less both indents and two pixels, keeping their own
			// height.
			children[i].setSize(this.getWidth() - 2 * this.indent - 2, children[i].getHeight());
		}

	}

	public final boolean handleEvent(Object event, Widget source) {
		if (super.handleEvent(event, source)) {
			return true;
		} else if (event != this.editItem && UiHelper.indexOfObject(event, super.items) < 0) {
			return false;
		} else {
			// Reached when the superclass declines and the event is the edit command or one of
			// this list's items; the box starts with the focused label's text, at most 40
			// characters.
			TextBox box = new TextBox("编辑快捷语", ((RichTextLabel) this.getFocusedChild()).getText(), 40, TextField.ANY);
			// Fresh commands are built for each box, and commandAction matches them by identity.
			this.cancelCommand = new Command("取消", Command.BACK, 2);
			this.saveCommand = new Command("保存", Command.OK, 1);
			box.addCommand(this.saveCommand);
			box.addCommand(this.cancelCommand);
			box.setCommandListener(this);
			AppManager.setCurrent(box);
			return true;
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == this.cancelCommand) {
			AppManager.setCurrent(AppManager.getEngine());
		}

		if (command == this.saveCommand) {
			// Empty text leaves the label unchanged, but the list is still saved and the screen
			// closed.
			if (displayable instanceof TextBox && ((TextBox) displayable).getString().length() > 0) {
				RichTextLabel label = (RichTextLabel) this.getFocusedChild();
				int width = label.getWidth();
				label.setText(((TextBox) displayable).getString());
				// setText can resize the label, so the old width is restored with the new height.
				label.setSize(width, label.getHeight());
			}

			SettingsScreen.quickPhrases.removeAllElements();

			int i;
			Widget[] children = super.items;

			for (i = 0; i < children.length; ++i) {
				SettingsScreen.quickPhrases.addElement(((RichTextLabel) children[i]).getText());
			}

			SettingsScreen.saveSettings();
			this.setSelectedIndex(0);
			AppManager.setCurrent(AppManager.getEngine());
		}

	}
}
