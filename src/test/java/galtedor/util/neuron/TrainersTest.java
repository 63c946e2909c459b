package galtedor.util.neuron;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
		CudaMatrix.prepare();
	}

	/** Trains DATA in batches of 2 and checks the three batches, the last one short. */
	static void checkBatches(Runnable training) {
		String[] lines = Stdout.of(training).trim().split("\n");
		assertEquals(3, lines.length);
		for (int i = 0; i < 3; i++) {
			String head = "Training samples " + (2 * i + 1) + " - " + Math.min(2 * i + 2, 5)
					+ " out of 5: Mean Square Error: ";
			assertTrue(lines[i], lines[i].startsWith(head));
			double err = Double.parseDouble(lines[i].substring(head.length()));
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

	@Test
	public void serializedTrainerInfersTheSame() throws Exception {
		RBLTrainer t = new RBLTrainer(6, 3, new NeuronParameters());
		Matrix v = Matrix.newMatrix(DATA);
		for (int i = 0; i < 20; i++)
			t.makeBatchesAndTrain(v, 2, false);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(t);
		RBLTrainer back = (RBLTrainer) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))
				.readObject();
		RestrictedBoltzmannLayer a = t.getTrainedLayer(), b = back.getTrainedLayer();
		Matrix h = a.inferFromVisibles(v);
		assertArrayEquals(h.getArray(), b.inferFromVisibles(v).getArray());
		// generation runs through the stored transposed view of the weights
		assertArrayEquals(a.generateFromHidden(h).getArray(), b.generateFromHidden(h).getArray());
		back.makeBatchesAndTrain(v, 2, false);
	}
}
