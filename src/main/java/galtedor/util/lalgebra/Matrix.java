/*
 * Declares the matrix operations that implementations provide, along with a static, swappable
 * factory that decides which implementation newMatrix and randomMatrix create. The concrete
 * methods here only combine abstract operations, for example releasing an argument after an
 * in-place update. The protected checks give subclasses shared index and size validation.
 */
package galtedor.util.lalgebra;

import java.io.Serializable;

public abstract class Matrix implements Serializable {
	private static final long serialVersionUID = -1496541624283361072L;

	public abstract int getRowDimension();

	public abstract int getColDimension();

	public abstract double get(int rowIndex, int colIndex);

	public abstract Matrix getMatrix(int startRowIndex, int stopRowIndex,
			int startColIndex, int stopColIndex);

	public abstract void set(int rowIndex, int colIndex, double value);

	public abstract void setTo(Matrix matrix);

	public abstract Matrix copy();

	public abstract void destroy();

	public abstract Matrix gemm(Matrix a, Matrix b, double alpha, double beta);

	public abstract Matrix axpy(Matrix a, double alpha);

	public abstract Matrix plus(Matrix m);

	public abstract Matrix plusEquals(Matrix m);

	/**
	 * m must not be used afterwards; with JamaMatrix, whose plusEquals returns this, passing this
	 * itself would also destroy the result.
	 */
	public Matrix plusEqualsDestroy(Matrix m) {
		Matrix tmp = plusEquals(m);
		m.destroy();
		return tmp;
	}

	public abstract Matrix minus(Matrix m);

	public abstract Matrix minusEquals(Matrix m);

	public Matrix minusEqualsDestroy(Matrix m) {
		Matrix tmp = minusEquals(m);
		m.destroy();
		return tmp;
	}

	public abstract Matrix times(Matrix m);

	public abstract Matrix timesEquals(Matrix m);

	public Matrix timesEqualsDestroy(Matrix m) {
		Matrix tmp = timesEquals(m);
		m.destroy();
		return tmp;
	}

	public abstract Matrix times(double d);

	public abstract Matrix timesEquals(double d);

	public abstract Matrix transpose();

	/**
	 * Copying before transposing keeps this matrix unaltered, whatever the subclass's transpose
	 * does.
	 */
	public Matrix transposeCopy() {
		return copy().transpose();
	}

	public abstract Matrix sumRows();

	public abstract Matrix sumCols();

	public abstract Matrix concatRows(Matrix m);

	public abstract Matrix concatCols(Matrix m);

	public abstract Matrix replicateRows(int times);

	public abstract Matrix replicateCols(int times);

	public abstract Matrix logistic();

	public abstract Matrix logisticEquals();

	public abstract Matrix sample(double perturbation);

	public abstract double[][] getArray();

	protected static void boundCheck(Matrix m, int i, int j) {
		// Valid indices are 0 to rows-1 and 0 to cols-1, and the message reports the offending
		// pair.
		if (i < 0 || i >= m.getRowDimension() || j < 0
				|| j >= m.getColDimension())
			throw new IndexOutOfBoundsException(i + ", " + j);
	}

	protected static void equalSizeCheck(Matrix m, Matrix n) {
		if (m.getColDimension() != n.getColDimension()
				|| m.getRowDimension() != n.getRowDimension())
			throw new UnsupportedOperationException("Matrix size mismatch.");
	}

	protected static void multiplySizeCheck(Matrix m, Matrix n) {
		// The inner dimensions must agree, e.g. 2x3 times 3x4.
		if (n.getRowDimension() != m.getColDimension())
			throw new UnsupportedOperationException(
					"Matrix size mismatch for multiplication.");
	}

	protected static void gemmSizeCheck(Matrix a, Matrix b, Matrix c) {
		multiplySizeCheck(a, b);
		// The target must also match the product's shape: for a 2x3 by 3x4 product, c must be 2x4.
		if (a.getRowDimension() != c.getRowDimension()
				|| b.getColDimension() != c.getColDimension())
			throw new UnsupportedOperationException("Matrix size mismatch.");
	}

	@Override
	public String toString() {
		double[][] array = getArray();
		String o = "";
		double sum = 0;
		// Only the first row is summarised: its first ten entries are printed and the brackets
		// hold the whole row's sum; a matrix with no rows fails at array[0].
		for (int i = 0; i < array[0].length; i++) {
			sum += array[0][i];
			if (i < 10) {
				o += " " + array[0][i] + " ";
			}
		}
		return o + "...[" + sum + "]";
	}

	/**
	 * Defaults to CudaMatrix's factory.
	 */
	private static MatrixFactory fac = new CudaMatrix.CudaMatrixFactory();

	/**
	 * Applies to all later static creation calls, while matrices made earlier keep their class;
	 * because JamaMatrix casts its arguments, mixing matrices from two factories in one operation
	 * throws ClassCastException.
	 */
	public static void setMatrixFactory(MatrixFactory factory) {
		fac = factory;
	}

	public static Matrix newMatrix(double[][] array) {
		return fac.newMatrix(array);
	}

	public static Matrix newMatrix(int hei, int wid) {
		return fac.newMatrix(hei, wid);
	}

	public static Matrix randomMatrix(int hei, int wid) {
		return fac.randomMatrix(hei, wid);
	}

	public static interface MatrixFactory {
		public Matrix newMatrix(int hei, int wid);

		public Matrix newMatrix(double[][] array);

		public Matrix randomMatrix(int hei, int wid);
	}
}
