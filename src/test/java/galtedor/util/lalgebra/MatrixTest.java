/*
 * Checks CudaMatrix against JamaMatrix on every matrix operation, for plain device matrices and
 * for transposed views, comparing both the result and the operands afterwards. It also covers tall
 * column sums, device random matrices and a RestrictedBoltzmannLayer inference built with each
 * factory. prepare runs before each test, and restoreFactory sets the Cuda factory back afterwards
 * because the last test switches factories.
 */
package galtedor.util.lalgebra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import galtedor.util.neuron.RestrictedBoltzmannLayer;

public class MatrixTest {
	/**
	 * A and B are 2×3 and C is 3×2, so A times C is 2×2.
	 */
	static final double[][] A = { { 1, -2, 3 }, { 0.5, 0.2, -1 } }, B = { { 2, 0.5, -3 }, { 1, 4, 0.25 } },
			C = { { 2, 1 }, { -3, 0.25 }, { 1, 5 } };

	@Before
	public void prepare() {
		CudaMatrix.prepare();
	}

	@After
	public void restoreFactory() {
		Matrix.setMatrixFactory(new CudaMatrix.CudaMatrixFactory());
	}

	/**
	 * Dimensions first, then every entry within 1e-12.
	 */
	static void assertSame(String what, Matrix expected, Matrix actual) {
		assertEquals(what, expected.getRowDimension(), actual.getRowDimension());
		assertEquals(what, expected.getColDimension(), actual.getColDimension());
		double[][] e = expected.getArray(), a = actual.getArray();
		for (int i = 0; i < e.length; i++)
			assertArrayEquals(what + " row " + i, e[i], a[i], 1e-12);
	}

	/** The same values on the device, plain or as a transposed view of the stored transpose. */
	static Matrix cuda(double[][] a, boolean view) {
		// A view is built by storing the transpose of a on the device and transposing it back, so
		// its values equal a's.
		return view ? new CudaMatrix(new Jama.Matrix(a).transpose().getArray()).transpose() : new CudaMatrix(a);
	}

	interface Op extends Function<Matrix[], Matrix> {
	}

	@Test
	public void mainRuns() {
		CudaMatrix.main(new String[0]);
	}

	@Test
	public void everyOperationMatchesJamaOnPlainMatricesAndViews() {
		String[] names = { "get/set", "getMatrix", "copy", "gemm", "axpy", "plus", "plusEquals", "minus",
				"minusEquals", "times", "timesEquals", "times(d)", "timesEquals(d)", "transpose", "transposeCopy",
				"sumRows", "sumCols", "concatRows", "concatCols", "replicateRows", "replicateCols", "logistic",
				"logisticEquals", "sample" };
		Op[] ops = { m -> {
			// Sets entry (1, 2) to A[0][1] + A[1][0] = -2 + 0.5 = -1.5.
			m[0].set(1, 2, m[0].get(0, 1) + m[0].get(1, 0));
			return m[0];
		}, m -> m[0].getMatrix(0, 1, 1, 2), m -> m[0].copy(), m -> m[0].gemm(m[0].times(m[2]), m[1], 0.5, 2),
				m -> m[0].axpy(m[1], 2.5), m -> m[0].plus(m[1]), m -> m[0].plusEquals(m[1]), m -> m[0].minus(m[1]),
				m -> m[0].minusEquals(m[1]), m -> m[0].times(m[2]), m -> m[0].timesEquals(m[2]),
				m -> m[0].times(-1.5), m -> m[0].timesEquals(3), m -> m[0].transpose(), m -> m[0].transposeCopy(),
				m -> m[0].sumRows(), m -> m[0].sumCols(), m -> m[0].concatRows(m[1]), m -> m[0].concatCols(m[1]),
				m -> m[0].replicateRows(3), m -> m[0].replicateCols(2), m -> m[0].logistic(),
				m -> m[0].logisticEquals(), m -> m[0].sample(0) };
		for (int k = 0; k < ops.length; k++)
			for (int v = 0; v < 4; v++) {
				// v bit 0: the first operand is a transposed view; bit 1: the others are.
				// Jama keeps the given arrays, so it gets copies.
				Matrix[] j = { new JamaMatrix(A).copy(), new JamaMatrix(B).copy(), new JamaMatrix(C).copy() };
				// Bit 0 of v picks a view for A, and bit 1 for both B and C.
				Matrix[] c = { cuda(A, (v & 1) != 0), cuda(B, (v & 2) != 0), cuda(C, (v & 2) != 0) };
				String what = names[k] + " variant " + v;
				// After the result, each operand is compared too, so an operation that changes an
				// operand in place must change it the same way on both sides.
				assertSame(what, ops[k].apply(j), ops[k].apply(c));
				for (int i = 0; i < 3; i++)
					assertSame(what + " operand " + i, j[i], c[i]);
			}

		// Stop indices are inclusive.
		assertSame("getMatrix", new JamaMatrix(new double[][] { { -2, 3 }, { 0.2, -1 } }),
				cuda(A, true).getMatrix(0, 1, 1, 2));

		// More than 512 rows take several passes of the block sums.
		double[][] tall = new double[1100][3];
		for (int i = 0; i < tall.length; i++)
			tall[i] = new double[] { i, 1, -0.5 * i };
		assertSame("tall sumRows", new JamaMatrix(tall).sumRows(), new CudaMatrix(tall).sumRows());

		// Uniform randoms on the device.
		Matrix r = Matrix.randomMatrix(30, 40);
		assertTrue(r instanceof CudaMatrix);
		double sum = 0;
		for (double[] row : r.getArray())
			for (double x : row) {
				assertTrue(x >= 0 && x <= 1);
				sum += x;
			}
		// Over 30 × 40 = 1200 entries the mean must lie within 0.05 of 0.5.
		assertEquals(0.5, sum / 1200, 0.05);
	}

	@Test
	public void inferFromVisiblesMatchesOnABatch() {
		// A batch of four rows of three visible values, fed to a layer with C as its 3×2 weights
		// and a 1×2 hidden bias.
		double[][] batch = { { 1, 0, 1 }, { 0, 1, 1 }, { 0.5, 0.2, 0 }, { 1, 1, 1 } };
		Matrix[] out = new Matrix[2];
		Matrix.MatrixFactory[] facs = { new JamaMatrix.JamaMatrixFactory(), new CudaMatrix.CudaMatrixFactory() };
		for (int f = 0; f < 2; f++) {
			// Setting the factory first makes every Matrix.newMatrix below build the chosen kind.
			Matrix.setMatrixFactory(facs[f]);
			RestrictedBoltzmannLayer layer = new RestrictedBoltzmannLayer(3, 2);
			layer.setWeights(Matrix.newMatrix(C));
			layer.setHidBias(Matrix.newMatrix(new double[][] { { 0.3, -2 } }));
			out[f] = layer.inferFromVisibles(Matrix.newMatrix(batch));
		}
		// Both factories must give the same hidden values for the batch.
		assertSame("inferFromVisibles", out[0], out[1]);
	}
}
