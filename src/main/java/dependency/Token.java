/*
 * Holds one word of a dependency tree: its position, form, tag, head position and relation label,
 * behind plain getters and setters. root() makes the index-0 pseudo-token, and the short
 * constructor marks a token as unattached, with head -1 and a null deprel.
 */
package dependency;

public class Token {
	
	public static Token root() {
		return new Token(0, "ROOT", "ROOT");
	}
	
	String deprel;
	String form;
	int head;
	int index;
	String tag;
	
	public Token(int index, String form, String tag) {
		this(index, form, tag, -1, null);
	}
	
	public Token(int index, String form, String tag, int head, String deprel) {
		this.index = index;
		setForm(form);
		setTag(tag);
		setHead(head);
		setDeprel(deprel);
	}

	public String getDeprel() {
		return deprel;
	}

	public String getForm() {
		return form;
	}

	public int getHead() {
		return head;
	}

	public int getIndex() {
		return index;
	}

	public String getTag() {
		return tag;
	}

	public void setDeprel(String deprel) {
		this.deprel = deprel;
	}

	public void setForm(String form) {
		this.form = form;
	}

	public void setHead(int head) {
		this.head = head;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
	
	@Override
	public String toString() {
		return "["+index+", "+form+"("+tag+")]";
	}
}
