package unnamed;

import java.util.Vector;

/**
 * Holds tree nodes, element lists and text attributes of one session.
 */
public final class Session {

	/*- Tree Memory ------------------------------------------------------------- */

	/** Head node of the tree. */
	public TreeNode head = null;
	
	/** Tail node of the tree; its children are cleared on reset. */
	public TreeNode tail = null;
	
	/** Selected item index, or -1. */
	public int index = -1;
	
	/** Child collection, emptied on reset. */
	public Vector children = new Vector();
	
	/** Attribute collection, emptied on reset. */
	public Vector attributes = new Vector();

	/*- Flags ---------------------------------------------------------------- */
	
	/** Visibility flag, initially true. */
	public boolean visible = true;

	/** Modification flag, initially false. */
	public boolean modified = false;
	
	/*- Lists ---------------------------------------------------------------- */
	
	/** List set with tag 1. */
	public ElementList mainList = null;
	
	/** List set with tag 6. */
	public ElementList indexList = null;

	/** List set with tag 7. */
	public ElementList menuList = null;
	
	/** List set with tag 8. */
	public ElementList footerList = null;
	
 	/*- Attributes ------------------------------------------------------------------ */
	 
 	/** State value, initially 0. */
 	public int state = 0;
 	
 	/** Title text. */
 	public String title = null;
 	
	/** URL text. */
	public String url = null;
	
	/** Description text. */
	public String description = null;
		
	/** Raw data bytes. */
	public byte[] data = null;


	/*- Mutators ------------------------------------------------------------------ */

	public final void setTail(TreeNode tail) {
		// Null nodes are rejected because reset walks the tail without a null check.
		if (tail == null) throw new NullPointerException();
		this.tail = tail;
	}

	public final void setHead(TreeNode head) {
		if (head == null) throw new NullPointerException();
		this.head = head;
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
			mainList = list;
			break;
		case 6:
			indexList = list;
			break;
		case 7:
			menuList = list;
			break;
		case 8:
			footerList = list;
			break;
		}
	}
	
	/**
	 * Clears the children of the tail node, drops the head node, empties the child and
	 * attribute collections and empties the lists. The lists themselves stay referenced,
	 * and the text attributes, state and data are kept.
	 */
	public final void reset() {
		// Any exception stops the remaining steps; the stack trace is printed and the call returns
		// normally.
		try {
			// The tail node itself stays referenced; only its subtree is emptied.
			if (tail != null) clearNode(tail);
			head = null;
			children.removeAllElements();
			attributes.removeAllElements();
			clearList(mainList);
			clearList(indexList);
			clearList(menuList);
			clearList(footerList);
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
