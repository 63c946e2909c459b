/*
 * Tests RBLTrainer and NeuronTrainer on a fixed five-row, six-column DATA. It covers batching into
 * 2, 2 and 1 rows with one printed error line a batch, momentum repeating the last weight delta,
 * the sparsity cost's effect on hidden biases and weights, and a serialized trainer inferring like
 * its source. Tests that compare exact numbers switch the global matrix factory to JamaMatrix and
 * restore the CudaMatrix factory in finally, so later tests run on CudaMatrix again.
 */
package galtedor.util.neuron;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import galtedor.util.Stdout;

import galtedor.util.lalgebra.CudaMatrix;
import galtedor.util.lalgebra.JamaMatrix;
import galtedor.util.lalgebra.Matrix;

public class TrainersTest {
	static final double[][] DATA = { { 1, 1, 0, 0, 1, 0 }, { 0, 0, 1, 1, 0, 1 }, { 1, 0, 1, 0, 1, 0 },
			{ 0, 1, 0, 1, 0, 1 }, { 1, 1, 1, 0, 0, 0 } };

	@BeforeClass
	public static void prepare() {
		// Runs once before any test of the class.
		CudaMatrix.prepare();
	}

	/** Trains DATA in batches of 2 and checks the three batches, the last one short. */
	static void checkBatches(Runnable training) {
		// With 5 rows in batches of 2 the lines cover samples 1 - 2, 3 - 4 and 5 - 5.
		String[] lines = Stdout.of(training).trim().split("\n");
		assertEquals(3, lines.length);
		for (int i = 0; i < 3; i++) {
			// Math.min caps the end at 5, so i = 2 gives "5 - 5".
			String head = "Training samples " + (2 * i + 1) + " - " + Math.min(2 * i + 2, 5)
					+ " out of 5: Mean Square Error: ";
			assertTrue(lines[i], lines[i].startsWith(head));
			double err = Double.parseDouble(lines[i].substring(head.length()));
			// Only the range of the error is checked, not its value.
			assertTrue(err >= 0 && err < 6);
		}
	}

	@Test
	public void rblTrainerMakesShortLastBatch() {
		RBLTrainer t = new RBLTrainer(6, 3, new NeuronParameters());
		checkBatches(() -> t.makeBatchesAndTrain(Matrix.newMatrix(DATA), 2, true));
	}

	@Test
	public void neuronTrainerMakesShortLastBatchOnJama() {
		Matrix.setMatrixFactory(new JamaMatrix.JamaMatrixFactory());
		try {
			NeuronTrainer t = new NeuronTrainer(3, 6, new NeuronParameters());
			checkBatches(() -> t.makeBatchesAndTrain(Matrix.newMatrix(DATA), 2, true));
		} finally {
			Matrix.setMatrixFactory(new CudaMatrix.CudaMatrixFactory());
		}
	}

	static double[][] copy(Matrix m) {
		return m.copy().getArray();
	}

	/**
	 * Each weight must move in the first step by more than 1e-15, and the second step's delta must
	 * match the first within 1e-12.
	 */
	static void assertStepsEqual(double[][] w0, double[][] w1, double[][] w2) {
		for (int i = 0; i < w0.length; i++)
			for (int j = 0; j < w0[i].length; j++) {
				assertNotEquals(w0[i][j], w1[i][j], 1e-15);
				assertEquals(w1[i][j] - w0[i][j], w2[i][j] - w1[i][j], 1e-12);
			}
	}

