/*
 * Trains LiblinearClassifier on short strings whose features are their words. It checks that the
 * trained category ranks first, that the category check filters what predict and predictions
 * return, and that training maps the model's labels back to categories when instances arrive in
 * another order. W compares and hashes by its word, and classifier sets up the extractor that both
 * tests share.
 */
package galtedor.util.classify.classifiers;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import galtedor.util.classify.Category;
import galtedor.util.classify.Category.Classification;
import galtedor.util.classify.Feature;

public class LiblinearClassifierTest {
	enum C implements Category { A, B, D }

	static class W implements Feature {
		final String w;
		W(String w) { this.w = w; }
		@Override public boolean equals(Object o) { return o instanceof W && ((W) o).w.equals(w); }
		@Override public int hashCode() { return w.hashCode(); }
	}

	static LiblinearClassifier<String, W, C> classifier() {
		LiblinearClassifier<String, W, C> lc = new LiblinearClassifier<String, W, C>();
		// Each word becomes a W of value 1.0; since W equals by word, a repeated word yields one
		// feature.
		lc.addExtractor(s -> {
			Set<Feature.FeatureValue<W>> r = new HashSet<Feature.FeatureValue<W>>();
			for (String w : s.split(" "))
				r.add(new Feature.FeatureValue<W>(new W(w), 1.0));
			return r;
		});
		return lc;
	}

	@Test
	public void ranksTheRightCategoryFirstAndHonoursTheCheck() {
		LiblinearClassifier<String, W, C> lc = classifier();
		for (int i = 0; i < 5; i++) {
			lc.addInstance("x y", C.B);
			lc.addInstance("z y", C.A);
			lc.addInstance("w", C.D);
		}
		lc.train();
		assertEquals(C.B, lc.predict("x y").category);
		assertEquals(C.A, lc.predict("z").category);
		// All three categories come back ranked, D first with the highest confidence, even with
		// the unseen word q in the input.
		List<Classification<C>> all = lc.predictions("w q");	// q was never seen
		assertEquals(3, all.size());
		assertEquals(C.D, all.get(0).category);
		assertTrue(all.get(0).confidence > all.get(1).confidence);
		// The second argument caps the list at two.
		assertEquals(2, lc.predictions("w", 2).size());
		// With D rejected by the check, predict picks another category and predictions drops D,
		// leaving two.
		lc.setCategoryCheck((s, c) -> c != C.D);
		assertNotEquals(C.D, lc.predict("w").category);
		assertEquals(2, lc.predictions("w").size());
		lc.setCategoryCheck((s, c) -> false);
		// When the check rejects every category, predict returns null.
		assertNull(lc.predict("w"));
	}

	@Test
	public void ranksByTheModelsLabelsWhenTheyComeInAnotherOrder() {
		LiblinearClassifier<String, W, C> lc = classifier();
		lc.addInstance("a", C.A);
		lc.addInstance("b", C.B);
		// The indexes keep A as 1 and B as 2, but the model now meets B first.
		lc.clearStoredInstances();
		for (int i = 0; i < 5; i++) {
			lc.addInstance("b", C.B);
			lc.addInstance("a", C.A);
		}
		lc.train();
		assertEquals(C.A, lc.predict("a").category);
		assertEquals(C.B, lc.predict("b").category);
	}
}
