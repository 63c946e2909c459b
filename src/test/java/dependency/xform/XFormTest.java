/*
 * Checks tree transforms on the three-sentence fixture. HeadDeprelRemoval and LongLeftArcRemoval
 * are run through their mains, which write transformed.conll into the working directory. run reads
 * that file back and deletes it. The TagRelXForm rules are applied in memory through XFormEngine.
 */
package dependency.xform;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import dependency.DTree;
import dependency.TreeReader;

public class XFormTest {
	static final String IN = "src/test/resources/dependency/three.conll";

	/** Runs main, which writes transformed.conll into the working directory, and reads it back. */
	static List<DTree> run(Runnable main) throws Exception {
		// The path is relative, so it resolves against the process's working directory, where main
		// writes.
		File out = new File("transformed.conll");
		try {
			main.run();
			return new TreeReader(out.getPath()).readAll();
		} finally {
			// Deleted even when main or the read throws; assertions run after run returns, on
			// trees already in memory.
			out.delete();
		}
	}

	@Test
	public void headDeprelRemovalKeepsEveryToken() throws Exception {
		List<DTree> trees = run(() -> HeadDeprelRemoval.main(new String[] {IN}));
		assertEquals(3, trees.size());
		assertEquals("No , it was n't Black Monday .", trees.get(0).toString());
		// Every head in the third tree is cleared to -1, yet all its tokens and tags are kept.
		assertArrayEquals(new int[] {-1, -1, -1, -1, -1, -1, -1, -1}, trees.get(2).heads());
		// The tenth token of the second tree has no relation left.
		assertNull(trees.get(1).deprels()[9]);
		assertEquals("RB", trees.get(0).tags()[0]);
	}

	@Test
	public void longLeftArcRemovalRehangsWithLDD() throws Exception {
		List<DTree> trees = run(() -> LongLeftArcRemoval.main(new String[] {IN}));
		// "In" heads on 7 "have", which heads on 9 "changed": the climb ends at "changed".
		DTree t = trees.get(1);
		assertEquals("In all these long years people have often changed .", t.toString());
		// The rehung tokens 1 and 9 carry LDD, while token 7 keeps VC.
		assertArrayEquals(new int[] {0, 5, 5, 5, 1, 7, 9, 9, 1, 9}, t.heads());
		assertEquals("LDD", t.deprels()[0]);
		assertEquals("LDD", t.deprels()[8]);
		assertEquals("VC", t.deprels()[6]);
		// Arcs within the threshold stay.
		assertArrayEquals(new int[] {4, 4, 4, 0, 4, 7, 4, 4}, trees.get(0).heads());
	}

	@Test
	public void tagRelXFormRenames() throws Exception {
		List<XFormEngine.XForm> xf = new ArrayList<XFormEngine.XForm>();
		// Each rule gives a tag and its replacement, then a relation and its replacement; a null
		// tag makes the second rule rename SBJ to SUBJ whatever the tag is.
		xf.add(new TokenXForm.TagRelXForm("IN", "PREP", "AMOD", "AM"));
		xf.add(new TokenXForm.TagRelXForm(null, null, "SBJ", "SUBJ"));
		List<DTree> x = XFormEngine.xform(xf, new TreeReader(IN).readAll());
		DTree t = x.get(2);
		assertArrayEquals(new String[] {"PRP", "VBD", "PREP", "RB", "PREP", "PRP", "MD", "."}, t.tags());
		assertArrayEquals(new String[] {"SUBJ", "ROOT", "AM", "MNR", "AM", "SUBJ", "SUB", "P"}, t.deprels());
		// Heads are untouched by either rule.
		assertArrayEquals(new int[] {2, 0, 4, 2, 4, 7, 5, 2}, t.heads());
		// A matching tag with another relation has only its tag renamed.
		assertEquals("PREP", x.get(1).tags()[0]);
		assertEquals("TMP", x.get(1).deprels()[0]);
	}
}
