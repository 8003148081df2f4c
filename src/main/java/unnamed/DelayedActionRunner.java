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
	/// <param name="delay">Delay in milliseconds</param>
	/// <param name="id">The id passed back to the listener</param>
	/// <param name="action">The action to queue</param>
	/// <param name="listener">The listener to act on</param>
	public final void enqueue(int delay, int id, char action, ItemListener listener)
	{
		synchronized (this.lock)
		{
			GlyphEntry entry = new GlyphEntry(this, id, action, delay, listener);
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
						switch (entry.action)
						{
							case '\u0001':
								{
									entry.listener.onTimer(entry.id);
									break;
								}
							case '\u0002':
								{
									entry.listener.onEvent(entry.id);
									break;
								}
							case '\u0003':
								{
									entry.listener.onLoad(entry.id);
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
