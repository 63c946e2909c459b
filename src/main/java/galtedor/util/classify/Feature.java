/*
 * Defines features and two serializable forms of a feature's value. FeatureValue holds the feature
 * object and FeatureNode holds the feature's integer from an Index. A FeatureExtractor produces
 * FeatureValues from an input. Classifier converts them to FeatureNodes through its feature index
 * for storage and model input, and toFeatureValue maps them back through the same index.
 */
package galtedor.util.classify;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Set;

import galtedor.util.Index;

/**
 * Feature defines the name that each signature of a classified object is referred in the classification system
 */
public interface Feature extends Serializable {
	public static class FeatureValue<F extends Feature> implements Serializable {
		private static final long serialVersionUID = -8855950466101395070L;

		public final F feature;
		public final double value;
		
		public FeatureValue(F feature, double value) {
			this.feature = feature;
			this.value = value;
		}
		public FeatureNode<F> toFeatureNode(Index<F> findex) {
			return new FeatureNode<F>(findex.index(feature), value);
		}
		/**
		 * Equality and hash use only the feature and ignore the value, so an extractor's Set keeps
		 * at most one value per feature.
		 */
		@Override
		public boolean equals(Object o) {
			if(o instanceof FeatureValue) {
				return ((FeatureValue<?>)o).feature.equals(feature);
			} else {
				return false;
			}
		}
		@Override
		public int hashCode() {
			return feature.hashCode();
		}
		public String toString() {
			return feature.toString()+": "+value;
		}
	}
	
	public static class FeatureNode<F extends Feature> implements Serializable {
		private static final long serialVersionUID = 5760146405016018543L;

		public final int feature;
		public final double value;
		
		public FeatureNode(int feature, double value) {
			this.feature = feature;
			this.value = value;
		}
		public FeatureValue<F> toFeatureValue(Index<F> findex) {
			return new FeatureValue<F>(findex.lookup(feature), value);
		}
		/**
		 * Ascending by feature integer; LiblinearClassifier sorts training rows with it to present
		 * feature indices in increasing order.
		 */
		public static Comparator<FeatureNode<?>> comparator = new Comparator<FeatureNode<?>>() {
			@Override public int compare(FeatureNode<?> first, FeatureNode<?> second) {
				if (first.feature>second.feature) {
					return 1;
				} else if (first.feature<second.feature) {
					return -1;
				} else {
					return 0;
				}
			}
		};
	}
	
	/**
	 * Classifier iterates the result directly, so it must not be null; an empty set adds no
	 * features.
	 */
	public static interface FeatureExtractor<F extends Feature, S> extends Serializable {
		Set<FeatureValue<F>> extract(S instance);
	}
}
