/*
 * Defines the category type and two serializable forms of a prediction result. Classification
 * holds the category object and ClassificationNode holds the category's integer from an Index,
 * each with a confidence. The two convert into each other through that Index, so both conversions
 * must use the same Index instance. CategoryCheck lets a caller reject a category for a given
 * input.
 */
package galtedor.util.classify;

import java.io.Serializable;
import java.util.Comparator;

import galtedor.util.Index;

/**
 * Category define how each classified object finally get referred.
 */
public interface Category extends Serializable {
	/**
	 * Classifier asks this for each ranked candidate; returning false drops that category for that
	 * input only.
	 */
	public static interface CategoryCheck<C extends Category, S> extends Serializable {
		boolean isAllowedCategory(S instance, C category);
	}
	public static class Classification<C extends Category> implements Serializable {
		private static final long serialVersionUID = 3731464468863591667L;
		
		public final C category;
		public final double confidence;
		public Classification(C category, double confidence) {
			this.category = category;
			this.confidence = confidence;
		}
		/**
		 * The integer comes from cindex.index, so the node can only be read back through the same
		 * index.
		 */
		public ClassificationNode<C> toClassificationNode(Index<C> cindex) {
			return new ClassificationNode<C>(cindex.index(category), confidence);
		}
		/**
		 * Orders by descending confidence: confidences 0.2 and 0.7 sort as 0.7 first. Equal
		 * confidences compare as 0, so a stable sort keeps their input order.
		 */
		public static Comparator<Classification<?>> comparator = new Comparator<Classification<?>>() {
			@Override public int compare(Classification<?> first, Classification<?> second) {
				if (first.confidence>second.confidence) {
					return -1;
				} else if (first.confidence<second.confidence) {
					return 1;
				} else {
					return 0;
				}
			}
		};
		public String toString() {
			return category+"("+confidence+")";
		}
	}
	public static class ClassificationNode<C extends Category> implements Serializable {
		private static final long serialVersionUID = -3207859824964601674L;
		
		public final int category;
		public final double confidence;
		public ClassificationNode(int category, double confidence) {
			this.category = category;
			this.confidence = confidence;
		}
		public Classification<C> toClassification(Index<C> cindex) {
			return new Classification<C>(cindex.lookup(category), confidence);
		}
		/**
		 * Same descending order as Classification.comparator; both classifiers rank their nodes
		 * with it before Classifier maps them to categories.
		 */
		public static Comparator<ClassificationNode<?>> comparator = new Comparator<ClassificationNode<?>>() {
			@Override public int compare(ClassificationNode<?> first, ClassificationNode<?> second) {
				if (first.confidence>second.confidence) {
					return -1;
				} else if (first.confidence<second.confidence) {
					return 1;
				} else {
					return 0;
				}
			}
		};
		public String toString() {
			return "category "+category+"("+confidence+")";
		}
	}
}