	/** Momentum 1 and a learning rate of 1 and then 0: the second step repeats the first delta. */
	@Test
	public void momentumCarriesTheWholeLastWeightDelta() {
		Matrix.setMatrixFactory(new JamaMatrix.JamaMatrixFactory());
		try {
			NeuronParameters p = new NeuronParameters();
			// The same parameters serve both trainers below.
			p.perturbation = 0;
			p.momentum = x -> 1;
			p.learnRateWeights = x -> x == 0 ? 1 : 0;
			Matrix v = Matrix.newMatrix(DATA);
			RBLTrainer r = new RBLTrainer(6, 3, p);
			// Weights are copied because training may change the layer's own matrix in place.
			double[][] w0 = copy(r.getTrainedLayer().getWeights());
			r.train(v, false);
			double[][] w1 = copy(r.getTrainedLayer().getWeights());
			r.train(v, false);
			assertStepsEqual(w0, w1, copy(r.getTrainedLayer().getWeights()));

			// Same check for NeuronTrainer, whose size arguments come in the other order.
			NeuronTrainer n = new NeuronTrainer(3, 6, p);
			w0 = copy(n.getTrainedLayer().weights);
			n.train(v, false);
			w1 = copy(n.getTrainedLayer().weights);
			n.train(v, false);
			assertStepsEqual(w0, w1, copy(n.getTrainedLayer().weights));
		} finally {
			Matrix.setMatrixFactory(new CudaMatrix.CudaMatrixFactory());
		}
	}

	/**
	 * From zero weights every hidden probability is 0.5, so the running mean becomes 0.01 * 0.5 and
	 * a cost of 1 adds 0.1 - 0.005 to each hidden bias and weight.
	 */
	@Test
	public void rblSparsityCostMovesHiddenBiasesAndWeights() {
		Matrix.setMatrixFactory(new JamaMatrix.JamaMatrixFactory());
		try {
			RestrictedBoltzmannLayer[] l = new RestrictedBoltzmannLayer[2];
			for (int k = 0; k < 2; k++) {
				NeuronParameters p = new NeuronParameters();
				p.perturbation = 0;
				p.sparsityTarget = 0.1;
				p.sparsityCost = k;
				// Each of the two runs starts from a fresh layer, so only sparsityCost differs
				// between them.
				RBLTrainer t = new RBLTrainer(new RestrictedBoltzmannLayer(6, 3), p, false);
				t.train(Matrix.newMatrix(DATA), false);
				l[k] = t.getTrainedLayer();
			}
			// Subtracting the cost-0 run from the cost-1 run leaves the sparsity term alone.
			double[][] b = l[1].getHidBias().minus(l[0].getHidBias()).getArray(),
					w = l[1].getWeights().minus(l[0].getWeights()).getArray();
			for (int j = 0; j < 3; j++) {
				// 0.1 times cost 1 minus 0.01 times 0.5 gives 0.095, for each of 3 biases and 18
				// weights.
				assertEquals(0.095, b[0][j], 1e-12);
				for (int i = 0; i < 6; i++)
					assertEquals(0.095, w[i][j], 1e-12);
			}
		} finally {
			Matrix.setMatrixFactory(new CudaMatrix.CudaMatrixFactory());
		}
	}

	@Test
	public void serializedTrainerInfersTheSame() throws Exception {
		RBLTrainer t = new RBLTrainer(6, 3, new NeuronParameters());
		Matrix v = Matrix.newMatrix(DATA);
		// Twenty rounds of batches move the weights before serializing.
		for (int i = 0; i < 20; i++)
			t.makeBatchesAndTrain(v, 2, false);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Standard Java serialization, so RBLTrainer and what it holds must be Serializable.
		new ObjectOutputStream(bytes).writeObject(t);
		RBLTrainer back = (RBLTrainer) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))
				.readObject();
		RestrictedBoltzmannLayer a = t.getTrainedLayer(), b = back.getTrainedLayer();
		Matrix h = a.inferFromVisibles(v);
		// Inference must match exactly, not within a tolerance.
		assertArrayEquals(h.getArray(), b.inferFromVisibles(v).getArray());
		// generation runs through the stored transposed view of the weights
		assertArrayEquals(a.generateFromHidden(h).getArray(), b.generateFromHidden(h).getArray());
		// The restored trainer must also keep training without an exception.
		back.makeBatchesAndTrain(v, 2, false);
	}
}
