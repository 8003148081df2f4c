/*
 * Widget that takes the frame size of its AnimatedSprite content when one is set, and paints that
 * sprite after its own body.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Event extends Widget
{

	public AnimatedSprite content;

	public Event()
	{
	}

	public final void setContent(AnimatedSprite animatedsprite)
	{
		content = animatedsprite;
		if (content != null)
		{
			setSize(content.getFrameWidth(), content.getFrameHeight());
		}
	}

	public final void paintBody(Graphics g)
	{
		super.paintBody(g);
		if (content != null)
		{
			content.paint(g);
		}
	}
}
