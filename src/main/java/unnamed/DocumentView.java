/*
 * Turns WML text into a Session tree with a hand-written scanner. parse splits the text into text
 * runs, comments, CDATA, declarations, end tags and start tags; tag reads a start tag into a name
 * and attributes for open, and close pops the element stack. The names and nodes Vectors grow and
 * shrink together, with the root under an empty name at index 0, which close never pops. A skip
 * depth swallows head, template and every card after the first. load resets this state, parses,
 * focuses the first focusable node and hands the finished Session to the browser.
 */
package unnamed;

import java.util.Vector;

/**
 * Parses the text of a WML 1.1 deck into a Session and hands it to the browser. Only the first
 * card is kept; head and template are skipped.
 */
public final class DocumentView {

	/** URL the page was requested with. */
	public String originalUrl;

	/** URL the page came from; the base for relative links. */
	public String url;

	/** Post data the page was requested with, or null. */
	public byte[] body;

	private WapBrowser browser;

	// open elements: names and the nodes their content goes to
	private Vector names = new Vector();
	private Vector nodes = new Vector();
	// depth of skipped elements
	private int skip;
	/**
	 * Set by the first card; until then open keeps only wml and card, and rawText drops all text.
	 */
	private boolean cardSeen;

	private Session page;
	private ElementList images;
	private ElementList inputs;
	private ElementList events;
	private ElementList timers;

	public DocumentView(WapBrowser browser) {
		this.browser = browser;
	}

	/**
	 * Parses the deck and makes it the browser's current page.
	 * 
	 * @param text
	 *            WML source
	 */
	public final void load(String text) {
		page = new Session();
		images = new ElementList();
		inputs = new ElementList();
		events = new ElementList();
		timers = new ElementList();
		// The lists are registered before parsing, so nodes that open adds to them end up in this
		// session.
		page.setList(images, (short) 1);
		page.setList(inputs, (short) 6);
		page.setList(events, (short) 7);
		page.setList(timers, (short) 8);
		page.url = this.url;
		page.historyUrl = this.url;
		page.data = this.body;

		TreeNode root = new TreeNode();
		page.setRoot(root);
		names.removeAllElements();
		nodes.removeAllElements();
		names.addElement("");
		nodes.addElement(root);
		skip = 0;
		cardSeen = false;

		if (text != null) {
			parse(text);
		}

		// focusableNodes is filled in document order as a, anchor, do, input and select open, so
		// the first one in the deck gets focus.
		if (page.focusableNodes.size() > 0) {
			page.setFocus((TreeNode) page.focusableNodes.elementAt(0));
			page.focusIndex = 0;
		}

		// The view drops every reference to the page before the browser receives it.
		Session done = page;
		page = null;
		images = inputs = events = timers = null;
		names.removeAllElements();
		nodes.removeAllElements();
		browser.setCurrentPage(done);
	}

	private void parse(String s) {
		int len = s.length();
		int i = 0;
		while (i < len) {
			int lt = s.indexOf('<', i);
			if (lt < 0) {
				lt = len;
			}
			if (lt > i) {
				text(s.substring(i, lt));
			}
			if (lt >= len) {
				break;
			}
			// The comment and CDATA prefixes are tested before the generic "<!" because both also
			// start with it.
			if (s.startsWith("<!--", lt)) {
				i = end(s, "-->", lt + 4);
			} else if (s.startsWith("<![CDATA[", lt)) {
				int e = s.indexOf("]]>", lt + 9);
				if (e < 0) {
					e = len;
				}
				rawText(s.substring(lt + 9, e));
				// With no closing "]]>", e is len, and min keeps i from running past the text.
				i = Math.min(len, e + 3);
			} else if (s.startsWith("<?", lt)) {
				i = end(s, "?>", lt + 2);
			} else if (s.startsWith("<!", lt)) {
				i = end(s, ">", lt + 2);
			} else if (s.startsWith("</", lt)) {
				int gt = s.indexOf('>', lt);
				if (gt < 0) {
					gt = len;
				}
				// The end tag name is trimmed and lowercased, e.g. "</P >" closes "p".
				close(s.substring(lt + 2, gt).trim().toLowerCase());
				i = gt + 1;
			} else {
				i = tag(s, lt + 1);
			}
		}
	}

	/**
	 * Returns the index just after mark, or the text length when mark is missing, so an
	 * unterminated construct consumes the rest of the text.
	 */
	private static int end(String s, String mark, int from) {
		int e = s.indexOf(mark, from);
		return e < 0 ? s.length() : e + mark.length();
	}

