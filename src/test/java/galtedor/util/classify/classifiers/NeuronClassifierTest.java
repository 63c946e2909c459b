/*
 * Trains NeuronClassifier on two categories that are their own instances, each with two features
 * of its own. It checks that each category predicts itself and ranks first, that predictions can
 * be capped, and that the category check removes a rejected category. CudaMatrix.prepare runs
 * before the classifier is built.
 */
package galtedor.util.classify.classifiers;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import galtedor.util.classify.Category;
import galtedor.util.classify.Feature;
import galtedor.util.lalgebra.CudaMatrix;

public class NeuronClassifierTest {
	enum F implements Feature { A, B, C, D }
	enum C implements Category { X, Y }

	@Test
	public void learnsSeparableCategoriesAndHonoursCheck() {
		CudaMatrix.prepare();
		NeuronClassifier<C, F, C> nc = new NeuronClassifier<>();
		// category X shows features A and B, Y shows C and D: four feature and two category slots
		nc.addExtractor(c -> {
			Set<Feature.FeatureValue<F>> s = new HashSet<>();
			s.add(new Feature.FeatureValue<>(c == C.X ? F.A : F.C, 1));
			s.add(new Feature.FeatureValue<>(c == C.X ? F.B : F.D, 1));
			return s;
		});
		for (int i = 0; i < 30; i++) {
			nc.addInstance(C.X, C.X);
			nc.addInstance(C.Y, C.Y);
		}
		// The 6 matches the four feature and two category slots.
		nc.setLayers(new int[][][] { { { 6, 8 } } });
		nc.setTrainingParameters(100, 10, false);
		nc.train();
		for (C c : C.values()) {
			assertEquals(c, nc.predict(c).category);
			List<Category.Classification<C>> p = nc.predictions(c);
			assertEquals(2, p.size());
			assertEquals(c, p.get(0).category);
			assertEquals(1, nc.predictions(c, 1).size());
		}
		nc.setCategoryCheck((s, c) -> c != C.Y);
		// With Y rejected, Y's own instance predicts X, and only X is left in its predictions.
		assertEquals(C.X, nc.predict(C.Y).category);
		assertEquals(1, nc.predictions(C.Y).size());
	}
}
