/*
 * Trains and applies a liblinear L2-regularized logistic regression model on the stored examples.
 * train copies each stored feature array into liblinear nodes sorted by feature integer, uses the
 * category integers as labels, and keeps the resulting Model, so predictionNodes needs train to
 * have run first. Prediction asks the model for per-label probabilities and returns them as nodes
 * sorted by descending probability.
 */
package galtedor.util.classify.classifiers;

import java.util.Arrays;

import de.bwaldvogel.liblinear.FeatureNode;
import de.bwaldvogel.liblinear.Linear;
import de.bwaldvogel.liblinear.Model;
import de.bwaldvogel.liblinear.Parameter;
import de.bwaldvogel.liblinear.Problem;
import de.bwaldvogel.liblinear.SolverType;

import galtedor.util.classify.Category;
import galtedor.util.classify.Classifier;
import galtedor.util.classify.Feature;

public class LiblinearClassifier<S, F extends Feature, C extends Category> extends Classifier<S, F, C> {
	private static final long serialVersionUID = 6482021251052982772L;

	Model m;
	@Override
	public void train() {
		Problem p = new Problem();
		// A non-negative bias adds one constant column, so with 50 indexed features n is 51.
		p.bias = 1;
		p.l = categories.size();
		p.n = findex.size()+(p.bias>=0?1:0);
		p.x = new FeatureNode[instances.size()][];
		for (int i=0;i<p.x.length;++i) {
			Feature.FeatureNode<F>[] fv = instances.get(i);
			// Sorts the stored array in place, which also reorders the array kept in instances.
			Arrays.sort(fv, Feature.FeatureNode.comparator);
			FeatureNode[] fn = new FeatureNode[fv.length];
			for (int j=0;j<fv.length;++j) {
				fn[j] = new FeatureNode(fv[j].feature, fv[j].value);
			}
			p.x[i] = fn;
		}
		p.y = new int[p.l];
		for (int i=0;i<p.l;++i) {
			p.y[i] = categories.get(i);
		}
		// Cost 1.0 and stopping tolerance 0.1; logistic regression lets predictProbability produce
		// probabilities.
		m = Linear.train(p, new Parameter(SolverType.L2R_LR, 1.0, 0.1));
	}
	@Override
	protected Category.ClassificationNode<C>[] predictionNodes(Feature.FeatureNode<F>[] instance) {
		FeatureNode[] fn = new FeatureNode[instance.length];
		for (int i=0;i<instance.length;++i) {
			fn[i] = new FeatureNode(instance[i].feature, instance[i].value);
		}
		// One slot per indexed category, while predictProbability fills only one slot per model
		// label.
		double[] probabilities = new double[cindex.size()];
		Linear.predictProbability(m, fn, probabilities);
		// Probability slot i belongs to the model's label i: the category index of the i-th
		// category met in training, which need not be i+1.
		int[] labels = m.getLabels();
		Category.ClassificationNode<C>[] predictions = new Category.ClassificationNode[labels.length];
		for (int i=0;i<predictions.length;++i) {
			predictions[i] = new Category.ClassificationNode(labels[i], probabilities[i]);
		}
		Arrays.sort(predictions, Category.ClassificationNode.comparator);
		return predictions;
	}

}