	/** Reads a start tag from after '<'; returns the index after '>'. */
	private int tag(String s, int i) {
		int len = s.length();
		int start = i;
		while (i < len && " \t\r\n/>".indexOf(s.charAt(i)) < 0) {
			i++;
		}
		String name = s.substring(start, i).toLowerCase();
		AttributeTable attrs = new AttributeTable();
		// A '/' marks the tag empty, but any attribute read afterwards clears it, so only a '/'
		// after the last attribute counts; "<a href=x/>" gets href "x/" and is not empty, because
		// unquoted values stop only at blanks or '>'.
		boolean empty = false;
		while (i < len) {
			char c = s.charAt(i);
			if (c == '>') {
				i++;
				break;
			}
			if (c == '/') {
				empty = true;
				i++;
				continue;
			}
			if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
				i++;
				continue;
			}
			empty = false;
			int ns = i;
			while (i < len && " \t\r\n=/>".indexOf(s.charAt(i)) < 0) {
				i++;
			}
			String attr = s.substring(ns, i).toLowerCase();
			while (i < len && " \t\r\n".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			String value = "";
			// An attribute without '=' gets the value "".
			if (i < len && s.charAt(i) == '=') {
				i++;
				while (i < len && " \t\r\n".indexOf(s.charAt(i)) >= 0) {
					i++;
				}
				if (i < len && (s.charAt(i) == '"' || s.charAt(i) == '\'')) {
					char q = s.charAt(i);
					int e = s.indexOf(q, i + 1);
					// A missing closing quote takes the value to the end of the text.
					if (e < 0) {
						e = len;
					}
					value = s.substring(i + 1, e);
					i = e + 1;
				} else {
					int vs = i;
					while (i < len && " \t\r\n>".indexOf(s.charAt(i)) < 0) {
						i++;
					}
					value = s.substring(vs, i);
				}
			}
			// Duplicate attributes are all stored; attr returns the first.
			attrs.add("", attr, "CDATA", "", HtmlEntityCodec.decodeEntities(value).trim());
		}
		open(name, attrs, empty);
		return i;
	}

	/**
	 * Linear scan, first match wins; def, which may be null, is returned when the name is absent.
	 */
	private static String attr(AttributeTable attrs, String name, String def) {
		for (int i = 0; i < attrs.size(); i++) {
			if (name.equals(attrs.getName(i))) {
				return attrs.getValue(i);
			}
		}
		return def;
	}

	private TreeNode top() {
		return (TreeNode) nodes.lastElement();
	}

	private void push(String name, TreeNode node) {
		names.addElement(name);
		nodes.addElement(node);
	}

	private static TreeNode node(int kind) {
		TreeNode n = new TreeNode();
		n.setKind(kind);
		return n;
	}

	private void add(TreeNode node) {
		top().addChild(node);
	}

	private void open(String name, AttributeTable attrs, boolean empty) {
		// Inside a skipped element each non-empty start tag deepens skip, and close lowers it on
		// any end tag regardless of name, so depth balances without name matching.
		if (skip > 0) {
			if (!empty) {
				skip++;
			}
			return;
		}
		if (name.equals("wml")) {
			if (!empty) {
				// Pushing the current top sends wml content to the root and lets its end tag pop
				// cleanly.
				push(name, top());
			}
			return;
		}
		if (name.equals("head") || name.equals("template")
				|| (name.equals("card") && cardSeen)) {
			if (!empty) {
				skip = 1;
			}
			return;
		}
		if (name.equals("card")) {
			cardSeen = true;
			LinkInfo card = new LinkInfo();
			card.setKind(201);
			card.id = attr(attrs, "id", null);
			card.onEnterForwardUrl = attr(attrs, "onenterforward", null);
			card.onTimerUrl = attr(attrs, "ontimer", null);
			page.cardTitle = attr(attrs, "title", null);
			add(card);
			events.addElement(card);
			if (!empty) {
				push(name, card);
			}
			return;
		}
		// Elements before the first card are not pushed, so close finds no match for their end
		// tags and ignores them.
		if (!cardSeen) {
			return;
		}
		TreeNode n;
		if (name.equals("p")) {
			n = node(204);
		} else if (name.equals("br")) {
			n = node(208);
		} else if (name.equals("a")) {
			LinkNode a = new LinkNode();
			a.setKind(202);
			a.href = attr(attrs, "href", "");
			page.focusableNodes.addElement(a);
			n = a;
		} else if (name.equals("anchor") || name.equals("do")) {
			n = new TaskNode();
			n.setKind(203);
			if (name.equals("do")) {
				NamedNode label = new NamedNode();
				label.setKind(218);
				// The label falls back from label to type to "".
				label.label = attr(attrs, "label", attr(attrs, "type", ""));
				n.addChild(label);
			}
			page.focusableNodes.addElement(n);
		} else if (name.equals("go")) {
			HttpRequest go = new HttpRequest();
			go.setKind(205);
			go.href = attr(attrs, "href", "");
			go.method = attr(attrs, "method", "get");
			// Only the exact value "true" enables it; attribute values are not lowercased, so
			// "TRUE" is false.
			go.sendReferer = attr(attrs, "sendreferer", "false").equals("true");
			n = go;
		} else if (name.equals("postfield")) {
			ResourceEntry field = new ResourceEntry();
			field.setKind(213);
			field.name = attr(attrs, "name", "");
			field.value = attr(attrs, "value", "");
			n = field;
		} else if (name.equals("prev")) {
			n = node(214);
		} else if (name.equals("refresh")) {
			n = node(215);
		} else if (name.equals("noop")) {
			n = node(206);
		} else if (name.equals("onevent")) {
			EventNode ev = new EventNode();
			ev.setKind(210);
			ev.type = attr(attrs, "type", "");
			events.addElement(ev);
			n = ev;
		} else if (name.equals("timer")) {
			NamedItem timer = new NamedItem();
			timer.setKind(212);
			timer.text = attr(attrs, "value", "0");
			timers.addElement(timer);
			n = timer;
		} else if (name.equals("input")) {
			HistoryEntry input = new HistoryEntry();
			input.setKind(207);
			input.name = attr(attrs, "name", "");
			input.defaultValue = attr(attrs, "value", "");
			input.format = attr(attrs, "format", "");
			input.type = attr(attrs, "type", "text");
			try {
				// maxlength defaults to 256; a non-positive or non-numeric value leaves maxLength
				// as it was.
				long max = Long.parseLong(attr(attrs, "maxlength", "256"));
				if (max > 0) {
					input.maxLength = max;
				}
			} catch (NumberFormatException e) {
			}
			inputs.addElement(input);
			page.focusableNodes.addElement(input);
			n = input;
		} else if (name.equals("select")) {
			SelectNode select = new SelectNode();
			select.setKind(216);
			select.label = attr(attrs, "name", "");
			select.value = attr(attrs, "value", null);
			inputs.addElement(select);
			page.focusableNodes.addElement(select);
			n = select;
		} else if (name.equals("option")) {
			OptionNode option = new OptionNode();
			option.setKind(211);
			option.value = attr(attrs, "value", "");
			n = option;
		} else if (name.equals("img")) {
			ResourceItem img = new ResourceItem();
			img.setKind(209);
			img.src = attr(attrs, "src", "");
			img.alt = attr(attrs, "alt", "");
			images.addElement(img);
			n = img;
		} else {
			int style = styleOf(name);
			if (style >= 0) {
				// Style kinds follow the order in styleOf, e.g. "em" has index 3 and becomes kind
				// 306.
				n = node(303 + style);
			} else {
				// table, tr, td, fieldset, optgroup, setvar and the rest add no node of their own
				if (name.equals("tr") || name.equals("td")) {
					// A row opened after content already in the current container is preceded by a
					// line-break node.
					if (name.equals("tr") && top().children.size() > 0) {
						add(node(208));
					}
				}
				if (!empty) {
					// Content of these elements goes to the enclosing node; the push only lets the
					// end tag pop them.
					push(name, top());
				}
				return;
			}
		}
		add(n);
		if (!empty) {
			push(name, n);
		}
	}

