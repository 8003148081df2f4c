/*
 * Modal popup panel that pairs one tab per member, plus a final tab, with an item built from
 * member fields or section text. The constructor and refresh fill the panels and store each
 * kickable member's account id on its row. Focus changes swap tab frames and call updateButtons,
 * which offers the kick command only when canKick is set and the focused row holds an id. showOn
 * attaches the panel as an overlay, and the back command or star key detaches it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MemberListScreen extends MultiPanel
{

    private RichTextLabel backButton;
    private RichTextLabel kickButton;
    private Widget parentItem;
    private ImageSprite background;
    /**
     * Computed once in the constructor; refresh does not recompute it.
     */
    private boolean canKick;
    public boolean visible2 = true;
    private Image ownerIcon;
    private Image highlightIcon;

    /**
     * The label strip image is cut into count + 1 equal horizontal bands, one per tab; with 4
     * members and a 100-pixel strip each band is 20 pixels tall. Integer division drops any
     * leftover pixels. Rows start at the member at offset and wrap, so offset 2 of 4 gives members
     * 2, 3, 0, 1.
     */
    public MemberListScreen(GameIcon members[], int offset, String section, Image labelImage, Image tabImage, int panelWidth)
    {
        backButton = new RichTextLabel("\u8FD4\u56DE");
        kickButton = new RichTextLabel("\u8E22\u4EBA");
        int indices[] = {
            0, 1
        };
        Image images[] = DataReader.loadImages(indices, "/comm.pak");
        ownerIcon = images[0];
        highlightIcon = images[1];
        modal = true;
        setSize(panelWidth, height / 2);
        setBarHeight(-1, -1);
        setCommands(null, backButton);
        int count = members.length;
        int rowHeight = labelImage.getHeight() / (count + 1);
        int maxHeight = 0;
        for(int row = 0; row < count + 1; row++)
        {
            TileSprite tab;
            (tab = new TileSprite()).setImage(tabImage, 2);
            tab.setFrame(1);
            TileSprite label;
            (label = new TileSprite()).setRegion(labelImage, 0, row * rowHeight, labelImage.getWidth(), rowHeight, 2);
            label.setFrame(1);
            label.setPosition((tab.getWidth() - label.getWidth()) / 2, (tab.getHeight() - label.getHeight()) / 2 - 1);
            label.selectable = false;
            tab.addChild(label);
            if(row < members.length)
            {
                GameIcon member;
                // Row 0, the member at offset, never gets an id stored, so it can never be kicked;
                // a null member stores none either.
                if((member = members[(row + offset) % count]) != null)
                    if(row != 0)
                        tab.setLongData(0, member.accountId);
                Widget item = createMemberItem(member);
                maxHeight = Math.max(maxHeight, item.getHeight());
                addPanel(tab, item);
            } else
            {
                addPanel(tab, createSectionItem(section));
            }
        }

        // Height grows, if needed, to fit the tallest member item plus 55 pixels.
        setSize(getWidth(), Math.max(height, maxHeight + 55));
        background = new ImageSprite();
        background.setSize(panelWidth, height);
        // Kicking is allowed only when the entry at offset exists, its state is not 4, its
        // accountId equals GameApp.config.accountId and bit 0x80 of its flags is set.
        if(members[offset] != null && members[offset].state != 4)
            canKick = members[offset].accountId == GameApp.config.accountId && (members[offset].flags & 0x80) == 128;
    }

    /**
     * Reuses the existing children by row, so members must have the same length as at
     * construction. Unlike the constructor, it writes 0 for row 0 and empty rows, clearing any id
     * left from before.
     */
    public final void refresh(GameIcon members[], int offset, String section)
    {
        int count = members.length;
        for(int row = 0; row < count + 1; row++)
        {
            Widget item = getChild(row);
            if(row < members.length)
            {
                GameIcon member;
                if((member = members[(row + offset) % count]) != null && row != 0)
                    item.setLongData(0, member.accountId);
                else
                    item.setLongData(0, 0L);
                setPanel(row, createMemberItem(member));
            } else
            {
                setPanel(row, createSectionItem(section));
            }
        }

        updateButtons();
    }

    /**
     * Frame 1 marks an unfocused tab and frame 0 a focused one; child 0 is the label added in the
     * constructor, so tab and label switch together.
     */
    public final void onFocusChanged(Widget previous, Widget current)
    {
        if(previous != null && (previous instanceof TileSprite))
        {
            TileSprite sprite = (TileSprite)previous;
            sprite.setFrame(1);
            sprite = (TileSprite)previous.getChild(0);
            sprite.setFrame(1);
        }
        if(current != null && (current instanceof TileSprite))
        {
            TileSprite sprite = (TileSprite)current;
            sprite.setFrame(0);
            sprite = (TileSprite)current.getChild(0);
            sprite.setFrame(0);
        }
        updateButtons();
    }

    /**
     * Kick is offered only when canKick holds and the focused row's stored id is positive.
     */
    private void updateButtons()
    {
        Widget item = getFocusedChild();
        if(canKick && item.getLongData(0) > 0L)
            setCommands(kickButton, backButton);
        else
            setCommands(null, backButton);
    }

    public final void paintBackground(Graphics g)
    {
        if(background != null)
            background.paint(g);
    }

    /**
     * The editor is narrower than the panel by both side margins plus 4 pixels, and the zone text
     * follows a fixed caption.
     */
    private Widget createSectionItem(String zone)
    {
        TextEditor textedit = new TextEditor();
        textedit.setSize(getWidth() - 2 * marginX - 4, textedit.getHeight());
        textedit.setText((new StringBuffer()).append("\u5206\u533A\uFF1A").append(zone).toString());
        textedit.setTextColor(0xdcffba);
        return textedit;
    }

    private Widget createMemberItem(GameIcon member)
    {
        String s;
        // Only the first wrapped line is used, so a long nickname is cut to what fits on one line;
        // name is that line after the caption's separator character.
        String lines[] = UiHelper.wrapText(s = (new StringBuffer()).append("\u6635\u79F0\uFF1A").
            append((member == null ? "" : member.nickname)).
            toString(), AppManager.defaultFont, width - (marginX << 1) - 8, width - (marginX << 1), true);
        String name = member != null ? lines[0].substring(s.indexOf("\uFF1A") + 1) : "";
        TextEditor textedit;
        (textedit = new TextEditor()).setSize(width, height);
        // Values use 0xfed200 instead of the base colour when bit 0x80000 of the member's flags is
        // set; captions always use the base colour.
        int color = 0xdcffba;
        if(member != null && (member.flags & 0x80000) == 0x80000)
            color = 0xfed200;
        RichTextLabel scoreLabel = new RichTextLabel("\u79EF\u5206");
        RichTextLabel idLabel = new RichTextLabel();
        idLabel.setText("Q Q     ", scoreLabel.getWidth(), false);
        String idCaption = idLabel.lines[0];
        // Colours enter the meta tags as decimal numbers, since StringBuffer.append(int) writes
        // decimal. A null member leaves every value empty.
        StringBuffer buffer = (new StringBuffer()).append("[meta fontColor=\"").append(0xdcffba).append("\" /]" + idCaption).append("\uFF1A").append("[meta fontColor=\"").append(color).append("\" /]").append(member != null ? (new StringBuffer()).append(member.accountId).append("").toString() : "").append("\n").append("[meta fontColor=\"").append(0xdcffba).append("\" /]").append("\u6635\u79F0\uFF1A").append("[meta fontColor=\"").append(color).append("\" /]").append(name).append("\n[meta fontColor=\"").append(0xdcffba).append("\" /]").append("\u7EA7\u522B\uFF1A");
        String level;
        if(member == null)
        {
            level = "";
        } else
        {
            level = TableScreen.levelName(member.score);
        }
        textedit.setTextAndWrap(buffer.append(level).
            append("\n\u79EF\u5206\uFF1A").
            append(member == null ? "" : (new StringBuffer()).append(member.score).append("").toString()).
            append("\n\u80DC\u7387\uFF1A").
            append(member == null ? "" : (new StringBuffer()).append(member.winRate).append("%").toString()).
            toString(), true);
        int contentWidth = textedit.content.getWidth();
        // Shrinks the editor to its wrapped content, adding the vertical margin on both sides.
        textedit.setSize(contentWidth, textedit.content.getHeight() + (textedit.marginY << 1));
        TileSprite ownerSprite;
        (ownerSprite = new TileSprite()).setImage(ownerIcon, 2);
        TileSprite highlightSprite;
        (highlightSprite = new TileSprite()).setImage(highlightIcon, 2);
        if(member == null || (member.flags & 0x80) != 128)
            ownerSprite.setFrame(1);
        if(member == null || (member.flags & 0x80000) != 0x80000)
            highlightSprite.setFrame(1);
        Widget item = new Widget();
        highlightSprite.setPosition(8, 2);
        ownerSprite.setPosition(highlightSprite.getX() + highlightSprite.getWidth() + 2, 2);
        textedit.setPosition(0, 2);
        item.setSize(textedit.getWidth(), textedit.getY() + textedit.getHeight() + 4);
        item.addChild(textedit);
        return item;
    }

    public final void showOn(Widget item)
    {
        parentItem = item;
        if(parentItem != null)
            parentItem.addOverlay(this);
    }

    private void detachParent()
    {
        // Clearing parentItem makes a second detach do nothing.
        if(parentItem != null)
        {
            parentItem.removeOverlay(this);
            parentItem = null;
        }
    }

    public final boolean handleKey(int key, int state)
    {
        // The base panel sees the key first; the star key closes the popup only if the base panel
        // did not handle it.
        if(super.handleKey(key, state))
            return true;
        if(key == Canvas.KEY_STAR)
        {
            detachParent();
            return true;
        } else
        {
            return false;
        }
    }

    public final boolean handleEvent(Object event, Widget source)
    {
        if(super.handleEvent(event, source))
            return true;
        if(event == backButton)
        {
            detachParent();
            return true;
        }
        if(event == kickButton)
        {
            Widget focused = getFocusedChild();
            long id;
            // The id is sent only when positive, then cleared, so the kick command disappears and
            // the same row cannot be kicked again until refresh stores an id.
            if((id = focused.getLongData(0)) > 0L)
                TableScreen.sendKick(id);
            focused.setLongData(0, 0L);
            updateButtons();
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * background is still null during the constructor's early setSize calls, before it is created,
     * hence the check.
     */
    public final void setSize(int w, int h)
    {
        super.setSize(w, h);
        if(background != null)
            background.setSize(w, h);
    }
}
