package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/// <summary>
/// Runs delayed actions
/// </summary>
public final class DelayedActionRunner extends TimerTask
{
	private int[] lock = new int[0];
	private Vector pendingActions = new Vector();
	private Timer timer = null;

	/// <summary>
	/// Constructor
	/// </summary>
	public DelayedActionRunner()
	{
		this.timer = new Timer();
		try
		{
			this.timer.schedule(this, 500L, 500L);
		}
		catch (IllegalStateException exception)
		{
			exception.printStackTrace();
		}
	}

	/// <summary>
	/// Defer an action
	/// </summary>
	/// <param name="index">The index</param>
	/// <param name="frames">Number of timer ticks to delay</param>
	/// <param name="ch">The action to queue</param>
	/// <param name="glyph">The glyph to act on</param>
	public final void enqueue(int index, int frames, char ch, ItemListener glyph)
	{
		synchronized (this.lock)
		{
			GlyphEntry entry = new GlyphEntry(this, frames, ch, index, glyph);
			this.pendingActions.addElement(entry);
			this.lock.notifyAll();
		}
	}

	/// <summary>
	/// Periodically called to execute delayed actions
	/// </summary>
	public final void run()
	{
		synchronized (this.lock)
		{
			if (this.pendingActions.size() <= 0)
			{
				try
				{
					this.lock.wait();
				}
				catch (InterruptedException exception)
				{
				}
				return;
			}
			try
			{
				for (int index = 0; index < this.pendingActions.size(); index++)
				{
					GlyphEntry entry = (GlyphEntry) this.pendingActions.elementAt(index);
					if (--entry.frames == 0)
					{
						switch (entry.ch)
						{
							case '\u0001':
								{
									entry.glyph.onSelect(entry.position);
									break;
								}
							case '\u0002':
								{
									entry.glyph.onScroll(entry.position);
									break;
								}
							case '\u0003':
								{
									entry.glyph.onDismiss(entry.position);
									break;
								}
							default:
								break;
						}
						this.pendingActions.removeElementAt(index);
						index--;
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
}