	private static int styleOf(String style) {
		String[] styles = { "b", "i", "u", "em", "strong", "big", "small" };
		for (int i = 0; i < styles.length; i++) {
			if (styles[i].equals(style)) {
				return i;
			}
		}
		return -1;
	}

	private void close(String name) {
		if (skip > 0) {
			skip--;
			return;
		}
		// Searches from the top for the nearest open element with this name and drops it and
		// everything above it, so unclosed inner elements close implicitly; an unmatched end tag
		// changes nothing.
		for (int i = names.size() - 1; i > 0; i--) {
			if (name.equals(names.elementAt(i))) {
				TreeNode n = (TreeNode) nodes.elementAt(i);
				names.setSize(i);
				nodes.setSize(i);
				if (name.equals("select")) {
					chooseOption((SelectNode) n);
				} else if (name.equals("td")) {
					// A space is added after each closed cell so cell texts do not run together.
					rawText(" ");
				}
				return;
			}
		}
	}

	/** Picks the option matching the select's value, else the first one. */
	private static void chooseOption(SelectNode select) {
		// E.g. value "2" with options "1" and "2" selects index 1; with no match the first option
		// is chosen, and with no options a null value becomes "".
		for (int i = 0; i < select.children.size(); i++) {
			if (select.value != null && select.value.equals(((OptionNode) select.getChild(i)).value)) {
				select.selectedIndex = i;
				return;
			}
		}
		if (select.children.size() > 0) {
			select.selectedIndex = 0;
		} else if (select.value == null) {
			select.value = "";
		}
	}

	private void text(String raw) {
		String t = HtmlEntityCodec.decodeEntities(raw);
		// "$$" stands for a plain '$'
		for (int i = t.indexOf("$$"); i >= 0; i = t.indexOf("$$", i + 1)) {
			t = t.substring(0, i) + t.substring(i + 1);
		}
		// Whitespace-only runs are dropped; other text is kept untrimmed.
		if (t.trim().length() > 0) {
			rawText(t);
		}
	}

	private void rawText(String t) {
		if (skip > 0 || !cardSeen || t.length() == 0) {
			return;
		}
		// Text becomes a run only under a card, a, anchor or do, p, option or style element; under
		// any other container, e.g. go or select, it is dropped.
		switch (top().kind) {
		case 201:
		case 202:
		case 203:
		case 204:
		case 211:
		case 303:
		case 304:
		case 305:
		case 306:
		case 307:
		case 308:
		case 309:
			NamedNode run = new NamedNode();
			run.setKind(218);
			run.label = t;
			add(run);
			break;
		default:
			break;
		}
	}
}
