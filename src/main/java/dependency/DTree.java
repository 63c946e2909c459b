/*
 * Holds a dependency tree as a list of Tokens whose slot 0 is always the root token, so sentence
 * word i sits at list index i and a head value names a list position. The constructors build on
 * one another: the empty one adds the root, the forms/tags one appends tokens numbered from 1, and
 * the full one then fills heads and deprels. The array accessors copy tokens 1..n into 0-based
 * arrays, which clone uses to rebuild the tree. Static helpers mark a deprel string by a
 * one-character prefix.
 */
package dependency;

import java.util.ArrayList;

public class DTree {

	ArrayList<Token> tokens = new ArrayList<>();
	
	/**
	 * Inspects whether the deprel was relocated
	 * from its actual dependent in the sentence.
	 */
	static boolean isRelocated(String deprel) {
		// A null deprel counts as unmarked.
		if(deprel==null) return false;
		return deprel.startsWith("^");
	}
	
	/**
	 * Inspects whether the ordering of the
	 * dependency is reversed in a domain of
	 * the deprel.
	 */
	static boolean isReversed(String deprel) {
		if(deprel==null) return false;
		return deprel.startsWith("*");
	}
	
	static String setRelocated(String deprel, boolean r) {
		// Adding or removing the mark is idempotent: "SBJ" becomes "^SBJ", a second call leaves
		// it, and false strips the one prefix character. Only the first character is checked, so
		// once "*" is prepended, "^" is no longer seen.
		if(r && !isRelocated(deprel)) deprel = "^"+deprel;
		else if(!r && isRelocated(deprel)) deprel = deprel.substring(1);
		return deprel;
	}
	
	static String setReversed(String deprel, boolean r) {
		if(r && !isReversed(deprel)) deprel = "*"+deprel;
		else if(!r && isReversed(deprel)) deprel = deprel.substring(1);
		return deprel;
	}
	
	public DTree() {
		tokens.add(Token.root());
	}
	
	public DTree(String[] forms, String[] tags) {
		this();
		assert forms.length == tags.length;
		for(int i=0; i<forms.length; i++)
			tokens.add(new Token(i+1, forms[i], tags[i]));
	}
	
	public DTree(String[] forms, String[] tags, int[] heads, String[] deprels) {
		this(forms, tags);
		assert heads.length == deprels.length;
		// These checks run only when assertions are enabled; otherwise a short heads array fails
		// with ArrayIndexOutOfBoundsException in the loop.
		assert heads.length == tokens.size()-1;
		for(int i=0; i<forms.length; i++) {
			Token t = tokens.get(i+1);
			t.head = heads[i];
			t.deprel = deprels[i];
		}
	}
	
	@Override
	public DTree clone() {
		// The copy gets new Token objects built from the arrays, so changes to its tokens do not
		// reach this tree.
		return new DTree(forms(), tags(), heads(), deprels());
	}
	
	/**
	 * Counts words only; the root in slot 0 is excluded.
	 */
	public int size() {
		return tokens.size()-1;
	}
	
	public String[] tags() {
		String[] tags = new String[size()];
		for(int i=1; i<tokens.size(); i++)
			tags[i-1] = tokens.get(i).tag;
		return tags;
	}
	
	public String[] forms() {
		String[] forms = new String[size()];
		for(int i=1; i<tokens.size(); i++)
			forms[i-1] = tokens.get(i).form;
		return forms;
	}
	
	public Token[] tokens() {
		Token[] result = new Token[size()];
		for(int i=1; i<tokens.size(); i++)
			result[i-1] = tokens.get(i);
		return result;
	}
	
	/**
	 * Index 0 returns the root; words are at 1..size().
	 */
	public Token tokenAt(int index) {
		return tokens.get(index);
	}
	
	public int[] heads() {
		int[] heads = new int[size()];
		for(int i=1; i<tokens.size(); i++)
			heads[i-1] = tokens.get(i).head;
		return heads;
	}
	
	public String[] deprels() {
		String[] deprels = new String[size()];
		for(int i=1; i<tokens.size(); i++)
			deprels[i-1] = tokens.get(i).deprel;
		return deprels;
	}
	
	@Override
	public String toString() {
		String sent = "";
		String[] forms = forms();
		for(int i = 0; i<forms.length; i++)
			sent += sent.isEmpty()?forms[i]:(" "+forms[i]);
		return sent;
	}
}
