/*
 * Reads a hand-made CoNLL text with TreeReader and writes its first tree back with TreeWriter. It
 * checks which columns give the head and relation, how short and blank lines end trees, and how
 * the writer lays out the ten columns.
 */
package dependency;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;

public class TreeReaderWriterTest {
	@Test
	public void readerColumnsAndWriterBlanks() throws Exception {
		String txt = "1\ta\t_\tDT\t_\t_\t2\tNMOD\t3\tX\n"	// columns 8 and 9 win
				+ "2\tb\t_\tNN\t_\t_\t0\tROOT\t_\t_\n"	// then 6 and 7
				+ "3\tc\t_\tVB\t_\t_\t_\t_\t_\t_\n"	// neither: unset
				+ "too short\n4\td\t_\tNN\t_\t_\t1\tP\t_\t_\n\n\n5\te\t_\tNN\t_\t_\t0\tR\t_\t_\n";
		List<DTree> trees = new TreeReader(new Scanner(txt)).readAll();
		assertEquals(3, trees.size());	// a line not of ten fields ends a tree; the empty one is skipped
		DTree t = trees.get(0);
		assertEquals("a b c", t.toString());
		// Token 1 takes head 3 from column 9 over the 2 in column 7, and token 3, with "_" in both
		// places, gets -1.
		assertArrayEquals(new int[] {3, 0, -1}, t.heads());
		assertArrayEquals(new String[] {"X", "ROOT", null}, t.deprels());
		assertArrayEquals(new String[] {"DT", "NN", "VB"}, t.tags());
		assertEquals("d", trees.get(1).toString());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The writer puts the chosen head and relation in columns 7 and 8 and writes "_" in 9 and
		// 10; an unset head or relation is written as "_".
		new TreeWriter(out).writeAll(trees.subList(0, 1));
		// Removing "\r" makes the check independent of the platform line separator.
		assertEquals("1\ta\t_\tDT\t_\t_\t3\tX\t_\t_\n2\tb\t_\tNN\t_\t_\t0\tROOT\t_\t_\n"
				+ "3\tc\t_\tVB\t_\t_\t_\t_\t_\t_\n\n", out.toString().replace("\r", ""));
	}
}
