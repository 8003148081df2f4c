package unnamed;

import java.util.Vector;

/**
 * Holds tree nodes, element lists and text attributes of one session.
 */
public final class Session {

	/*- Tree Memory ------------------------------------------------------------- */

	/** Focused node, or null. */
	public TreeNode focus = null;
	
	/** Root node of the tree; its children are cleared on reset. */
	public TreeNode root = null;
	
	/** Index of the focused node in focusableNodes, or -1. */
	public int focusIndex = -1;
	
	/** Focusable nodes in page order, emptied on reset. */
	public Vector focusableNodes = new Vector();
	
	/** Checkable items, emptied on reset. */
	public Vector toggles = new Vector();

	/*- Flags ---------------------------------------------------------------- */
	
	/** Visibility flag, initially true. */
	public boolean visible = true;

	/** Whether the page view has laid out this page, initially false. */
	public boolean laidOut = false;
	
	/*- Lists ---------------------------------------------------------------- */
	
	/** List set with tag 1. */
	public ElementList images = null;
	
	/** List set with tag 6. */
	public ElementList inputs = null;

	/** List set with tag 7. */
	public ElementList events = null;
	
	/** List set with tag 8. */
	public ElementList timers = null;
	
 	/*- Attributes ------------------------------------------------------------------ */
	 
 	/** Number of images loaded or failed, initially 0. */
 	public int imagesDone = 0;
 	
 	/** URL the page is kept under in history. */
 	public String historyUrl = null;
 	
	/** URL text. */
	public String url = null;
	
	/** Title of the card. */
	public String cardTitle = null;
		
	/** Raw data bytes. */
	public byte[] data = null;


	/*- Mutators ------------------------------------------------------------------ */

	public final void setRoot(TreeNode root) {
		// Null nodes are rejected because reset walks the root without a null check.
		if (root == null) throw new NullPointerException();
		this.root = root;
	}

	public final void setFocus(TreeNode focus) {
		if (focus == null) throw new NullPointerException();
		this.focus = focus;
	}
	
	/**
	 * The tag selects which list field is replaced; tags other than 1, 6, 7 and 8 are accepted but
	 * store nothing.
	 */
	public final void setList(ElementList list, short tag) {
		if (list == null) throw new NullPointerException();
		// a tag must be defined
		if (tag <= 0) throw new IllegalArgumentException();
		switch(tag) {
		case 1:
			images = list;
			break;
		case 6:
			inputs = list;
			break;
		case 7:
			events = list;
			break;
		case 8:
			timers = list;
			break;
		}
	}
	
	/**
	 * Clears the children of the root node, drops the focus node, empties the focusable and
	 * toggle collections and empties the lists. The lists themselves stay referenced,
	 * and the text attributes, state and data are kept.
	 */
	public final void reset() {
		// Any exception stops the remaining steps; the stack trace is printed and the call returns
		// normally.
		try {
			// The root node itself stays referenced; only its subtree is emptied.
			if (root != null) clearNode(root);
			focus = null;
			focusableNodes.removeAllElements();
			toggles.removeAllElements();
			clearList(images);
			clearList(inputs);
			clearList(events);
			clearList(timers);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empties the items of an element list.
	 * 
	 * @param list The list from which data is cleared, may be null.
	 */
	private static void clearList(ElementList list) {
		if (list != null) list.elements.removeAllElements();
	}

	/**
	 * Called to dereference tree node children. The parent tree node is not dereferenced.
	 * Calls recursively to dereference grandchildren.
	 * 
	 * @param parent The parent node from which references are cleared.
	 */
	private void clearNode(TreeNode parent) {
		// Each child's subtree is emptied before the child list is cleared, so recursion depth
		// follows the tree depth.
		for (int i = 0; i < parent.children.size(); i++) {
			clearNode(parent.getChild(i));
		}
		parent.children.removeAllElements();
	}

}
