package dependency;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * A phrase combines multiple tokens.
 * A phrase is a piece of a dependency tree
 * where some of the dependency relations have been removed.
 */
public class Phrase {
	
	/**
	 * Compare phrases from outermost to innermost
	 * and from left to right
	 */
	public static Comparator<Phrase> comparator = new Comparator<Phrase>() {
		// Sorts by ascending start, then by descending end, so of [2,5) and [2,3) the wider one
		// comes first.
		@Override
		public int compare(Phrase first, Phrase second) {
			if(first.start < second.start)
				return -1;
			if(first.start > second.start)
				return 1;
			if(first.end > second.end)
				return -1;
			if(first.end < second.end)
				return 1;
			return 0;
		}
	};
	
	/**
	 * Take a dependency tree and convert
	 * it into phrases.
	 */
	public static Phrase[] convert(DTree tree) {
		Token[] tokens = tree.tokens();
		// phrases[i] stands for token index i, with phrases[0] as the root.
		Phrase[] phrases = new Phrase[tokens.length+1];
		phrases[0] = new Phrase(Token.root());
		for(int i = 0; i<tokens.length; i++) {
			phrases[i+1] = new Phrase(tokens[i].getTag(), i+1, null, tokens[i].getDeprel());
			phrases[i+1].anchor = tokens[i];
		}
		// Heads are attached only after every phrase exists, because a head may come later in the
		// sentence.
		for(int i = 1; i<phrases.length; i++)
			phrases[i].makeHead(phrases[tokens[i-1].getHead()], tokens[i-1].getDeprel());
		return phrases;
	}
	
	/**
	 * Take a phrase and create a
	 * dependency tree based on a
	 * depth-first search.
	 * Precedence is honored based on expansion
	 * of a node.
	 */
	public static DTree convert(Phrase root) {
		// Walks depth-first, using depth as a stack. A phrase with left children is replaced by
		// those children, an anchor-only copy of itself, and its right children. This emits tokens
		// in the order left children, anchor, right children.
		ArrayList<Phrase> depth = new ArrayList<>();
		ArrayList<String> forms = new ArrayList<>();
		ArrayList<String> tags = new ArrayList<>();
		ArrayList<Integer> heads = new ArrayList<>();
		ArrayList<String> deprels = new ArrayList<>();
		depth.add(root);
		while(!depth.isEmpty()) {
			// The copy has no children, so on its next pop it emits its token and its right
			// children are not pushed twice.
			Phrase next = depth.remove(0);
			ArrayList<Phrase> buffer = new ArrayList<>();
			if(!next.lchildren.isEmpty()) {
				buffer.addAll(next.lchildren);
				Phrase replacement = new Phrase(next.getAnchor());
				replacement.head = next.head;
				replacement.deprel = next.deprel;
				replacement.start = next.start;
				replacement.end = next.end;
				buffer.add(replacement);
			} else if(next.anchor != null && next.anchor.getIndex() > 0) {
				forms.add(next.anchor.getForm());
				tags.add(next.anchor.getTag());
				if(next.head != null && next.head.anchor != null) {
					// Heads keep the source token's index, not its position in the new tree.
					heads.add(next.head.anchor.getIndex());
					deprels.add(next.deprel);
				} else {
					// A headless phrase, such as one left by destroy, gives a token without a head.
					heads.add(-1);
					deprels.add(null);
				}
			}
			if(!next.rchildren.isEmpty())
				buffer.addAll(next.rchildren);
			// Pushed in reverse so they pop in their original order.
			for(int i=buffer.size()-1; i>=0; i--)
				depth.add(0, buffer.get(i));
		}
		int[] headArray = new int[heads.size()];
		for(int i = 0; i<headArray.length; i++)
			headArray[i] = heads.get(i);
		return new DTree(forms.toArray(new String[0]), tags.toArray(new String[0]),
				headArray, deprels.toArray(new String[0]));
	}
	
	
	/**
	 * Converts a sample tree into phrases and back, printing the result.
	 */
	public static void main(String[] args) {
		String test = "1\tNo\t_\tRB\t_\t_\t4\tADV\t_\t_\n" + 
				"2\t,\t_\t,\t_\t_\t4\tP\t_\t_\n" + 
				"3\tit\t_\tPRP\t_\t_\t4\tSBJ\t_\t_\n" + 
				"4\twas\t_\tVBD\t_\t_\t0\tROOT\t_\t_\n" + 
				"5\tn't\t_\tRB\t_\t_\t4\tADV\t_\t_\n" + 
				"6\tBlack\t_\tNNP\t_\t_\t7\tNAME\t_\t_\n" + 
				"7\tMonday\t_\tNNP\t_\t_\t4\tPRD\t_\t_\n" + 
				"8\t.\t_\t.\t_\t_\t4\tP\t_\t_\n" + 
				"\n";
		DTree tree = TreeReader.readTree(test);
		Phrase[] phrases = convert(tree);
		DTree ctree = convert(phrases[0]);
		System.out.println(ctree);
	}
	
