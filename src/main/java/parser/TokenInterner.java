/*
 * Counts token forms over a list of trees, then maps rare or unseen forms to one placeholder.
 * count must run before intern, because until then every token maps to the placeholder.
 */
package parser;

import dependency.DTree;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * Replaces unseen tokens and tokens seen less than lowCount times with unknown
 *
 */
public class TokenInterner implements Serializable {

	private static final long serialVersionUID = 2854714092907191404L;

	private static final String UNKNOWN = "<*UNK*>";
	
	private HashMap<String, Integer> tokenCount = new HashMap<String, Integer>();
	private int lowCount;
	
	public TokenInterner(int lowCount) {
		this.lowCount = lowCount;
	}
	
	public void count(List<DTree> trees) {
		for (DTree tree : trees) {
			String[] forms = tree.forms();
			for (int i = 0; i < forms.length; i++) {
				if (tokenCount.containsKey(forms[i]))
					tokenCount.put(forms[i], tokenCount.get(forms[i]) + 1);
				else
					tokenCount.put(forms[i], 1);
			}
		}
	}
	
	public String intern(String token) {
		// A token is kept only if it has a recorded count of at least lowCount. With lowCount 2, a
		// form seen once becomes the placeholder, and unseen forms are replaced even when lowCount
		// is 0 or less.
		return (tokenCount.containsKey(token) && tokenCount.get(token) >= lowCount) ? token : UNKNOWN;
	}
	
}
