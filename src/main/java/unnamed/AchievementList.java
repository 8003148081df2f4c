package unnamed;

final class AchievementList extends GridList
{

	private final AchievementScreen owner;

	AchievementList(AchievementScreen screen)
	{
		owner = screen;
	}

	public final void onFocusChanged(Widget prev, Widget cur)
	{
		super.onFocusChanged(prev, cur);
		if (cur != null)
		{
			// Centers the badge icon over the focused cell.
			AchievementScreen.getBadgeIcon(owner).setPosition(cur.getX() + (cur.getWidth() - AchievementScreen.getBadgeIcon(owner).getWidth()) / 2, cur.getY() + (cur.getHeight() - AchievementScreen.getBadgeIcon(owner).getHeight()) / 2);
			// A list that cannot scroll skips the scrolling; the banner follows the focus either way.
			// A cell above the view scrolls to its top, one below it to its bottom.
			if (isScrollable() && cur.getY() - originY < offset)
			{
				setOffset(cur.getY() - originY);
			}
			else
			if (isScrollable() && (cur.getY() + cur.getHeight()) - originY > offset + areaHeight)
			{
				setOffset((cur.getY() + cur.getHeight()) - (originY + areaHeight));
			}
			// An int data value of 0 means no banner, so any current banner is removed and
			// cleared.
			if (cur.getIntData(0) != 0)
			{
				AchievementScreen.refreshBanner(owner, cur.getIntData(0));
			}
			else
			if (AchievementScreen.getBanner(owner) != null)
			{
				owner.contentPanel.removeChild(AchievementScreen.getBanner(owner));
				AchievementScreen.clearBanner(owner, null);
			}
		}
	}
}
