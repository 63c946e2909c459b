package dependency.statistics;

import dependency.DTree;
import dependency.Token;
import dependency.TreeReader;

import java.util.ArrayList;
import java.util.List;

/**
 * To help checking feature extractors, syntactic trees can be pruned into a set
 * of subtrees via an implementation of this class.
 * 
 */
public class DTreePruner {
	protected boolean isRoot(DTree tree, int index) {
		Token t = tree.tokenAt(index);
		if (t.getTag().startsWith("V") && !"VC".equals(t.getDeprel())) {
			return true;
		}
		return false;
	}

	protected boolean isStem(DTree tree, int index) {
		Token t = tree.tokenAt(index);
		// Stems are roots plus IN and TO tokens. trim only extends a subtree downward through
		// stems.
		if (isRoot(tree, index) || t.getTag().matches("IN|TO")) {
			return true;
		}
		return false;
	}

	/**
	 * Does nothing here. Subclasses can override it to alter a token before roots are chosen.
	 */
	protected void reshape(DTree tree, int index) {
	}

	/**
	 * Flip tree by letting the argument token link to its parent. After the
	 * operation, the argument token becomes the new parent of the previous
	 * parent.
	 * 
	 * @param tree
	 * @param index
	 *            of the argument token, 1 based.
	 */
	protected void reverse(DTree tree, int index) {
		// The root index 0 and tokens attached directly to the root are left unchanged.
		if (index > 0) {
			Token target = tree.tokenAt(index);
			Token head = tree.tokenAt(target.getHead());
			if (head.getIndex() > 0) {
				String trel = target.getDeprel();
				target.setHead(head.getHead());
				target.setDeprel(head.getDeprel());
				head.setHead(target.getIndex());
				head.setDeprel(trel);
			}
		}
	}

	/**
	 * Swap the forms and tags of two tokens, and optionally their deprels.
	 * 
	 * @param tree
	 * @param index1
	 * @param index2
	 * @param swapDeprel
	 */
	protected void swap(DTree tree, int index1, int index2, boolean swapDeprel) {
		if (index1 > 0 && index2 > 0) {
			Token t1 = tree.tokenAt(index1);
			Token t2 = tree.tokenAt(index2);
			String bufferform = t1.getForm();
			String buffertag = t1.getTag();

			// The deprel is buffered before t1 changes, because swapDeprel needs t1's old value.
			String bufferdeprel = t1.getDeprel();

			t1.setForm(t2.getForm());
			t1.setTag(t2.getTag());

			t2.setForm(bufferform);
			t2.setTag(buffertag);
			if (swapDeprel) {
				t1.setDeprel(t2.getDeprel());
				t2.setDeprel(bufferdeprel);
			}
		}
	}

	/**
	 * Relink the children of the argument node to be children of the grandfather.
	 * 
	 * @param tree
	 * @param index
	 * @param maskDeprel
	 */
	protected void passUpChildren(DTree tree, int index, boolean maskDeprel) {
		if (index > 0) {
			Token target = tree.tokenAt(index);
			Token t;
			for (int i = 1; i <= tree.size(); i++) {
				t = tree.tokenAt(i);
				if (t.getHead() == target.getIndex()) {
					t.setHead(target.getHead());
					if (maskDeprel)
						t.setDeprel(target.getDeprel());
				}
			}
		}
	}

	/**
	 * Get A subtree headed by the token represented by given index. The index 0 refers to the 
	 * root token.
	 * 
	 * @param tree
	 * @param index
	 * @return A subtree.
	 */
	protected DTree trim(DTree tree, int index) {
		// An index of 0 or less returns a copy of the whole tree.
		if (index <= 0) {
			return tree.clone();
		}
		Token[] tokens = tree.tokens();

		// The Array to validate which token is in the pruned tree.
		// 0 is undetermined. 1 is to be included. -1 is not to be included.
		int[] table = new int[tokens.length]; 
		// table is 0-based, so the token with 1-based index k lives at table[k-1].
		table[index - 1] = 1; // Set the head token.

		int ind, nextInd;
		ArrayList<Integer> lineage;
		for (int i = 0; i < table.length; i++) {
			if (table[i] == 0) {
				lineage = new ArrayList<Integer>();
				lineage.add(i);
				while (true) {
					ind = lineage.get(lineage.size() - 1);
					nextInd = tokens[ind].getHead() - 1;
					// Walk up from token i through its heads. The whole chain is kept once it
					// meets a kept token or the subtree head.
					if (table[ind] > 0 || ind == index - 1) {
						for (Integer d : lineage) {
							table[d] = 1;
						}
						break;
					}
					// The chain is dropped if it meets a dropped token or reaches the root, or if
					// the next head is not a stem. A token survives only if every head between it
					// and the subtree head is a stem. The subtree head must also be a stem; prune
					// only passes roots, and roots are stems.
					if (table[ind] < 0 || nextInd < 0 || !isStem(tree, nextInd + 1)) {
						for (Integer d : lineage) {
							table[d] = -1;
						}
						break;
					}
					lineage.add(nextInd);
				}
			}
		}// for

		// To count the length and correct the indices of the heads.
		ArrayList<Token> pruned = new ArrayList<Token>();
		for (int i = 0; i < table.length; i++) {
			if (table[i] > 0) {
				// The table is reused from here on. Kept entries now hold their new 0-based
				// position, and dropped entries stay -1.
				table[i] = pruned.size();
				pruned.add(tokens[i]);
			}
		}

		// Copy the kept tokens into the arrays.
		String[] forms = new String[pruned.size()];
		String[] tags = new String[pruned.size()];
		int[] heads = new int[pruned.size()];
		String[] deprels = new String[pruned.size()];
		for (int i = 0; i < pruned.size(); i++) {
			Token t = pruned.get(i);
			forms[i] = t.getForm();
			tags[i] = t.getTag();
			// Heads are remapped to new 1-based positions. For example, if tokens 3, 5 and 6 are
			// kept, then head 5 becomes 2. A head outside the kept set maps to -1 + 1 = 0, so the
			// subtree head becomes a root, as does a token without a head (-1).
			heads[i] = t.getHead() <= 0 ? 0 : table[t.getHead()-1] + 1;
			deprels[i] = t.getDeprel();
			while (heads[i] < 0) {	// If the head has been pruned, climb up to its ancestors.
				t = tokens[t.getHead() - 1];
				heads[i] = t.getHead() <= 0 ? 0 : table[t.getHead() - 1] + 1;
			}
		}
		return new DTree(forms, tags, heads, deprels);
	}