	ArrayList<Phrase> lchildren = new ArrayList<>();
	Token anchor;
	String deprel;
	int end;
	Phrase head;
	ArrayList<Phrase> rchildren = new ArrayList<>();
	int start;
	String tag;
	
	public Phrase(String tag, int start, Phrase head, String deprel) {
		this.tag = tag;
		this.start = start;
		// end is exclusive, so one token at 3 covers [3,4).
		this.end = start+1;
		this.head = head;
		this.deprel = deprel;
	}
	
	public Phrase(Token token) {
		this.tag = token.getTag();
		this.anchor = token;
		this.start = token.getIndex();
		this.end = this.start+1;
	}
	
	/**
	 * Take over the anchor of the given phrase
	 * and extend the coverage of this phrase and
	 * its heads to include it.
	 */
	public void anchor(Phrase p) {
		anchor = p.anchor;
		ensureCoverage(p.start, p.end);
	}
	
	/**
	 * Destroy a phrase.
	 * This detaches it from its head and detaches its children;
	 * the anchor is turned into a phrase at the place that it
	 * occurs with respect to the children.
	 * @return the children
	 */
	public Phrase[] destroy() {
		// The head's span is trimmed only where this phrase sat at its edge.
		if(head!=null) {
			if(head.lchildren.contains(this))
				head.lchildren.remove(this);
			else
				head.rchildren.remove(this);
			if(head.anchor != null && head.start==this.start)
				head.start = end;
			if(head.end==this.end)
				head.end = start;
		}
		int degree = lchildren.size() + rchildren.size();
		if(anchor!=null)
			degree++;
		Phrase[] children = new Phrase[degree];
		int i;
		for(i = 0; i<lchildren.size(); i++) {
			children[i] = lchildren.get(i);
			children[i].head = null;
		}
		if(anchor!=null) {
			// The anchor becomes a fresh, headless phrase between the left and right children.
			children[i++] = new Phrase(anchor);
		}
		for(int j = 0; j<rchildren.size(); j++) {
			children[i+j] = rchildren.get(j);
			children[i+j].head = null;
		}
		return children;
	}
	
	/**
	 * Only widens, never shrinks. It climbs every head up to the top, so the head chain must be
	 * acyclic.
	 */
	private void ensureCoverage(int start, int end) {
		if(this.start>start) this.start = start;
		if(this.end<end) this.end = end;
		if(head!=null) {
			head.ensureCoverage(start, end);
		}
	}

	@Override
	public boolean equals(Object o) {
		// Equality looks only at span and tag; anchor, head and children are ignored.
		if(o instanceof Phrase) {
			Phrase p = (Phrase) o;
			if(p.start == start && p.end == end && p.tag.equals(tag))
				return true;
			return false;
		}
		return false;
	}

	public Token getAnchor() {
		return anchor;
	}

	public String getDeprel() {
		return deprel;
	}

	public int getEnd() {
		return end;
	}

	public Phrase getHead() {
		return head;
	}

	public ArrayList<Phrase> getLchildren() {
		return lchildren;
	}

	
	public ArrayList<Phrase> getRchildren() {
		return rchildren;
	}

	public int getStart() {
		return start;
	}

	public String getTag() {
		return tag;
	}

	/**
	 * Attach this phrase as a dependent of the given head phrase.
	 */
	public void makeHead(Phrase p, String deprel) {
		head = p;
		this.deprel = deprel;
		// The side is chosen against p's anchor, not its start, which ensureCoverage widens as
		// dependents attach. A left dependent goes before the left children to its right, so
		// left dependents keep their order whether attached nearest first (as the parser does) or
		// left to right (as convert does). Every dependent of the root at index 0 goes right.
		if(p.anchor == null) {
			p.lchildren.add(this);
		} else if(p.anchor.getIndex() > start) {
			int i = 0;
			while(i < p.lchildren.size() && p.lchildren.get(i).start < start) i++;
			p.lchildren.add(i, this);
		} else {
			p.rchildren.add(this);
		}
		p.ensureCoverage(start, end);
	}
	
	@Override
	public String toString() {
		// An anchorless phrase ends with "?" instead of "}".
		return "{"+start+", "+tag+(anchor==null?"":" ("+anchor.getForm()+")")+", "+end+(anchor==null?"?":"}");
	}
}
