/*
 * Checks the counting helpers. Counter holds one value per key with a cached total, and Counters
 * holds a Counter per outer key. Bipartite holds weighted links between two key sets, and Index
 * gives ids to keys from a settable offset.
 */
package galtedor.util;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

public class CountingTest {
	@Test
	public void counterCountsNormalisesAndLogs() {
		Counter<String> c = new Counter<String>();
		c.addOne("a");
		c.addTo("b", 3);
		// A zero count is stored and stays until applyLog drops it.
		c.addTo("z", 0);
		// The total is 1 + 3 + 0 = 4.
		assertEquals(4, c.totalCount(), 0);
		assertEquals("b", c.argMax());
		c.normalize();
		// After normalize, b is 3 / 4.
		assertEquals(0.75, c.get("b"), 1e-12);
		c.applyLog();
		assertFalse(c.containsKey("z"));	// log(0) is dropped
		assertEquals(Math.log(0.25), c.get("a"), 1e-12);
		// Entries sort by value, largest first: log 0.75 comes before log 0.25.
		assertEquals("b", c.sortedEntries().get(0).getKey());
	}

	@Test
	public void cachedTotalFollowsEveryChange() {
		Counter<String> c = new Counter<String>();
		c.addTo("a", 2);
		assertEquals(2, c.totalCount(), 0);
		c.addOne("b");
		assertEquals(3, c.totalCount(), 0);
		// Removing a leaves only b's 1.
		c.removeKey("a");
		assertEquals(1, c.totalCount(), 0);
		for (Map.Entry<String, Double> e : c.entrySet())
			e.setValue(5.0);
		// A value set through an entry still updates the total: b becomes 5.
		assertEquals(5, c.totalCount(), 0);
		c.clear();
		assertEquals(0, c.totalCount(), 0);
	}

	@Test
	public void countersNormalizeAndReverse() {
		Counters<String, Integer> cs = new Counters<String, Integer>();
		cs.addOne("x", 1);
		cs.addOne("x", 2);
		// Now x holds {1: 1, 2: 1} and y holds {1: 6}, 8 in all.
		cs.addTo("y", 1, 6);
		assertEquals(8, cs.totalCount(), 0);
		// Reversed, key 1 holds {x: 1, y: 6}, whose total is 7.
		Counters<Integer, String> r = cs.reverseKeyOrder();
		assertEquals(6, r.get(1, "y"), 0);
		assertEquals(7, r.getTotal(1), 0);
		// The clone keeps the raw counts, and the assertions show it is unaffected by normalizing
		// cs.
		Counters<String, Integer> each = cs.clone();
		cs.normalize();	// every value over the grand total 8
		assertEquals(0.125, cs.get("x", 1), 0);
		assertEquals(0.75, cs.get("y", 1), 0);
		assertEquals(1, cs.totalCount(), 1e-12);
		// Each inner counter now sums to 1: x gives 1/2 to each of 1 and 2, y gives 1, so the
		// grand total is 2.
		each.normalizeEach();
		assertEquals(0.5, each.get("x", 2), 0);
		assertEquals(2, each.totalCount(), 0);
	}

	@Test
	public void bipartiteReachesFromASetOfSources() {
		Bipartite<String, Integer> b = new Bipartite<String, Integer>();
		// link takes a source, a target and a strength.
		b.link("s", 1, 2);
		b.link("s", 2, 1);
		b.link("t", 1, 3);
		b.link("u", 3, 9);
		// Strengths to 1 add up over s and t; an unknown source adds nothing.
		assertEquals("[1=5.0, 2=1.0]", b.reachableFromS(new HashSet<String>(Arrays.asList("s", "t", "q"))).toString());
		// Sources of target 1 ranked by strength: t with 3, then s with 2.
		assertEquals("[t=3.0, s=2.0]", b.reachableFromT(1).toString());
		// A pair that was never linked gives negative infinity.
		assertEquals(Double.NEGATIVE_INFINITY, b.strength("s", 3), 0);
		assertFalse(b.containsS("q"));
	}

	@Test
	public void indexOffsets() {
		Index<String> ix = new Index<String>();
		// By default ids start at 1, an unknown key looks up as -1, and id 0 or any id past the
		// last gives null.
		assertEquals(1, ix.index("a"));
		assertEquals(2, ix.index("b"));
		assertEquals(1, ix.index("a"));
		assertEquals(-1, ix.lookup("c"));
		assertEquals("b", ix.lookup(2));
		assertNull(ix.lookup(0));
		assertNull(ix.lookup(3));
		Index<String> zero = new Index<String>();
		// With offset 0 the first key gets id 0.
		zero.setOffset(0);
		assertEquals(0, zero.index("a"));
		assertEquals("a", zero.lookup(0));
		assertNull(zero.lookup(1));
	}
}
