package unnamed;

import java.util.Calendar;
import java.util.Vector;

/**
 * Keeps the back stack, the history log and the restored history items.
 */
public final class NavigationHistory {

	/*- History Memory -----------------------------------------------------------------*/

	/** Stack of connection parameters for the back button. */
	private static Vector backStack = new Vector();
	
	/** Number of entries in the back stack. */
	private static int backCount = 0;
	
	/** Log of connection parameters taken from the back stack. */
	private static Vector historyLog = new Vector();
	
	/** Number of entries in the history log. */
	private static int historyCount = 0;
	
	/** Connection parameters taken from the history log. */
	private static Vector restored = new Vector();
	
	/** Number of entries in the restored collection. */
	private static int restoredCount = 0;

	/*- History Mutators --------------------------------------------------------------- */
	
	/**
	 * Set the contents of the back stack which stores navigation history as an array of
	 * connection history objects. The back count is set based on the size of the stack.
	 * 
	 * @param backVector The new back stack for the navigation history.
	 */
	public static void setBackStack(Vector backVector) {
		// A null vector is ignored and the previous stack kept.
		if (backVector == null) return;
		backStack = backVector;
		// backCount mirrors the vector size only at this point; later changes to the passed vector
		// are not reflected.
		backCount = backVector.size();
	}

	/**
	 * Moves the top of the back stack to the end of the history log. The oldest log entry
	 * is dropped first when the log holds more than 20 entries.
	 */
	public static void archiveTop() {
		if(backStack == null || backStack.size() == 0 || historyLog == null)
			return;
	
		// drop the oldest history item when the log is full
		if (historyLog.size() > 20) {
			historyCount--;
			historyLog.removeElementAt(0);
		}

		// take the top item from the back stack
		ConnectionParams item = peekBack();
		// The preceding size check guarantees element 0 exists.
		backStack.removeElementAt(0);
		// decrement the back count
		backCount--;
		// The count is clamped at zero because setBackStack may have set it from a different
		// vector size.
		if (backCount < 0) backCount = 0;

		// build a timestamp string; the result is not stored
		StringBuffer sb = new StringBuffer();
		// Month is zero-based in Calendar, hence the plus one below.
		Calendar cal = Calendar.getInstance();
		sb.append('(');
		sb.append(cal.get(Calendar.YEAR));
		sb.append('-');
		sb.append(cal.get(Calendar.MONTH) + 1);
		sb.append('-');
		sb.append(cal.get(Calendar.DATE));
		sb.append(' ');
		sb.append(cal.get(Calendar.HOUR_OF_DAY));
		sb.append(':');
		sb.append(UiHelper.formatTwoDigits(cal.get(Calendar.MINUTE)));
		sb.append(':');
		sb.append(UiHelper.formatTwoDigits(cal.get(Calendar.SECOND)));
		sb.append(") ");
		sb.toString();
		
		// add history item to vector archive and increment size
		historyLog.addElement(item);
		historyCount++;
	}
	
	/**
	 * Returns top connection parameters from the back stack without removing it.
	 * 
	 * @return Value of the top element of the back stack.
	 */
	public static ConnectionParams peekBack() {
		if (backStack != null && backStack.size() > 0)
			return (ConnectionParams)backStack.elementAt(0);
		else return null;
	}
	
	/**
	 * Access the number of elements in the back stack vector.
	 * 
	 * @return Number of elements in the back stack vector.
	 */
	public static int getBackCount() {
		return backCount;
	}
	
	/**
	 * Access the number of elements in the history log vector.
	 * 
	 * @return Number of elements in the history log vector.
	 */
	public static int getHistoryCount() {
		return historyCount;
	}

	/**
	 * Removes connection parameters from the history log and returns them. They are
	 * added to the restored history items.
	 * 
	 * @param historyIndex Index for the connection history item.
	 * @return Parameters at the index, or null if there are none.
	 */
	public static ConnectionParams takeFromHistory(int historyIndex) {
		// Any exception inside, such as a failed cast, yields null instead of propagating.
		try {
			// An out-of-range index returns null before anything is removed or counted.
			if (historyLog == null || historyLog.size() == 0 || restored == null
					|| historyIndex < 0 || historyIndex >= historyLog.size())
				return null;
			ConnectionParams conParams = (ConnectionParams)historyLog.elementAt(historyIndex);
			historyLog.removeElementAt(historyIndex);

			// decrement the history count
			historyCount--;
			// Clamped at zero since the count is kept separately from the vector size.
			if (historyCount < 0) historyCount = 0;
			// add the connection parameters to the restored history items
			restored.addElement(conParams);
			restoredCount++;

			// Counted only when an item is actually restored.
			Analytics.increment(1);
			return conParams;
		}
		catch (Exception e) {
		    return null;
		}
	}
	
}
