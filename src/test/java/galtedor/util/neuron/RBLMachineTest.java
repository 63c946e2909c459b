/*
 * Checks RBLMachine in three ways: what main prints, the size check setLayers makes between
 * stacked layers, and reconstruction. For reconstruction, greedy training on two alternating
 * six-unit patterns must let a forward inference followed by a backward generation give back each
 * pattern within 0.2.
 */
package galtedor.util.neuron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;


import org.junit.Test;

import galtedor.util.Stdout;

import galtedor.util.lalgebra.CudaMatrix;
import galtedor.util.lalgebra.Matrix;

public class RBLMachineTest {
	@Test
	public void mainPrintsCorner() {
		// Stdout.of captures what main prints.
		assertEquals("0.0", Stdout.of(() -> RBLMachine.main(new String[0])).trim());
	}

	@Test
	public void setLayersChecksSizes() {
		// 3 + 1 visible units of the second layer take the 4 hidden units of the first
		new RBLMachine().setLayers(new int[][][] { { { 6, 4 } }, { { 3, 2 }, { 1, 2 } } });
		try {
			// Three visible units cannot take the first layer's four hidden units, so setLayers
			// must throw.
			new RBLMachine().setLayers(new int[][][] { { { 6, 4 } }, { { 3, 2 } } });
			fail();
		} catch (RuntimeException e) {
			assertEquals("RBL layer size mismatch.", e.getMessage());
		}
	}

	@Test
	public void trainsGreedilyAndReconstructs() {
		CudaMatrix.prepare();
		double[][] data = new double[40][];
		for (int i = 0; i < data.length; i++)
			data[i] = i % 2 == 0 ? new double[] { 1, 1, 1, 0, 0, 0 } : new double[] { 0, 0, 0, 1, 1, 1 };
		RBLMachine m = new RBLMachine();
		// The chained assignment gives all three rates the same constant function.
		m.rblp.learnRateWeights = m.rblp.learnRateHidBiases = m.rblp.learnRateVisBiases = x -> 0.05;
		// the second layer's two sections each turn 2 of the 4 hidden units into 3
		m.setLayers(new int[][][] { { { 6, 4 } }, { { 2, 3 }, { 2, 3 } } });
		m.train(Matrix.newMatrix(data), 50, 10, false);
		Matrix v = Matrix.newMatrix(new double[][] { data[0], data[1] });
		Matrix h = m.inferForward(0, 1, v);
		// Two sections of three hidden units each give six columns.
		assertEquals(6, h.getColDimension());
		double[][] r = m.generateBackward(2, 0, h).getArray();
		for (int i = 0; i < 2; i++)
			for (int j = 0; j < 6; j++)
				assertEquals(data[i][j], r[i][j], 0.2);
	}
}
