package dependency;

import static org.junit.Assert.*;


import org.junit.Test;

import galtedor.util.Stdout;

public class PhraseTest {

	@Test
	public void roundTripKeepsOrderAndHeads() throws Exception {
		assertEquals("No , it was n't Black Monday .", Stdout.of(() -> Phrase.main(new String[0])).trim());

		for (DTree t : new TreeReader("data/sample.conll").readAll()) {
			DTree back = Phrase.convert(Phrase.convert(t)[0]);
			assertArrayEquals(t.forms(), back.forms());
			assertArrayEquals(t.heads(), back.heads());
			assertArrayEquals(t.deprels(), back.deprels());
		}
	}

	// 1 No <-4, 2 , <-4, 3 it <-4, 4 was <-0, 5 n't <-4, 6 Black <-7, 7 Monday <-4, 8 . <-4
	static Phrase[] sample() {
		return Phrase.convert(TreeReader.readTree("1 No _ RB _ _ 4 ADV _ _\n2 , _ , _ _ 4 P _ _\n"
				+ "3 it _ PRP _ _ 4 SBJ _ _\n4 was _ VBD _ _ 0 ROOT _ _\n5 n't _ RB _ _ 4 ADV _ _\n"
				+ "6 Black _ NNP _ _ 7 NAME _ _\n7 Monday _ NNP _ _ 4 PRD _ _\n8 . _ . _ _ 4 P _ _\n"));
	}

	@Test
	public void destroy() {
		Phrase[] p = sample();
		Phrase[] parts = p[7].destroy();
		// Black, then Monday's anchor as a fresh phrase; both headless
		assertEquals(2, parts.length);
		assertSame(p[6], parts[0]);
		assertEquals("Monday", parts[1].getAnchor().getForm());
		assertNull(parts[0].getHead());
		assertNull(parts[1].getHead());
		assertEquals(6, parts[0].getStart());
		assertEquals(7, parts[1].getStart());
		assertFalse(p[4].getRchildren().contains(p[7]));

		parts = p[4].destroy();
		// left children, anchor, right children, in sentence order
		assertEquals(6, parts.length);
		String seen = "";
		for (Phrase q : parts)
			seen += q.getAnchor().getForm() + " ";
		assertEquals("No , it was n't . ", seen);
		assertTrue(p[0].getRchildren().isEmpty());
		// the root kept its start and was trimmed to end where "was" began
		assertEquals(0, p[0].getStart());
		assertEquals(1, p[0].getEnd());
	}

	@Test
	public void anchorWidensPhraseAndItsHeads() {
		Phrase[] p = sample();
		Phrase np = new Phrase("NP", 5, p[6], "NMOD");
		np.anchor(p[8]);
		assertSame(p[8].getAnchor(), np.getAnchor());
		// np, Black and Monday widen to take in "." at [8, 9); was already did
		assertEquals(5, np.getStart());
		for (Phrase q : new Phrase[] { np, p[6], p[7] })
			assertEquals(9, q.getEnd());
		assertEquals(6, p[6].getStart());
		assertEquals(1, p[4].getStart());
	}
}
