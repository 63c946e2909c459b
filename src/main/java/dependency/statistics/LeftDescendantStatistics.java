/*
 * Measures, for each token whose head lies to its right, how far its chain of rightward heads
 * climbs and the longest run of short links, then prints these distributions. gatherStatistics
 * walks every tree and fills two counters that printStatistics reads. askForExamples must be
 * called before gatherStatistics for matching example trees to be collected, because the check
 * happens during gathering.
 */
package dependency.statistics;

import dependency.DTree;
import dependency.Token;
import dependency.TreeReader;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import galtedor.util.Counter;
import galtedor.util.Counters;

public class LeftDescendantStatistics {
	Counters<Integer, Integer> countersi; // <tokenAncestorDistance, longestChain>
	/**
	 * Maps the tag of the ancestor where a rightward climb stops to the tag of the token the climb
	 * started from.
	 */
	Counters<String, String> countersn;
	/**
	 * Largest head-minus-index gap that still counts as a link in a chain.
	 */
	int foresight;
	List<DTree> trees;
	String exAncestor;
	String exDescendt;
	List<DTree> examples;
	
	public LeftDescendantStatistics(List<DTree> trees, int foresight) {
		countersi = new Counters<Integer, Integer>();
		countersn = new Counters<String, String>();
		this.trees = trees;
		this.foresight = foresight;
		examples = new ArrayList<DTree>();
	}
	
	/**
	 * To find out the distance to the farthest left decedent and record into counters.
	 */
	public void gatherStatistics() {
		for(DTree tree : trees) {
			Token[] tokens = tree.tokens();
			// if a token has been counted, any of its ancestors won't be counted.
			boolean counted[] = new boolean[tokens.length];
			for(Token token : tokens) {
				// Tokens are taken left to right, so a climb starts at the leftmost member of a
				// rightward path and marks every node it passes. Later tokens on that path, and
				// tokens whose head is not to their right, go under key -1.
				if (counted[token.getIndex()-1] || token.getIndex() > token.getHead()) { // not a left child.
					countersi.addOne(-1, 0);
					continue;
				}
				// Find the longest chain of the right ancestors that are close enough. 
				int tokenAncestorDistance = 0, chain = 0, longestChain = 0;
				String childTag = token.getTag();
				// Example with foresight 3: token 1 heads to 2, 2 to 6, and 6 to 5. Leaps of 1 and
				// then 4 give distance 5 and longest chain 1, and the climb stops at token 6,
				// whose head lies to its left.
				while(token.getIndex() > 0 && token.getIndex() < token.getHead()) {
					counted[token.getIndex()-1] = true;
					int leap = token.getHead() - token.getIndex();
					tokenAncestorDistance += leap;
					if ( leap <= foresight ) 
						chain++;
					else { 
						if (chain > longestChain) {
							longestChain = chain;
						}
						chain = 0;
					}
					
					token = tokens[token.getHead()-1];
				}
				if (chain > longestChain) {
					longestChain = chain;
				}
				
				countersi.addOne(tokenAncestorDistance, longestChain);
				countersn.addOne(token.getTag(), childTag);
				// A tree is added once per matching token, so it may appear several times among
				// the examples.
				if ( token.getTag().equals(exAncestor) && childTag.equals(exDescendt)) {
					examples.add(tree);
				}
			}
		}
	}
	
	public void printStatistics(PrintStream pstream) {
		// Tokens recorded under key -1 are excluded, which leaves only those that started a climb.
		int farthestLeftChildren = (int)(countersi.totalCount() - countersi.getTotal(-1));
		pstream.printf("Total left child tokens: %d (%f%%)%n", farthestLeftChildren, 100*farthestLeftChildren/countersi.totalCount());
		
		pstream.println("Longest chain with each link length equal or less than " + foresight);
		Counter<Integer> ctr;
		for(int distance: countersi.keySet()) {
			// Skips the -1 key and any zero-distance entry.
			if (distance<=0) continue;
			ctr = countersi.getCounter(distance);
			pstream.printf("	Eventual right ancestor distance %d: %d (%f%%)%n",
					distance, (int)ctr.totalCount(), 100*ctr.totalCount()/farthestLeftChildren);
			pstream.flush();
			for(int chain: ctr.keySet()) {
				pstream.printf("		with the longest chain links %d: %d (%f%%)%n",
						chain, (int)ctr.get(chain), 100*ctr.get(chain)/ctr.totalCount());
				pstream.flush();
			}
		}
		
		pstream.println();
		pstream.println("Eventual ancestors and their farthest left child tags are counted below: ");
		Counter<String> ansctr;
		for(String ans: countersn.keySet()) {
			ansctr = countersn.getCounter(ans);
			pstream.printf("	Eventual right ancestor %s: %d (%f%%)%n",
					ans, (int)ansctr.totalCount(), 100*ansctr.totalCount()/farthestLeftChildren);
			pstream.flush();
			for (String chld: countersn.getCounter(ans).keySet()) {
				pstream.printf("		Fathest Left Child %s: %d (%f%%)%n",
						chld, (int)ansctr.get(chld), 100*ansctr.get(chld)/ansctr.totalCount());
				if (ans.equals(exAncestor) && chld.equals(exDescendt)) {
					pstream.println("		_______________EXAMPLES_______________");
					// Shuffling picks a random set of at most ten trees each time this pair is
					// printed.
					Collections.shuffle(examples);
					for(int i=0;i<10 && examples.size()>i; i++) {
						pstream.println(examples.get(i));
					}
					pstream.println("		______________________________________");
				}
				pstream.flush();
			}
		}
	}
	
	public void askForExamples(String ancestor, String leftDescendant) {
		this.exAncestor = ancestor;
		this.exDescendt = leftDescendant;
	}
	
	// TESTING
	public static void main(String[] args) {
		TreeReader reader = null;
		try {
			reader = new TreeReader(args[0]);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			System.exit(1);
		}
		// Reads the file named by the first argument and counts links of length up to 3.
		List<DTree> training = reader.readAll();
		LeftDescendantStatistics lds = new LeftDescendantStatistics(training, 3);
		lds.askForExamples("RB", "IN");
		lds.gatherStatistics();
		lds.printStatistics(System.out);
	}

}
