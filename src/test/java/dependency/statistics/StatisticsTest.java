/*
 * Runs the statistics tools over the three-sentence fixture and checks their printed text,
 * captured with Stdout. TagRelStatistics counts relations per tag and compares two tags, and
 * LeftDescendantStatistics measures left children by distance and ancestor tag. DTreePruner trims
 * a tree to the part under a chosen token. ErrorCollector learns from features which predicted
 * actions were right, then is written to a file and read back.
 */
package dependency.statistics;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import galtedor.util.Stdout;
import org.junit.rules.TemporaryFolder;

import dependency.DTree;
import dependency.TreeReader;
import galtedor.util.classify.Feature;
import parser.ParserFeatures;

public class StatisticsTest {
	static final String IN = "src/test/resources/dependency/three.conll";
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void tagRelStatistics() throws Exception {
		String o = Stdout.of(() -> TagRelStatistics.main(new String[] {IN}));
		// The fixture has 8 + 10 + 8 = 26 tokens, so 3 IN tokens make 11.538462%, and 2 of those 3
		// are AMOD, 66.666667%.
		assertTrue(o, o.contains("\tTag IN: 3 (11.538462%)\n\t\tDepRel AMOD: 2 (66.666667%)\n\t\tDepRel TMP: 1 (33.333333%)\n"));
		TagRelStatistics s = new TagRelStatistics(new TreeReader(IN).readAll());
		// Examples are requested before gathering, and the IN/AMOD example sentence is printed
		// under that relation.
		s.askForExamples("IN", "AMOD");
		s.gatherStatistics();
		o = Stdout.of(() -> s.printStatistics(System.out));
		assertTrue(o, o.contains("AMOD: 2 (66.666667%)\n\t\t_______________EXAMPLES_______________\nHe ran as fast as he could .\n"));
		o = Stdout.of(() -> s.printComparison(System.out, "IN", "RB"));
		// One row per relation seen with either tag; each cell is the count and its share of that
		// tag's total, e.g. RB has 4 tokens, so 2 ADV is 50%.
		assertEquals("\tIN(3)\tRB(4)\nADV\t0(0.000000%)\t2(50.000000%)\nAMOD\t2(66.666667%)\t0(0.000000%)\n"
				+ "MNR\t0(0.000000%)\t1(25.000000%)\nTMP\t1(33.333333%)\t1(25.000000%)\n", o);
		// An unknown tag prints only the error line.
		assertEquals("Invalid class(es).\n", Stdout.of(() -> s.printComparison(System.out, "IN", "XX")));
	}

	@Test
	public void leftDescendantStatistics() {
		String o = Stdout.of(() -> LeftDescendantStatistics.main(new String[] {IN}));
		// 13 of the 26 tokens are left children, 50%.
		assertTrue(o, o.startsWith("Total left child tokens: 13 (50.000000%)\n"));
		// "In" climbs 1->7->9: leaps 6 and 2, so distance 8 and a longest chain of 1.
		assertTrue(o, o.contains("distance 8: 1 (7.692308%)\n\t\twith the longest chain links 1: 1 (100.000000%)\n"));
		// "people" climbs 6->7->9: two short leaps make a chain of 2.
		assertTrue(o, o.contains("distance 3: 3 (23.076923%)\n\t\twith the longest chain links 1: 2 (66.666667%)\n"
				+ "\t\twith the longest chain links 2: 1 (33.333333%)\n"));
		assertTrue(o, o.contains("ancestor RB: 1 (7.692308%)\n\t\tFathest Left Child IN: 1 (100.000000%)\n"
				+ "\t\t_______________EXAMPLES_______________\nHe ran as fast as he could .\n"));
		// VBD is the ancestor for 4 of the 13 left children, 30.769231%.
		assertTrue(o, o.contains("ancestor VBD: 4 (30.769231%)\n"));
	}

	@Test
	public void prunerMainGivesOneSubtreePerVerbRoot() {
		assertEquals("Many maintain that confidence has been -- and -- that might .\n"
				+ "confidence has been -- and -- that might\nmarkets already so stacked against guy\n"
				+ "get out altogether\n", Stdout.of(() -> DTreePruner.main(new String[0])));
	}

