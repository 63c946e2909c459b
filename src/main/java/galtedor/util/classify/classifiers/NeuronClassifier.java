/*
 * Trains a layered machine from the neuron package on joint vectors that join features and a
 * one-hot category, and classifies an input by reconstructing the category part. Each vector has
 * findex.size() feature slots followed by cindex.size() category slots. Integers from the indexes
 * are shifted down by one to give slots. setLayers must configure the machine before train, and
 * predictionNodes needs train to have run first.
 */
package galtedor.util.classify.classifiers;

import java.util.Arrays;

import galtedor.util.classify.Category;
import galtedor.util.classify.Classifier;
import galtedor.util.classify.Feature;
import galtedor.util.lalgebra.CudaMatrix;
import galtedor.util.neuron.RBLMachine;

public class NeuronClassifier<S, F extends Feature, C extends Category> extends Classifier<S, F, C> {
	private static final long serialVersionUID = -7441996064614732083L;

	RBLMachine rbm = new RBLMachine();
	int epochs = 10;
	int batchsize = 100;
	boolean verbose = true;
	
	public void setLayers(int[][][] connections) {
		rbm.setLayers(connections);
	}
	public void setTrainingParameters(int epochs, int batchsize, boolean verbose) {
		this.epochs = epochs;
		this.batchsize = batchsize;
		this.verbose = verbose;
	}
	@Override
	public Category.ClassificationNode<C>[] predictionNodes(Feature.FeatureNode<F>[] instance) {
		// Category slots stay zero here, so the machine must fill them in. With 3 features and 2
		// categories, the vector has 5 slots and feature 2 goes to slot 1.
		double[] vin = new double[cindex.size()+findex.size()];
		for (int i=0;i<instance.length;++i) {
			vin[instance[i].feature-1] = instance[i].value;
		}
		// Infers up to the top layer (inclusive bound getDepth() - 1), then generates back down
		// through every layer to the visible layer. The reconstructed category slots serve as
		// confidences.
		double[] vou = rbm.generateBackward(rbm.getDepth(), 0, rbm.inferForward(0, rbm.getDepth() - 1, new CudaMatrix(new double[][]{vin}))).getArray()[0];
		Category.ClassificationNode<C>[] ps = new Category.ClassificationNode[cindex.size()];
		// Slot i holds category i-findex.size()+1; with 3 features, slot 4 maps back to category
		// 2.
		for (int i=findex.size();i<vou.length;++i) {
			ps[i-findex.size()] = new Category.ClassificationNode<C>(i-findex.size()+1, vou[i]);
		}
		Arrays.sort(ps, Category.ClassificationNode.comparator);
		return ps;
	}
	@Override
	public void train() {
		double[][] trainingV = new double[categories.size()][];
		for (int i=0;i<trainingV.length;++i) {
			trainingV[i] = new double[findex.size()+cindex.size()];
			for (Feature.FeatureNode<F> f:instances.get(i)) {
				trainingV[i][f.feature-1] = f.value;
			}
			// Sets the one-hot label: category 2 with 3 features sets slot 4 to 1.
			trainingV[i][findex.size()+categories.get(i)-1] = 1;
		}
		rbm.train(new CudaMatrix(trainingV), epochs, batchsize, verbose);
	}
}
