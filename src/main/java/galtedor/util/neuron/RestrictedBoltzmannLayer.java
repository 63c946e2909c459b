/*
 * Holds a weight matrix and visible and hidden bias rows, and maps a batch of rows either way by
 * multiplying with the weights or their transpose, adding a bias matrix sized to the batch, and
 * applying logisticEquals. The bias setters drop the batch caches and setWeights refreshes the
 * transpose, so both passes use the latest parameters.
 */
package galtedor.util.neuron;

import java.io.Serializable;

import galtedor.util.lalgebra.Matrix;

public class RestrictedBoltzmannLayer implements Serializable {
	private static final long serialVersionUID = 8600271021019069708L;
	private Matrix hidBias;
	/**
	 * Bias rows repeated for a batch, cached by batch size; null until first requested or after
	 * setHidBias.
	 */
	private Matrix hidBiasBatch;
	private Matrix visBias;
	private Matrix visBiasBatch;
	private Matrix weights;
	private Matrix weightsTranspose;

	public Matrix getHidBias() {
		return hidBias;
	}

	public void setHidBias(Matrix hidBias) {
		this.hidBias.setTo(hidBias);
		if (hidBiasBatch != null) {
			hidBiasBatch.destroy();
		}
		hidBiasBatch = null;
	}

	public Matrix getHidBiasBatch(int batchsize) {
		// Rebuilt only when the batch size differs from the cached row count, so batches of equal
		// size reuse one matrix.
		if (hidBiasBatch == null || hidBiasBatch.getRowDimension() != batchsize) {
			if (hidBiasBatch != null) {
				hidBiasBatch.destroy();
			}
			hidBiasBatch = hidBias.replicateRows(batchsize);
		}
		return hidBiasBatch;
	}

	public Matrix getVisBias() {
		return visBias;
	}

	public void setVisBias(Matrix visBias) {
		this.visBias.setTo(visBias);
		if (visBiasBatch != null) {
			visBiasBatch.destroy();
		}
		visBiasBatch = null;
	}

	public Matrix getVisBiasBatch(int batchsize) {
		if (visBiasBatch == null || visBiasBatch.getRowDimension() != batchsize) {
			if (visBiasBatch != null) {
				visBiasBatch.destroy();
			}
			visBiasBatch = visBias.replicateRows(batchsize);
		}
		return visBiasBatch;
	}

	public Matrix getWeights() {
		return weights;
	}

	public Matrix getWeightsTranspose() {
		return this.weightsTranspose.copy();
	}

	public void setWeights(Matrix weights) {
		this.weights.setTo(weights);
		// generateFromHidden multiplies by weightsTranspose, so it must change whenever the
		// weights do.
		this.weightsTranspose.setTo(this.weights.transpose());
	}

	public void setRandomWeights() {
		double init[][] = new double[this.getVisibleSize()][this.getHiddenSize()];
		for (int i = 0; i < init.length; i++) {
			for (int j = 0; j < init[i].length; j++) {
				// Each factor lies in [-0.5, 0.5), so entries stay within 0.0025 in magnitude; for
				// example, 0.3 and -0.2 give -0.0006.
				init[i][j] = 0.01 * (Math.random() - 0.5) * (Math.random() - 0.5);
			}
		}
		this.setWeights(Matrix.newMatrix(init));
	}

	/**
	 * Create new RBL with the specified number of visible and hidden units.
	 *
	 * @param visSize
	 *            Number of visible units
	 * @param hidSize
	 *            Number of hidden units
	 */
	public RestrictedBoltzmannLayer(int visSize, int hidSize) {
		// A zero for either size makes the product 0 and throws.
		if (visSize * hidSize <= 0) {
			throw new RuntimeException("Cannot specify less than one RBL visible or hidden units.");
		}

		this.weights = Matrix.newMatrix(visSize, hidSize);
		this.visBias = Matrix.newMatrix(1, visSize);
		this.hidBias = Matrix.newMatrix(1, hidSize);
		this.weightsTranspose = this.weights.transpose();
	}

	/**
	 * Generate visible values from a hidden layer input.
	 *
	 * @param batch
	 *            Input to hidden layer
	 * @return Visible layer values
	 */
	public Matrix generateFromHidden(Matrix batch) {
		return batch.times(this.weightsTranspose).plusEquals(this.getVisBiasBatch(batch.getRowDimension())).logisticEquals();
	}

	public int getHiddenSize() {
		return this.hidBias.getColDimension();
	}

	public int getVisibleSize() {
		return this.visBias.getColDimension();
	}

	/**
	 * Infer hidden unit values from visible units.
	 *
	 * @param batch
	 *            Visible layer values
	 * @return Hidden layer values
	 */
	public Matrix inferFromVisibles(Matrix batch) {
		// n visible rows times the visSize-by-hidSize weights give n rows of hidden values.
		return batch.times(this.weights).plusEquals(getHidBiasBatch(batch.getRowDimension())).logisticEquals();
	}
}