	@Test
	public void trimKeepsOnlyTokensReachedThroughStems() {
		// Heads are 1-based: "said" is the root, "big" hangs on "dog" (4) and "left" on "that"
		// (5).
		DTree tree = new DTree("He said big dog that she left with friends".split(" "),
				"PRP VBD JJ NN IN PRP VBD IN NNS".split(" "), new int[] {2, 0, 4, 2, 2, 7, 5, 7, 8},
				"SBJ ROOT NMOD OBJ OBJ SBJ SUB ADV PMOD".split(" "));
		DTreePruner p = new DTreePruner();
		DTree t = p.trim(tree, 2);	// "big" hangs on "dog", which is no stem
		assertEquals("He said dog that she left with friends", t.toString());
		// With "big" gone the later tokens shift down one, so "she" now points at "left" as 6 and
		// "left" at "that" as 4.
		assertArrayEquals(new int[] {2, 0, 2, 2, 6, 4, 6, 7}, t.heads());
		// Trimming at "left" keeps its subtree; "left" becomes the root with head 0 but keeps its
		// relation SUB.
		t = p.trim(tree, 7);
		assertEquals("she left with friends", t.toString());
		assertArrayEquals(new int[] {2, 0, 2, 3}, t.heads());
		assertEquals("SUB", t.deprels()[1]);
		// Position 0 keeps the whole tree.
		assertEquals(tree.toString(), p.trim(tree, 0).toString());
		assertEquals(2, p.prune(tree).size());
	}

	@SuppressWarnings("unchecked")
	static Feature.FeatureNode<ParserFeatures.ParserFeature>[] fv(int f) {
		// A two-feature vector: the given feature and a shared feature 3, both of value 1.
		return new Feature.FeatureNode[] {new Feature.FeatureNode<>(f, 1), new Feature.FeatureNode<>(3, 1)};
	}

	@Test
	public void errorCollectorLearnsWhichActionsAreRight() throws Exception {
		ErrorCollector ec = new ErrorCollector();
		for (int i = 0; i < 20; i++) {	// feature 1 goes with right actions, feature 2 with wrong ones
			ec.features.add(fv(1 + i % 2));
			// Label 3 is always predicted, but it is right only on even i, where feature 1 is
			// present.
			ec.predictedLabels.add(3);
			ec.correctLabels.add(i % 2 == 0 ? 3 : 4);
		}
		ec.train();
		assertTrue(ec.isCorrect(fv(1), 3));
		assertFalse(ec.isCorrect(fv(2), 3));
		// The three cases are feature 1 with a right prediction, feature 2 with a wrong one and
		// feature 2 with a right one, so each printed count is 1 of 3, and no wrong action is
		// judged correct.
		String o = Stdout.of(() -> ec.predictErrors(new ArrayList<>(Arrays.asList(fv(1), fv(2), fv(2))),
				new ArrayList<>(Arrays.asList(3, 3, 3)), new ArrayList<>(Arrays.asList(3, 4, 3))));
		assertEquals("ErrorCollector predicts \"correct\" on correct actions:1(0.333333)\n"
				+ "ErrorCollector predicts \"incorrect\" on incorrect actions:1(0.333333)\n"
				+ "ErrorCollector predicts \"correct\" on incorrect actions:0(0.000000)\n"
				+ "ErrorCollector predicts \"incorrect\" on correct actions:1(0.333333)\n", o);
		String name = tmp.getRoot() + "/e";
		ec.write(name);
		ErrorCollector r = ErrorCollector.read(name);
		// Reading back restores the trained model but none of the training features.
		assertEquals(0, r.features.size());
		// Label 5 was never seen, yet the verdict still follows the feature, as before writing.
		assertTrue(r.isCorrect(fv(1), 5));
		assertFalse(r.isCorrect(fv(2), 5));
		// A file that does not exist gives null.
		assertNull(ErrorCollector.read(tmp.getRoot() + "/none"));
	}
}
