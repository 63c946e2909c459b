package dependency.statistics;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

import de.bwaldvogel.liblinear.Linear;
import de.bwaldvogel.liblinear.Model;
import de.bwaldvogel.liblinear.Parameter;
import de.bwaldvogel.liblinear.Problem;
import de.bwaldvogel.liblinear.SolverType;

import parser.ParserFeatures;

import galtedor.util.classify.Feature;

/**
 * <p>
 * Holds feature vectors of parsing actions together with the predicted and
 * the correct labels.
 * </p>
 * 
 * <p>
 * An ErrorCollector can be trained on the collected data and then asked to
 * predict whether actions are correct.
 * </p>
 * 
 * 
 */
public class ErrorCollector implements Serializable {
	/**
	 * A fixed id keeps saved .ec files readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = -1860714041233581408L;
	public ArrayList<Feature.FeatureNode<ParserFeatures.ParserFeature>[]> features;
	public ArrayList<Integer> predictedLabels;
	public ArrayList<Integer> correctLabels;
	private Model model; // The logistic regression model trained from given data

	public ErrorCollector() {
		features = new ArrayList<Feature.FeatureNode<ParserFeatures.ParserFeature>[]>();
		predictedLabels = new ArrayList<Integer>();
		correctLabels = new ArrayList<Integer>();
	}

	/**
	 * Reset the data and write this ErrorCollector to a file.
	 * 
	 * @param name
	 * @throws IOException if the file cannot be written; the data is cleared all the same.
	 */
	public void write(String name) throws IOException {
		// The collected data is cleared before serializing, so only the model is saved with empty
		// lists. This also discards the data held in memory.
		features.clear();
		predictedLabels.clear();
		correctLabels.clear();
		try (ObjectOutputStream oos = new ObjectOutputStream(
				new FileOutputStream(name + ".ec"))) {
			oos.writeObject(this);
		}
	}

	/**
	 * Read a serialized ErrorCollector from file.
	 * 
	 * @param name
	 * @return null if any exception occurs.
	 */
	public static ErrorCollector read(String name) {
		try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(
				name + ".ec"))) {
			return (ErrorCollector) ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure returns null, including a missing file or an incompatible class.
			return null;
		}
	}

	public void train() {
		// Get the patterns
		Problem p = new Problem();
		// A bias of 1 adds one extra feature column, which is why n is the largest index plus one.
		p.bias = 1;
		p.l = features.size();

		ArrayList<de.bwaldvogel.liblinear.FeatureNode[]> convertedFeatures = new ArrayList<de.bwaldvogel.liblinear.FeatureNode[]>();
		int featureLabelRange = 0;
		for (Feature.FeatureNode<ParserFeatures.ParserFeature>[] fv : features) {
			de.bwaldvogel.liblinear.FeatureNode[] fn = new de.bwaldvogel.liblinear.FeatureNode[fv.length];
			for (int i = 0; i < fv.length; i++) {
				fn[i] = new de.bwaldvogel.liblinear.FeatureNode(fv[i].feature, fv[i].value);
				// n must cover the largest feature index seen across all vectors.
				if (fn[i].index > featureLabelRange) {
					featureLabelRange = fn[i].index;
				}
			}
			convertedFeatures.add(fn);
		}
		p.n = featureLabelRange + (p.bias >= 0 ? 1 : 0);
		p.x = convertedFeatures.toArray(new de.bwaldvogel.liblinear.FeatureNode[][] {});

		p.y = new int[p.l];
		for (int i = 0; i < p.l; i++) {
			// Class 1 means the predicted label matched the correct one, and class 2 means it did
			// not. The label lists must be at least as long as features.
			p.y[i] = Objects.equals(predictedLabels.get(i), correctLabels.get(i)) ? 1 : 2;
		}

		// Parameters.
		Parameter paras = new Parameter(SolverType.L2R_LR, 1.0, 0.1);

		// isCorrect needs a model from this call, or from read of a trained collector.
		model = Linear.train(p, paras);
	}

	/**
	 * To ask whether the result is correct for a given feature vector and an
	 * action.
	 * 
	 * @param features
	 * @param actionIndex
	 * @return True if the result is predicted correct.
	 */
	public boolean isCorrect(Feature.FeatureNode<ParserFeatures.ParserFeature>[] features,
			int actionIndex) {
		de.bwaldvogel.liblinear.FeatureNode[] fn = new de.bwaldvogel.liblinear.FeatureNode[features.length];
		for (int i = 0; i < features.length; i++) {
			fn[i] = new de.bwaldvogel.liblinear.FeatureNode(features[i].feature,
					features[i].value);
		}
		// train labels a right action 1 and a wrong one 2, so class 1 means predicted correct.
		if (Linear.predict(model, fn) == 1) { // Predicted correct
			return true;
		} else {
			return false;
		}
	}

	/**
	 * To predict whether each action is correct or incorrect and print the
	 * statistics.
	 * 
	 * @param features
	 * @param predictedLabels
	 * @param correctLabels
	 */
	public void predictErrors(
			ArrayList<Feature.FeatureNode<ParserFeatures.ParserFeature>[]> features,
			ArrayList<Integer> predictedLabels, ArrayList<Integer> correctLabels) {
		// count is a double so that the ratios print as fractions. Empty input prints NaN ratios.
		double count = 0;
		int pCorrectCorrect = 0;
		int pIncorreCorrect = 0;
		int pCorrectIncorre = 0;
		int pInCorreIncorre = 0;
		for (int i = 0; i < features.size(); i++) {
			count++;
			boolean predictedcorrect = isCorrect(features.get(i),
					predictedLabels.get(i));
			boolean actuallycorrect = (predictedLabels.get(i).equals(correctLabels
					.get(i)));
			if (predictedcorrect) { // Predicted correct
				if (actuallycorrect) {
					pCorrectCorrect++;
				} else {
					pCorrectIncorre++;
				}
			} else { // Predicted incorrect
				if (actuallycorrect) {
					pIncorreCorrect++;
				} else {
					pInCorreIncorre++;
				}
			}
		}
		System.out
				.printf("ErrorCollector predicts \"correct\" on correct actions:%d(%f)%n",
						pCorrectCorrect, pCorrectCorrect / count);
		System.out
				.printf("ErrorCollector predicts \"incorrect\" on incorrect actions:%d(%f)%n",
						pInCorreIncorre, pInCorreIncorre / count);
		System.out
				.printf("ErrorCollector predicts \"correct\" on incorrect actions:%d(%f)%n",
						pCorrectIncorre, pCorrectIncorre / count);
		System.out
				.printf("ErrorCollector predicts \"incorrect\" on correct actions:%d(%f)%n",
						pIncorreCorrect, pIncorreCorrect / count);
	}
}
