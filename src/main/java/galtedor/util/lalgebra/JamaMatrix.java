/*
 * Wraps a Jama.Matrix to implement the abstract Matrix operations, and has a nested factory that
 * Matrix.setMatrixFactory can install. Arithmetic with another Matrix casts it to JamaMatrix and
 * hands the work to Jama. Logistic, sample, replicate, sum and concat build new double arrays
 * element by element. The Equals forms either change the wrapped Jama object in place or swap in a
 * new one through setTo, and they return this so that gemm and axpy can chain them.
 */
package galtedor.util.lalgebra;

public class JamaMatrix extends Matrix {
	private static final long serialVersionUID = 4040135713513394213L;

	/**
	 * Once installed, makes the static Matrix.newMatrix and randomMatrix calls produce Jama-backed
	 * matrices.
	 */
	public static class JamaMatrixFactory implements Matrix.MatrixFactory {
		@Override
		public Matrix newMatrix(int hei, int wid) {
			return new JamaMatrix(hei, wid);
		}

		@Override
		public Matrix newMatrix(double[][] array) {
			return new JamaMatrix(array);
		}

		@Override
		public Matrix randomMatrix(int hei, int wid) {
			// Each entry is drawn on its own and uniformly from [0, 1) by Math.random.
			double[][] data = new double[hei][wid];
			for (double[] r : data) {
				for (int c = 0; c < r.length; c++) {
					r[c] = Math.random();
				}
			}
			return new JamaMatrix(data);
		}
	}

	/**
	 * setTo can make two JamaMatrix objects share this same instance, and destroy sets it to null.
	 */
	Jama.Matrix m;

	private JamaMatrix(Jama.Matrix m) {
		this.m = m;
	}

	public JamaMatrix(double[][] m) {
		this.m = new Jama.Matrix(m);
	}

	public JamaMatrix(int r, int c) {
		m = new Jama.Matrix(r, c);
	}

	@Override
	public Matrix copy() {
		return new JamaMatrix(m.copy());
	}

	@Override
	public Matrix transpose() {
		return new JamaMatrix(m.transpose());
	}

	@Override
	public Matrix logistic() {
		// Copying first leaves this matrix unchanged, because the values below are overwritten in
		// place.
		double[][] p = m.copy().getArray();
		for (int i = 0; i < p.length; i++) {
			for (int j = 0; j < p[i].length; j++) {
				p[i][j] = 1 / (1 + Math.exp(-(p[i][j])));
			}
		}
		return new JamaMatrix(p);
	}

	@Override
	public Matrix logisticEquals() {
		setTo(logistic());
		return this;
	}

	@Override
	public Matrix sample(double perturbation) {
		double[][] p = m.copy().getArray();
		for (int i = 0; i < p.length; i++) {
			for (int j = 0; j < p[i].length; j++) {
				// Adds noise uniform in [-perturbation/2, perturbation/2) and thresholds at 0.5;
				// e.g. value 0.4 with perturbation 0.4 gives 1 only when the noise exceeds 0.1,
				// and perturbation 0 gives a plain threshold.
				p[i][j] = (p[i][j] + (perturbation * (Math.random() - 0.5)) > 0.5) ? 1
						: 0;
			}
		}
		return new JamaMatrix(p);
	}

