/*
 * Collects labelled training examples as integer-keyed feature arrays and leaves training and
 * scoring to subclasses. addInstance runs every registered extractor on the input, mapping
 * features through findex and the category through cindex. train then reads the instances and
 * categories lists. The prediction methods run the same extraction, get ranked nodes from
 * predictionNodes, map them back to categories and drop any that the optional CategoryCheck
 * rejects. Extractors should be added before instances, because each extraction uses only the
 * extractors registered at that moment.
 */
package galtedor.util.classify;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import galtedor.util.Index;
import galtedor.util.classify.Category.CategoryCheck;
import galtedor.util.classify.Category.Classification;
import galtedor.util.classify.Category.ClassificationNode;
import galtedor.util.classify.Feature.FeatureExtractor;
import galtedor.util.classify.Feature.FeatureNode;
import galtedor.util.classify.Feature.FeatureValue;

public abstract class Classifier<S, F extends Feature, C extends Category> implements Serializable {
	private static final long serialVersionUID = 217788483572991359L;

	/**
	 * Shared with subclasses, which size their model inputs and outputs from these two indexes.
	 */
	protected Index<F> findex = new Index<>();
	protected Index<C> cindex = new Index<>();
	protected List<FeatureExtractor<F,S>> extractors = new ArrayList<>();
	/**
	 * instances.get(i) and categories.get(i) describe the same example; addInstance appends to
	 * both so that their positions stay aligned.
	 */
	protected List<FeatureNode<F>[]> instances = new ArrayList<>();
	protected List<Integer> categories = new ArrayList<>();
	protected CategoryCheck<C,S> check;
	
	public void addExtractor(FeatureExtractor<F,S> e) {
		extractors.add(e);
	}
	public void setCategoryCheck(CategoryCheck<C,S> c) {
		check = c;
	}
	public Index<F> getFeatureIndex() {
		return findex;
	}
	public Index<C> getCategoryIndex() {
		return cindex;
	}
	public void addInstance(S instance, C category) {
		instances.add(extract(instance));
		categories.add(cindex.index(category));
	}
	@SuppressWarnings("unchecked")
	private FeatureNode<F>[] extract(S instance) {
		ArrayList<FeatureNode<F>> instanceFeatures = new ArrayList<>();
		for (FeatureExtractor<F,S> e:extractors) {
			for(FeatureValue<F> fv:e.extract(instance)) {
				instanceFeatures.add(fv.toFeatureNode(findex));
			}
		}
		return instanceFeatures.toArray(new FeatureNode[0]);
	}
	/**
	 * Drops only the stored examples; a model already built by train stays in the subclass.
	 */
	public void clearStoredInstances() {
		instances = new ArrayList<>();
		categories = new ArrayList<>();
	}
	public abstract void train();
	/**
	 * Must return nodes sorted best first, because predict returns the first allowed node.
	 */
	protected abstract ClassificationNode<C>[] predictionNodes(FeatureNode<F>[] instance);
	/**
	 * Returns the highest-ranked allowed classification, or null when no node passes the check.
	 */
	public Classification<C> predict(S instance) {
		for (ClassificationNode<C> n:predictionNodes(extract(instance))) {
			Classification<C> c = n.toClassification(cindex);
			if (check == null || check.isAllowedCategory(instance, c.category)) {
				return c;
			}
		}
		return null;
	}
	public List<Classification<C>> predictions(S instance) {
		ArrayList<Classification<C>> results = new ArrayList<>();
		for (ClassificationNode<C> n:predictionNodes(extract(instance))) {
			Classification<C> c = n.toClassification(cindex);
			if (check == null || check.isAllowedCategory(instance, c.category)) {
				results.add(c);
			}
		}
		return results;
	}
	/**
	 * The size test runs only after an add, so a k of 0 or less still returns one result when any
	 * category is allowed.
	 */
	public List<Classification<C>> predictions(S instance, int k) {
		ArrayList<Classification<C>> results = new ArrayList<>();
		for (ClassificationNode<C> n:predictionNodes(extract(instance))) {
			Classification<C> c = n.toClassification(cindex);
			if (check == null || check.isAllowedCategory(instance, c.category)) {
				results.add(c);
				if (results.size()>=k) {
					break;
				}
			}
		}
		return results;
	}
}