	public List<DTree> prune(DTree tree) {
		ArrayList<DTree> collection = new ArrayList<DTree>();
		// The tree is cloned so that reshape cannot alter the caller's tree.
		tree = tree.clone();
		Token[] tokens = tree.tokens();
		// Every token is reshaped before any root is tested, because isRoot reads tags and deprels
		// that reshape may change.
		for (int k = 0; k < tokens.length; k++) {
			reshape(tree, k + 1);
		}

		for (int i = 0; i < tokens.length; i++) {
			// One subtree is produced per root. Roots are stems, so a nested verb's subtree also
			// appears inside its ancestor's subtree.
			if (isRoot(tree, i + 1)) {
				collection.add(trim(tree, i + 1));
			}
		}
		return collection;
	}

	// TESTING
	public static void main(String[] args) {
		try {
			String s = "1	Many	_	JJ	_	_	5	SBJ	_	_\n2	of	_	IN	_	_	1	NMOD	_	_\n3	the	_	DT	_	_	4	NMOD	_	_\n4	letters	_	NNS	_	_	2	PMOD	_	_\n5	maintain	_	VBP	_	_	0	ROOT	_	_\n6	that	_	IN	_	_	5	OBJ	_	_\n7	investor	_	NN	_	_	8	NMOD	_	_\n8	confidence	_	NN	_	_	9	SBJ	_	_\n9	has	_	VBZ	_	_	6	SUB	_	_\n10	been	_	VBN	_	_	9	VC	_	_\n11	so	_	RB	_	_	12	ADV	_	_\n12	shaken	_	VBN	_	_	10	VC	_	_\n13	by	_	IN	_	_	12	LGS	_	_\n14	the	_	DT	_	_	18	NMOD	_	_\n15	1987	_	CD	_	_	18	NMOD	_	_\n16	stock	_	NN	_	_	17	NMOD	_	_\n17	market	_	NN	_	_	18	NMOD	_	_\n18	crash	_	NN	_	_	13	PMOD	_	_\n19	--	_	:	_	_	9	P	_	_\n20	and	_	CC	_	_	9	COORD	_	_\n21	the	_	DT	_	_	22	NMOD	_	_\n22	markets	_	NNS	_	_	25	SBJ	_	_\n23	already	_	RB	_	_	25	TMP	_	_\n24	so	_	RB	_	_	25	ADV	_	_\n25	stacked	_	VBN	_	_	20	CONJ	_	_\n26	against	_	IN	_	_	25	ADV	_	_\n27	the	_	DT	_	_	29	NMOD	_	_\n28	little	_	JJ	_	_	29	NMOD	_	_\n29	guy	_	NN	_	_	26	PMOD	_	_\n30	--	_	:	_	_	9	P	_	_\n31	that	_	IN	_	_	9	ADV|VC	_	_\n32	any	_	DT	_	_	33	NMOD	_	_\n33	decrease	_	NN	_	_	39	SBJ	_	_\n34	in	_	IN	_	_	33	LOC	_	_\n35	information	_	NN	_	_	34	PMOD	_	_\n36	on	_	IN	_	_	35	NMOD	_	_\n37	insider-trading	_	NN	_	_	38	NMOD	_	_\n38	patterns	_	NNS	_	_	36	PMOD	_	_\n39	might	_	MD	_	_	31	SUB	_	_\n40	prompt	_	VB	_	_	39	VC	_	_\n41	individuals	_	NNS	_	_	40	OBJ	_	_\n42	to	_	TO	_	_	40	OPRD	_	_\n43	get	_	VB	_	_	42	IM	_	_\n44	out	_	RB	_	_	43	DIR	_	_\n45	of	_	IN	_	_	44	AMOD	_	_\n46	stocks	_	NNS	_	_	45	PMOD	_	_\n47	altogether	_	RB	_	_	43	ADV	_	_\n48	.	_	.	_	_	5	P	_	_\n\n";
			DTree tree = TreeReader.readTree(s);
			DTreePruner p = new DTreePruner();
			List<DTree> trees = p.prune(tree);
			for(DTree t : trees) {
				System.out.println(t);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