	@Override
	public Matrix replicateRows(int times) {
		double[][] data = new double[m.getRowDimension() * times][m
				.getColumnDimension()];
		double[][] array = m.getArray();
		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j < data[i].length; j++) {
				// Row i copies source row i % rows, so a 2x3 matrix replicated 3 times gives a 6x3
				// result with rows 0,1,0,1,0,1.
				data[i][j] = array[i % array.length][j];
			}
		}
		return new JamaMatrix(data);
	}

	@Override
	public Matrix replicateCols(int times) {
		double[][] data = new double[m.getRowDimension()][m.getColumnDimension()
				* times];
		double[][] array = m.getArray();
		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j < data[i].length; j++) {
				// Column j copies source column j % cols, so a 2x3 matrix replicated twice gives
				// columns 0,1,2,0,1,2.
				data[i][j] = array[i][j % array[i].length];
			}
		}
		return new JamaMatrix(data);
	}

	@Override
	public Matrix sumRows() {
		// Sums down each column into one row, so a 3x2 input becomes 1x2.
		double[][] row = new double[1][m.getColumnDimension()];
		double[][] array = m.getArray();
		for (int j = 0; j < row[0].length; j++) {
			for (int i = 0; i < array.length; i++) {
				row[0][j] += array[i][j];
			}
		}
		return new JamaMatrix(row);
	}

	@Override
	public Matrix concatRows(Matrix m) {
		// The width comes from this matrix: a wider argument overruns it, and a narrower one
		// leaves zeros in the trailing columns.
		double[][] data = new double[this.getRowDimension()
				+ m.getRowDimension()][this.getColDimension()];
		double[][] me = this.getArray();
		double[][] you = m.getArray();
		for (int i = 0; i < me.length; i++) {
			for (int j = 0; j < me[i].length; j++) {
				data[i][j] = me[i][j];
			}
		}
		for (int i = 0; i < you.length; i++) {
			for (int j = 0; j < you[i].length; j++) {
				data[i + me.length][j] = you[i][j];
			}
		}
		return new JamaMatrix(data);
	}

	@Override
	public Matrix sumCols() {
		double[][] col = new double[m.getRowDimension()][1];
		double[][] array = m.getArray();
		for (int i = 0; i < col.length; i++) {
			for (int j = 0; j < array[i].length; j++) {
				col[i][0] += array[i][j];
			}
		}
		return new JamaMatrix(col);
	}

	@Override
	public Matrix concatCols(Matrix m) {
		double[][] data = new double[this.getRowDimension()][this
				.getColDimension() + m.getColDimension()];
		double[][] me = this.getArray();
		double[][] you = m.getArray();
		for (int i = 0; i < me.length; i++) {
			for (int j = 0; j < me[i].length; j++) {
				data[i][j] = me[i][j];
			}
		}
		for (int i = 0; i < you.length; i++) {
			for (int j = 0; j < you[i].length; j++) {
				// The argument's columns start right after this row's own; the row count comes
				// from this matrix, so an argument with more rows overruns it.
				data[i][j + me[i].length] = you[i][j];
			}
		}
		return new JamaMatrix(data);
	}

	@Override
	public Matrix plus(Matrix m) {
		// The cast throws ClassCastException for any other Matrix implementation, and so does
		// every method here that unwraps an argument.
		return new JamaMatrix(this.m.plus(((JamaMatrix) m).m));
	}

	@Override
	public Matrix plusEquals(Matrix m) {
		this.m.plusEquals(((JamaMatrix) m).m);
		return this;
	}

	@Override
	public Matrix minus(Matrix m) {
		return new JamaMatrix(this.m.minus(((JamaMatrix) m).m));
	}

	@Override
	public Matrix minusEquals(Matrix m) {
		this.m.minusEquals(((JamaMatrix) m).m);
		return this;
	}

	@Override
	public Matrix times(Matrix m) {
		return new JamaMatrix(this.m.times(((JamaMatrix) m).m));
	}

	@Override
	public Matrix timesEquals(Matrix m) {
		// A product can change shape, so it cannot be done in place; setTo swaps the new result in
		// instead.
		setTo(times(m));
		return this;
	}

	@Override
	public Matrix times(double d) {
		return new JamaMatrix(this.m.times(d));
	}

	@Override
	public Matrix timesEquals(double d) {
		this.m.timesEquals(d);
		return this;
	}

	@Override
	public int getRowDimension() {
		return m.getRowDimension();
	}

	@Override
	public double[][] getArray() {
		return m.getArray();
	}

	@Override
	public double get(int rowIndex, int colIndex) {
		return m.get(rowIndex, colIndex);
	}

	@Override
	public void set(int rowIndex, int colIndex, double value) {
		m.set(rowIndex, colIndex, value);
	}

	// stop indices are inclusive, as Jama's are
	@Override
	public Matrix getMatrix(int startRowIndex, int stopRowIndex,
			int startColIndex, int stopColIndex) {
		return new JamaMatrix(m.getMatrix(startRowIndex, stopRowIndex,
				startColIndex, stopColIndex));
	}

	@Override
	public int getColDimension() {
		return m.getColumnDimension();
	}

	@Override
	public void setTo(Matrix matrix) {
		// Shares the other matrix's Jama object rather than copying it, so later in-place changes
		// through either wrapper show in both.
		m = ((JamaMatrix) matrix).m;
	}

	@Override
	public void destroy() {
		m = null;
	}

	@Override
	public Matrix gemm(Matrix a, Matrix b, double alpha, double beta) {
		// Computes this = beta·this + alpha·(a·b) in place; with alpha 1 and beta 0, this becomes
		// exactly a·b.
		return this.timesEquals(beta).plusEquals(a.times(b).times(alpha));
	}

	@Override
	public Matrix axpy(Matrix a, double alpha) {
		return this.plusEquals(a.times(alpha));
	}
}
