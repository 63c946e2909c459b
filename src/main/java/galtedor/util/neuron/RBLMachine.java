/*
 * Builds a stack of restricted Boltzmann layers, each split into side-by-side sections held by
 * RBLTrainer instances, trains it greedily and maps data up and down the stack. setLayers fills
 * the shared layers list from size pairs; train then trains one layer at a time, first pushing
 * shuffled data through the layers below with inferForward. Within a layer, sections take
 * consecutive column ranges of the input and their outputs are concatenated in the same order,
 * both going up and coming down.
 */
package galtedor.util.neuron;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import galtedor.util.lalgebra.Matrix;

public class RBLMachine implements Serializable {

	private static final long serialVersionUID = -3552018772295315541L;
	
	List<List<RBLTrainer>> layers = new ArrayList<List<RBLTrainer>>();
	/**
	 * One parameter object shared by every trainer; nparticles and sparsityTarget are read when a
	 * trainer is built, so set them before setLayers.
	 */
	NeuronParameters rblp = new NeuronParameters();
	
	public void setLayers(int[][][] connections) {
		// each connection is {visible size, hidden size}; the visible sizes of a layer
		// must add up to the hidden sizes of the layer before it
		int expected = 0;
		for(int[][] layer : connections) {
			int prev = expected;
			// The first layer has nothing below it, so its sizes go unchecked; e.g. after
			// {784,500}, a layer {300,100},{200,50} leaves prev = 500-300-200 = 0 and passes.
			boolean bounded = expected > 0;
			expected = 0;
			List<RBLTrainer> l = new ArrayList<RBLTrainer>();
			for(int[] conn : layer) {
				expected += conn[1];
				prev -= conn[0];
				l.add(new RBLTrainer(conn[0], conn[1], rblp));
			}
			if(bounded && prev != 0) {
				throw new RuntimeException("RBL layer size mismatch.");
			}
			layers.add(l);
		}
	}
	
	public int getDepth() {
		return layers.size();
	}
	
	public void train(Matrix training, int epochs, int batchsize, boolean verbose) {
		
		for(int i = 0; i < layers.size(); i++) {
			for(int j = 0; j < epochs; j++) {
				
				ArrayList<Integer> seq = new ArrayList<Integer>();
				for(int c = 0; c < training.getRowDimension(); c++) {
					seq.add(c);
				}
				// The shuffled copy replaces training, so each epoch reshuffles the previous
				// epoch's order.
				Collections.shuffle(seq);
				double[][] a = new double[seq.size()][training.getColDimension()];
				for(int c = 0; c < training.getRowDimension(); c++) {
					a[c] = training.getArray()[seq.get(c)];
				}
				training = Matrix.newMatrix(a);
				
				// For i = 0 the loop in inferForward does not run and the shuffled rows are used
				// as they are.
				Matrix data = inferForward(0, i-1, training);
				
				int submatrix = 0;
				for(int k = 0; k < layers.get(i).size(); k++) {
					if(verbose) {
						System.out.printf("Epoch: %d, Layer: %d, Section: %d", j, i, k);
					}
					RBLTrainer rt = layers.get(i).get(k);
					// Section k trains on the next run of columns, as wide as its visible size.
					Matrix m = data.getMatrix(0, data.getRowDimension() - 1, submatrix,
							submatrix + rt.getTrainedLayer().getVisibleSize() - 1);
					rt.makeBatchesAndTrain(m, batchsize, verbose);
					submatrix += m.getColDimension();
				}
				
			}
		}
		
	}
		
	public int getInputSizeAt(int layer) {
		int size = 0;
		for(RBLTrainer rbl : layers.get(layer)) {
			size += rbl.getTrainedLayer().getVisibleSize();
		}
		return size;
	}
	
	public int getOutputSizeAt(int layer) {
		int size = 0;
		for(RBLTrainer rbl : layers.get(layer)) {
			size += rbl.getTrainedLayer().getHiddenSize();
		}
		return size;
	}
	
	public Matrix inferForward(int inputLayer, int outputLayer, Matrix visible) {
		for(int i = inputLayer; i <= outputLayer; i++) {
			double[][] array = new double[visible.getRowDimension()][getOutputSizeAt(i)];
			// Sections read from submatrix and write from output, which differ once a
			// section's sizes do.
			int submatrix = 0, output = 0;
			for(RBLTrainer rbl : layers.get(i)) {
				Matrix m = visible.getMatrix(0, array.length - 1, submatrix, 
						submatrix + rbl.getTrainedLayer().getVisibleSize() - 1);
				m = rbl.getTrainedLayer().inferFromVisibles(m);
				for(int r = 0; r < array.length; r++ ) {
					for(int c = 0; c < m.getColDimension(); c++) {
						array[r][output + c] = m.get(r, c);
					}
				}
				submatrix += rbl.getTrainedLayer().getVisibleSize();
				output += m.getColDimension();
			}
			visible = Matrix.newMatrix(array);
		}
		return visible;
	}
	
	public Matrix generateBackward(int outputLayer, int inputLayer, Matrix hidden) {
		// outputLayer itself is not run: hidden must have the width getOutputSizeAt(outputLayer -
		// 1).
		for(int i = outputLayer - 1; i >= inputLayer; i--) {
			double[][] array = new double[hidden.getRowDimension()][getInputSizeAt(i)];
			int submatrix = 0, output = 0;
			for(RBLTrainer rbl : layers.get(i)) {
				Matrix m = hidden.getMatrix(0, array.length - 1, submatrix, 
						submatrix + rbl.getTrainedLayer().getHiddenSize() - 1);
				m = rbl.getTrainedLayer().generateFromHidden(m);
				for(int r = 0; r < array.length; r++ ) {
					for(int c = 0; c < m.getColDimension(); c++) {
						array[r][output + c] = m.get(r, c);
					}
				}
				submatrix += rbl.getTrainedLayer().getHiddenSize();
				output += m.getColDimension();
			}
			hidden = Matrix.newMatrix(array);
		}
		return hidden;
	}
	
	/* ************* Testing Stuff ************* */
	public static void main(String[] args)
	{
		Matrix a = Matrix.newMatrix(new double[][]{{0, 1}, {2, 3}});
		// End indices are inclusive, as in the other getMatrix calls here, so this keeps the
		// single top-left entry.
		a = a.getMatrix(0, 0, 0, 0);
		System.out.println(a.get(0, 0));
	}
}
