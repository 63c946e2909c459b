/*
 * Stores dense double matrices in GPU memory and implements the Matrix operations with cuBLAS,
 * cuRAND and custom kernels loaded from a cubin module. The static prepare must run first: it
 * creates the device context, loads the kernels, fixes their parameter sizes and block shapes,
 * starts cuBLAS and seeds the shared random generator, while teardown releases the generator and
 * cuBLAS. Each instance holds a column-major device buffer with its stored shape and a transposed
 * flag. transpose only flips the flag on a new object sharing the buffer, and methods then either
 * read the buffer with swapped strides or rewrite a private copy through the transpose kernel.
 * Each kernel wrapper writes its arguments into the shared function object, launches, and waits
 * for the device before returning.
 */
package galtedor.util.lalgebra;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Random;

import jcuda.Pointer;
import jcuda.Sizeof;
import jcuda.driver.CUcontext;
import jcuda.driver.CUdevice;
import jcuda.driver.CUfunction;
import jcuda.driver.CUmodule;
import jcuda.driver.JCudaDriver;
import jcuda.jcublas.JCublas;
import jcuda.jcurand.JCurand;
import jcuda.jcurand.curandGenerator;
import jcuda.jcurand.curandRngType;
import jcuda.runtime.JCuda;
import jcuda.runtime.cudaMemcpyKind;

/**
 * Several instances can share one device buffer, through transpose views, the private copy
 * constructor and setTo, and destroy frees it for all of them.
 */
public class CudaMatrix extends Matrix {
	private static final long serialVersionUID = 2870365936453123808L;

	// kernel functions loaded from the cubin module.
	private static CUfunction samplek, transposek, logistik, sumcok, repcok,
			sumrok;
	// block dimensions used for the kernel launches
	private static final int WARP_SIZE = 32, BLOCK_SIZE = 512;
	// random number generator.
	private static curandGenerator rng;
	// device memory holding the entries in column-major order; serialized as its values.
	transient Pointer pointer;
	/**
	 * Stored shape of the buffer: rowDimension is the leading dimension, so stored entry (r, c)
	 * sits at index c * rowDimension + r.
	 */
	int colDimension, rowDimension;
	/**
	 * When set, logical entry (r, c) is stored entry (c, r), and the logical row and column counts
	 * are colDimension and rowDimension.
	 */
	boolean transposed;

	public static void main(String args[]) {
		prepare();
		double[][] data = new double[1056][522];
		// Fills the array in row-major order, so i = 523 lands in row 1, column 1.
		for (int i = 0; i < 1056 * 522; i++) {
			data[i / 522][i % 522] = 1;
		}
		new CudaMatrix(data);

		teardown();
	}

	/**
	 * Prints the logical rows, so a transposed view appears with rows and columns swapped relative
	 * to its storage.
	 */
	public static void print(Matrix m) {
		double[][] array = m.getArray();
		System.out.println("----------------------------");
		for (double[] row : array) {
			for (double v : row) {
				System.out.print(" " + v + " ");
			}
			System.out.println();
		}
		System.out.println("----------------------------");
	}

	/**
	 * Downloads the first size doubles at pointer and prints them in storage order, which is
	 * column-major for matrix buffers.
	 */
	public static void print(Pointer pointer, int size) {

		double[] h_data = new double[size];
		JCuda.cudaMemcpy(Pointer.to(h_data), pointer, Sizeof.DOUBLE * size,
				cudaMemcpyKind.cudaMemcpyDeviceToHost);
		for (double d : h_data) {
			System.out.print(" " + d + " ");
		}
		System.out.println();
	}

	/**
	 * Ceiling division giving how many chunks cover total items, e.g. req(1056, 512) = 1055 / 512
	 * + 1 = 3. For total 0 it yields 1, because Java truncates -1 / 512 to 0.
	 */
	private static int req(int total, int chunksize) {
		return (total - 1) / chunksize + 1;
	}

	/**
	 * Must run before any other method here, since every kernel wrapper, cuBLAS call and the
	 * random generator rely on the state it creates; it uses device 0.
	 */
	public static void prepare() {
		// initiate the GPU environment
		JCudaDriver.cuInit(0);
		CUcontext pctx = new CUcontext();
		CUdevice dev = new CUdevice();
		JCudaDriver.cuDeviceGet(dev, 0);
		JCudaDriver.cuCtxCreate(pctx, 0, dev);

		// load the kernel functions.

		CUmodule module = new CUmodule();
		// A relative path is resolved against the process's working directory, and each name
		// passed to cuModuleGetFunction below must match a kernel in the module.
		JCudaDriver.cuModuleLoad(module, "cuma.cubin");

		transposek = new CUfunction();
		JCudaDriver
				.cuModuleGetFunction(transposek, module, "transposek");

		samplek = new CUfunction();
		JCudaDriver.cuModuleGetFunction(samplek, module, "samplek");

		logistik = new CUfunction();
		JCudaDriver.cuModuleGetFunction(logistik, module, "logistik");

		sumrok = new CUfunction();
		JCudaDriver.cuModuleGetFunction(sumrok, module, "sumRok");

		sumcok = new CUfunction();
		JCudaDriver.cuModuleGetFunction(sumcok, module, "sumCok");

		repcok = new CUfunction();
		JCudaDriver.cuModuleGetFunction(repcok, module, "repCok");

		// set the parameters for the kernel functions.

		JCudaDriver.cuParamSetSize(samplek, Sizeof.POINTER * 2 + Sizeof.DOUBLE
				+ Sizeof.INT);
		// cuSample fills two pointers, a double and an int; with 8-byte pointers that is offsets
		// 0, 8, 16 and 24, 28 bytes in all. Launches use one-dimensional blocks of 512 threads.
		JCudaDriver.cuFuncSetBlockShape(samplek, BLOCK_SIZE, 1, 1);

		JCudaDriver.cuParamSetSize(transposek, Sizeof.POINTER * 2
				+ Sizeof.FLOAT * 2);
		// Square 32 by 32 blocks, matching the two-dimensional grid that cuTranspose derives from
		// rows and columns.
		JCudaDriver.cuFuncSetBlockShape(transposek, WARP_SIZE, WARP_SIZE, 1);

		JCudaDriver.cuParamSetSize(logistik, Sizeof.POINTER + Sizeof.INT);
		JCudaDriver.cuFuncSetBlockShape(logistik, BLOCK_SIZE, 1, 1);

		// repcok and sumrok each take two pointers followed by two ints, in the order cuRepCo and
		// cuSumRok set them.
		JCudaDriver.cuParamSetSize(repcok, 2 * Sizeof.POINTER + 2 * Sizeof.INT);
		JCudaDriver.cuFuncSetBlockShape(repcok, BLOCK_SIZE, 1, 1);

		JCudaDriver.cuParamSetSize(sumrok, 2 * Sizeof.POINTER + 2 * Sizeof.INT);
		// cuSumRok sizes the grid's x dimension in 512-row steps, matching the req(rows,
		// BLOCK_SIZE) partial rows that sumRows allocates.
		JCudaDriver.cuFuncSetBlockShape(sumrok, WARP_SIZE, WARP_SIZE, 1);

		// initialise cublas and create a random number generator.

		JCublas.cublasInit();

		rng = new curandGenerator();
		JCurand.curandCreateGenerator(rng, curandRngType.CURAND_RNG_PSEUDO_DEFAULT);
		// A fresh seed per process, so random matrices differ between runs.
		JCurand.curandSetPseudoRandomGeneratorSeed(rng, new Random().nextLong());
	}

	/**
	 * Launches req(size, 512) blocks of 512 threads, e.g. 1000 entries use 2 blocks, and
	 * synchronizes so the caller can read the buffers at once.
	 */
	public static void cuSample(Pointer activity, Pointer random,
			double perturbation, int size) {
		int offset = 0;

		// kernel parameters must be aligned to their size

		offset = JCudaDriver.align(offset, Sizeof.POINTER);
		JCudaDriver.cuParamSetv(samplek, offset,
				Pointer.to(new Pointer[] { activity }), Sizeof.POINTER);

		offset += Sizeof.POINTER;
		offset = JCudaDriver.align(offset, Sizeof.POINTER);
		JCudaDriver.cuParamSetv(samplek, offset,
				Pointer.to(new Pointer[] { random }), Sizeof.POINTER);

		offset += Sizeof.POINTER;
		// After two 8-byte pointers the offset is already 16, so the double's 8-byte alignment
		// adds no padding.
		offset = JCudaDriver.align(offset, Sizeof.DOUBLE);
		JCudaDriver.cuParamSetv(samplek, offset,
				Pointer.to(new double[] { perturbation }), Sizeof.DOUBLE);

		offset += Sizeof.DOUBLE;
		offset = JCudaDriver.align(offset, Sizeof.INT);
		JCudaDriver.cuParamSeti(samplek, offset, size);

		offset += Sizeof.INT;

		JCudaDriver.cuLaunchGrid(samplek, req(size, BLOCK_SIZE), 1);
		JCudaDriver.cuCtxSynchronize();
	}

	/**
	 * Runs one thread per entry over array in place; since the kernel sees only a flat count,
	 * callers pass the whole buffer regardless of the transposed flag.
	 */
	public static void cuLogistic(Pointer array, int size) {
		int offset = 0;

		// kernel parameters must be aligned to their size

		offset = JCudaDriver.align(offset, Sizeof.POINTER);
		JCudaDriver.cuParamSetv(logistik, offset,
				Pointer.to(new Pointer[] { array }), Sizeof.POINTER);

		offset += Sizeof.POINTER;
		offset = JCudaDriver.align(offset, Sizeof.INT);
		JCudaDriver.cuParamSeti(logistik, offset, size);

		JCudaDriver.cuLaunchGrid(logistik, req(size, BLOCK_SIZE), 1);
		JCudaDriver.cuCtxSynchronize();
	}

	/**
	 * rows and cols give the stored shape of matrix; output receives its transpose and must hold
	 * rows * cols doubles. The grid tiles the shape in 32 by 32 blocks, e.g. 70 by 40 gives a 3 by
	 * 2 grid.
	 */
	public static void cuTranspose(Pointer matrix, Pointer output, int rows,
			int cols) {
		int offset = 0;
		offset = JCudaDriver.align(offset, Sizeof.POINTER);
		JCudaDriver.cuParamSetv(transposek, offset,
				Pointer.to(new Pointer[] { matrix }), Sizeof.POINTER);
		offset += Sizeof.POINTER;
		offset = JCudaDriver.align(offset, Sizeof.POINTER);
		JCudaDriver.cuParamSetv(transposek, offset,
				Pointer.to(new Pointer[] { output }), Sizeof.POINTER);
		offset += Sizeof.POINTER;
		offset = JCudaDriver.align(offset, Sizeof.INT);
		JCudaDriver.cuParamSeti(transposek, offset, rows);
		offset += Sizeof.INT;
		offset = JCudaDriver.align(offset, Sizeof.INT);
		JCudaDriver.cuParamSeti(transposek, offset, cols);

		JCudaDriver.cuLaunchGrid(transposek, req(rows, WARP_SIZE),
				req(cols, WARP_SIZE));
		JCudaDriver.cuCtxSynchronize();
	}

	/**
	 * Reduces a stored rows by cols matrix into output, which sumRows sizes as req(rows, 512) rows
	 * by cols; e.g. 1056 by 522 gives a 3 by 17 grid.
	 */
	public static void cuSumRok(Pointer matrix, Pointer output, int rows,
			int cols) {
		int offset = 0;
		offset = JCudaDriver.align(offset, Sizeof.POINTER);
		JCudaDriver.cuParamSetv(sumrok, offset,
				Pointer.to(new Pointer[] { matrix }), Sizeof.POINTER);
		offset += Sizeof.POINTER;
		offset = JCudaDriver.align(offset, Sizeof.POINTER);
		JCudaDriver.cuParamSetv(sumrok, offset,
				Pointer.to(new Pointer[] { output }), Sizeof.POINTER);
		offset += Sizeof.POINTER;
		offset = JCudaDriver.align(offset, Sizeof.INT);
		JCudaDriver.cuParamSeti(sumrok, offset, rows);
		offset += Sizeof.INT;
		offset = JCudaDriver.align(offset, Sizeof.INT);
		JCudaDriver.cuParamSeti(sumrok, offset, cols);

		JCudaDriver.cuLaunchGrid(sumrok, req(rows, BLOCK_SIZE),
				req(cols, WARP_SIZE));
		JCudaDriver.cuCtxSynchronize();
	}

	/**
	 * size counts source doubles and nrep the repeats, so output must hold size * nrep doubles;
	 * the grid has one block per 32 source entries, e.g. size 6 gives one block.
	 */
	public static void cuRepCo(Pointer matrix, Pointer output, int size,
			int nrep) {
		int offset = 0;
		offset = JCudaDriver.align(offset, Sizeof.POINTER);
		JCudaDriver.cuParamSetv(repcok, offset,
				Pointer.to(new Pointer[] { matrix }), Sizeof.POINTER);
		offset += Sizeof.POINTER;
		offset = JCudaDriver.align(offset, Sizeof.POINTER);
		JCudaDriver.cuParamSetv(repcok, offset,
				Pointer.to(new Pointer[] { output }), Sizeof.POINTER);
		offset += Sizeof.POINTER;
		offset = JCudaDriver.align(offset, Sizeof.INT);
		JCudaDriver.cuParamSeti(repcok, offset, size);
		offset += Sizeof.INT;
		offset = JCudaDriver.align(offset, Sizeof.INT);
		JCudaDriver.cuParamSeti(repcok, offset, nrep);

		JCudaDriver.cuLaunchGrid(repcok, req(size, WARP_SIZE), 1);
		JCudaDriver.cuCtxSynchronize();
	}

	/**
	 * Releases the random generator and cuBLAS; the kernels and random matrices need prepare to
	 * run again afterwards.
	 */
	public static void teardown() {
		JCurand.curandDestroyGenerator(rng);
		JCublas.cublasShutdown();
	}

	/**
	 * Makes a view: the new object shares m's device buffer, so writes through either appear in
	 * both.
	 */
	private CudaMatrix(CudaMatrix m) {
		this.pointer = m.pointer;
		this.rowDimension = m.rowDimension;
		this.colDimension = m.colDimension;
		this.transposed = m.transposed;
	}

	/**
	 * data is taken as column-major and uploaded as is, e.g. 6 values with rowDimension 2 give a 2
	 * by 3 matrix whose first column is data[0], data[1]. Values beyond the last whole column are
	 * not uploaded, and rowDimension 0 throws ArithmeticException.
	 */
	public CudaMatrix(double[] data, int rowDimension) {

		this(rowDimension, data.length / rowDimension);

		JCublas.cublasSetVector(colDimension * rowDimension, Sizeof.DOUBLE,
				Pointer.to(data), 1, pointer, 1);

	}

	/**
	 * Takes a row-major array whose rows hold at least entries[0].length values; an empty outer
	 * array throws at entries[0].
	 */
	public CudaMatrix(double[][] entries) {
		this(entries.length, entries[0].length);
		double[] data = new double[rowDimension * colDimension];
		// Reorders into column-major: entries[j][i] goes to i * rows + j, so with 2 rows
		// entries[1][0] lands at index 1 and entries[0][1] at index 2.
		for (int i = 0; i < colDimension; i++) {
			for (int j = 0; j < rowDimension; j++) {
				data[i * rowDimension + j] = entries[j][i];
			}
		}
		JCublas.cublasSetVector(colDimension * rowDimension, Sizeof.DOUBLE,
				Pointer.to(data), 1, pointer, 1);

	}

	/**
	 * Allocates row * col doubles without initializing them; the result is untransposed, so
	 * callers fill it fully or use it where prior contents are not read.
	 */
	private CudaMatrix(int row, int col) {
		pointer = new Pointer();
		this.rowDimension = row;
		this.colDimension = col;

		JCublas.cublasAlloc(rowDimension * colDimension, Sizeof.DOUBLE,
				pointer);
	}

	/**
	 * Adds alpha times a into this and returns this. With equal flags both buffers share a layout,
	 * so one call covers every entry. Otherwise, e.g. this stored 2 by 3 and a stored 3 by 2,
	 * stored column j of this gets a's entries j and j + 3.
	 */
	@Override
	public Matrix axpy(Matrix a, double alpha) {
		equalSizeCheck(this, a);
		CudaMatrix a1 = (CudaMatrix) a;
		if (a1.transposed == transposed) {
			JCublas.cublasDaxpy(colDimension * rowDimension, alpha, a1.pointer, 1,
					this.pointer, 1);
		} else {
			// The storage of a holds the transpose of this one's, so each stored column of this
			// takes a stored row of a.
			for (int j = 0; j < colDimension; j++)
				JCublas.cublasDaxpy(rowDimension, alpha, a1.pointer
						.withByteOffset(Sizeof.DOUBLE * j), a1.rowDimension,
						pointer.withByteOffset(Sizeof.DOUBLE * j * rowDimension), 1);
		}
		return this;
	}

	/**
	 * Returns a new untransposed matrix with m's columns after this's. In column-major storage m's
	 * columns follow this's entries, e.g. 3 by 2 with 3 by 4 gives 3 by 6 with m starting at index
	 * 6; a transposed operand is rewritten straight into place by the transpose kernel.
	 */
	@Override
	public Matrix concatCols(Matrix m) {
		if (getRowDimension() != m.getRowDimension()) {
			throw new UnsupportedOperationException(
					"Matrix size mismatch in concatination.");
		}

		CudaMatrix m1 = (CudaMatrix) m;

		CudaMatrix n = new CudaMatrix(getRowDimension(), getColDimension()
				+ m1.getColDimension());
		if (this.transposed) {
			cuTranspose(this.pointer, n.pointer, rowDimension, colDimension);
		} else {
			JCuda.cudaMemcpy(n.pointer, this.pointer, rowDimension
					* colDimension * Sizeof.DOUBLE,
					cudaMemcpyKind.cudaMemcpyDeviceToDevice);
		}

		if (m1.transposed) {
			cuTranspose(m1.pointer, n.pointer.withByteOffset(rowDimension
					* colDimension * Sizeof.DOUBLE), m1.rowDimension,
					m1.colDimension);
		} else {
			JCuda.cudaMemcpy(n.pointer.withByteOffset(rowDimension
					* colDimension * Sizeof.DOUBLE), m1.pointer, m1.rowDimension
					* m1.colDimension * Sizeof.DOUBLE,
					cudaMemcpyKind.cudaMemcpyDeviceToDevice);
		}
		return n;
	}

	@Override
	public Matrix concatRows(Matrix m) {
		// Stacks m below this; transpose only flips flags, so the single data copy happens in
		// concatCols and the result is a transposed view of its new buffer.
		return this.transpose().concatCols(m.transpose()).transpose();
	}

	/**
	 * Deep copy with the same stored layout and flag, so a transposed matrix stays transposed
	 * without moving data.
	 */
	@Override
	public Matrix copy() {
		CudaMatrix m = new CudaMatrix(this);
		m.pointer = new Pointer();

		JCublas.cublasAlloc(rowDimension * colDimension, Sizeof.DOUBLE,
				m.pointer);
		JCuda.cudaMemcpy(m.pointer, this.pointer, Sizeof.DOUBLE * rowDimension
				* colDimension, cudaMemcpyKind.cudaMemcpyDeviceToDevice);
		return m;
	}

	/**
	 * Frees the buffer for every view that shares it; neither this nor those views may be used
	 * afterwards.
	 */
	@Override
	public void destroy() {
		JCuda.cudaFree(pointer);
	}

	/**
	 * Computes this = alpha * a * b + beta * this and returns this. With beta 0 the current
	 * contents are not read, so only a and b are checked and this may be freshly allocated.
	 */
	@Override
	public Matrix gemm(Matrix a, Matrix b, double alpha, double beta) {
		if (beta != 0) {
			gemmSizeCheck(a, b, this);
		} else {
			multiplySizeCheck(a, b);
		}
		CudaMatrix a1 = (CudaMatrix) a;
		CudaMatrix b1 = (CudaMatrix) b;

		// A transposed this stores the product's transpose, so cuBLAS computes b^T a^T into it: b
		// goes first, and an operand whose storage already holds its transpose needs 'n'. The
		// inner dimension is b's logical row count.
		if (this.transposed) {
			JCublas.cublasDgemm(b1.transposed ? 'n' : 't',
					a1.transposed ? 'n' : 't', rowDimension, colDimension,
					b1.getRowDimension(), alpha, b1.pointer, b1.rowDimension,
					a1.pointer, a1.rowDimension, beta, this.pointer,
					rowDimension);

		} else {
			// Each operand is transposed by cuBLAS exactly when its flag is set, with leading
			// dimensions from the stored row counts and inner dimension a's logical column count.
			JCublas.cublasDgemm(a1.transposed ? 't' : 'n',
					b1.transposed ? 't' : 'n', rowDimension, colDimension,
					a1.getColDimension(), alpha, a1.pointer, a1.rowDimension,
					b1.pointer, b1.rowDimension, beta, this.pointer,
					rowDimension);
		}
		return this;
	}

	/**
	 * One device transfer per call. Untransposed, stored 3 by 2 with (1, 1) reads index 1 * 3 + 1
	 * = 4; transposed, logical (r, c) is stored (c, r) at r * rowDimension + c.
	 */
	@Override
	public double get(int rowIndex, int colIndex) {
		double[] entry = new double[1];
		JCuda.cudaMemcpy(Pointer.to(entry), pointer.withByteOffset(Sizeof.DOUBLE
				* (transposed ? (rowIndex * rowDimension + colIndex)
						: (colIndex * rowDimension + rowIndex))), Sizeof.DOUBLE,
				cudaMemcpyKind.cudaMemcpyDeviceToHost);
		return entry[0];
	}

	/**
	 * Downloads the buffer once and rebuilds logical rows; for a transposed matrix logical row i
	 * is stored column i, contiguous from i * rowDimension.
	 */
	@Override
	public double[][] getArray() {
		double[] data = new double[rowDimension * colDimension];
		JCuda.cudaMemcpy(Pointer.to(data), pointer, Sizeof.DOUBLE
				* data.length, cudaMemcpyKind.cudaMemcpyDeviceToHost);
		double[][] array = new double[transposed ? colDimension : rowDimension][];
		for (int i = 0; i < array.length; i++) {
			array[i] = new double[transposed ? rowDimension : colDimension];
			for (int j = 0; j < array[i].length; j++) {
				array[i][j] = transposed ? data[i * rowDimension + j]
						: data[j * rowDimension + i];
			}
		}

		return array;
	}

	@Override
	public int getColDimension() {
		return transposed ? rowDimension : colDimension;
	}

	@Override
	public CudaMatrix getMatrix(int rowlo, int rowhi, int collo, int colhi) {
		// Upper bounds are inclusive. The sub-matrix keeps this matrix's transposed flag, so its
		// stored shape is swapped when transposed.
		int row = transposed ? (colhi - collo + 1) : (rowhi - rowlo + 1);
		int col = transposed ? (rowhi - rowlo + 1) : (colhi - collo + 1);
		// The constructor already allocates the device memory.
		CudaMatrix m = new CudaMatrix(row, col);
		m.transposed = transposed;

		// Start of the block in storage, e.g. untransposed 5 by 4 with rows 1 to 3 and columns 2
		// to 3 starts at (2 * 5 + 1) * 8 = 88 bytes, then 2 columns of 3 doubles are copied,
		// stepping 40 bytes in the source.
		int offset = Sizeof.DOUBLE
				* (transposed ? (rowlo * rowDimension + collo)
						: (collo * rowDimension + rowlo));
		// col stored columns of row entries each.
		JCuda.cudaMemcpy2D(m.pointer, row * Sizeof.DOUBLE, this.pointer
				.withByteOffset(offset), rowDimension * Sizeof.DOUBLE, row
				* Sizeof.DOUBLE, col, cudaMemcpyKind.cudaMemcpyDeviceToDevice);
		return m;
	}

	@Override
	public int getRowDimension() {
		return transposed ? colDimension : rowDimension;
	}

	/**
	 * Applies the kernel to a copy, leaving this unchanged.
	 */
	@Override
	public Matrix logistic() {
		return copy().logisticEquals();
	}

	/**
	 * Entrywise over the whole buffer, so the transposed flag needs no handling.
	 */
	@Override
	public Matrix logisticEquals() {
		cuLogistic(this.pointer, rowDimension * colDimension);
		return this;
	}

	/**
	 * Subtracts into a copy that keeps this's flag; axpy handles a differing flag of m.
	 */
	@Override
	public Matrix minus(Matrix m) {
		return copy().minusEquals(m);
	}

	@Override
	public Matrix minusEquals(Matrix m) {
		return axpy(m, -1);
	}

	/**
	 * Adds into a copy, so this is unchanged.
	 */
	@Override
	public Matrix plus(Matrix m) {
		return copy().plusEquals(m);
	}

	@Override
	public Matrix plusEquals(Matrix m) {
		return axpy(m, 1);
	}

	/**
	 * Fills a new buffer of this's size with uniform doubles, passes it to samplek together with
	 * this's buffer, and returns a matrix with this's shape and flag wrapping the random buffer
	 * after the kernel ran.
	 */
	@Override
	public Matrix sample(double perturbation) {
		Pointer randoms = new Pointer();
		JCuda.cudaMalloc(randoms, colDimension * rowDimension * Sizeof.DOUBLE);
		JCurand.curandGenerateUniformDouble(rng, randoms, colDimension * rowDimension);
		cuSample(pointer, randoms, perturbation, colDimension * rowDimension);
		CudaMatrix m = new CudaMatrix(this);
		m.pointer = randoms;
		return m;
	}

	/**
	 * Writes one double at the same index get reads, so set followed by get on equal indices
	 * returns value.
	 */
	@Override
	public void set(int rowIndex, int colIndex, double value) {
		double[] entry = { value };
		JCuda.cudaMemcpy(pointer.withByteOffset(Sizeof.DOUBLE
				* (transposed ? (rowIndex * rowDimension + colIndex)
						: (colIndex * rowDimension + rowIndex))), Pointer
				.to(entry), Sizeof.DOUBLE, cudaMemcpyKind.cudaMemcpyHostToDevice);
	}


	/**
	 * Frees this's current buffer, then adopts matrix's buffer, shape and flag; afterwards both
	 * objects share that buffer, so destroying either frees it for the other.
	 */
	@Override
	public void setTo(Matrix matrix) {
		destroy();
		CudaMatrix m = (CudaMatrix) matrix;
		this.pointer = m.pointer;
		this.rowDimension = m.rowDimension;
		this.colDimension = m.colDimension;
		this.transposed = m.transposed;
	}

	/**
	 * The transposed view's sumRows gives a 1 by n row for an n-row matrix, and transposing that
	 * yields n by 1.
	 */
	@Override
	public Matrix sumCols() {
		return this.transpose().sumRows().transpose();
	}

	// sums blocks of rows repeatedly until a single row remains
	@Override
	public Matrix sumRows() {
		// Each pass turns up to 512 rows into one partial row, e.g. 1056 rows give 3 partial rows
		// and a second pass gives 1; the result is 1 by the column count, and a zero-row matrix
		// takes a single pass.
		CudaMatrix sum = null;
		CudaMatrix matrix = transposed ? (CudaMatrix) copy() : this;
		while (true) {
			int outputrows = req(matrix.getRowDimension(), BLOCK_SIZE);
			sum = new CudaMatrix(outputrows, this.getColDimension());
			// The kernel reads the stored layout, so a transposed view is first copied and the
			// copy rewritten; this and the views sharing its storage keep their layout.
			matrix.resetTranspose(false);
			cuSumRok(matrix.pointer, sum.pointer, matrix.rowDimension,
					matrix.colDimension);
			// this is never freed here; the private copy and every intermediate sum are.
			if(matrix != this) matrix.destroy();
			if (outputrows == 1)
				return sum;
			matrix = sum;
		}
	}

	/**
	 * Multiplies a copy, whose buffer timesEquals then replaces with the product's.
	 */
	@Override
	public Matrix times(double s) {
		return copy().timesEquals(s);
	}

	@Override
	public Matrix times(Matrix m) {
		return copy().timesEquals(m);
	}

	/**
	 * Scales every stored entry, so no layout handling is needed.
	 */
	@Override
	public Matrix timesEquals(double s) {
		JCublas.cublasDscal(rowDimension * colDimension, s, pointer, 1);
		return this;
	}

	@Override
	public Matrix timesEquals(Matrix m) {
		// gemm with beta 0 never reads n, so fresh memory suffices; setTo then frees this's old
		// buffer, leaving earlier views of this without storage.
		CudaMatrix n = new CudaMatrix(getRowDimension(), m.getColDimension());
		n.gemm(this, m, 1, 0);
		setTo(n);
		return this;
	}

	/**
	 * Constant-time view: shares the buffer and flips only the flag, so changes through either
	 * show in both.
	 */
	@Override
	public Matrix transpose() {
		CudaMatrix m = new CudaMatrix(this);
		m.transposed = !transposed;
		return m;
	}

	/**
	 * Swaps the stored dimensions, then physically transposes the buffer. A vector needs no data
	 * move because its column-major order is the same either way, e.g. stored 1 by 5 and 5 by 1
	 * both list five values in sequence.
	 */
	private void resetTranspose(boolean setTransposed) {
		if (transposed != setTransposed) {
			int tmp = colDimension;
			colDimension = rowDimension;
			rowDimension = tmp;
			transposed = setTransposed;
			if (colDimension == 1 || rowDimension == 1)
				return;
			// The kernel never runs in place: it writes a temporary that is copied back, so the
			// buffer stays the one any views share.
			Pointer out = new Pointer();
			JCuda.cudaMalloc(out, Sizeof.DOUBLE * rowDimension * colDimension);
			// After the swap colDimension holds the old stored row count, so the kernel gets the
			// buffer's shape as it was written.
			cuTranspose(pointer, out, colDimension, rowDimension);
			JCuda.cudaMemcpy(pointer, out, Sizeof.DOUBLE * rowDimension
					* colDimension, cudaMemcpyKind.cudaMemcpyDeviceToDevice);
			JCuda.cudaFree(out);
		}
	}

	/**
	 * Repeats the matrix downward through the transpose's column replication; the result is a
	 * transposed view of a new buffer.
	 */
	@Override
	public Matrix replicateRows(int times) {
		return this.transpose().replicateCols(times).transpose();
	}

	@Override
	public Matrix replicateCols(int times) {
		// Allocated untransposed with the logical shape widened by times.
		CudaMatrix rep = new CudaMatrix(getRowDimension(), getColDimension()
				* times);
		CudaMatrix m = transposed ? (CudaMatrix) copy() : this;
		m.resetTranspose(false);
		// With column-major storage, repeating all columns is the same as repeating the whole
		// buffer times times, e.g. 3x2 with times 4 gives 3x8. A transposed view is first copied
		// and the copy brought to untransposed layout, so this keeps its own.
		cuRepCo(m.pointer, rep.pointer, colDimension * rowDimension, times);
		// Only a private copy is freed; this keeps its buffer.
		if (m != this)
			m.destroy();
		return rep;
	}

	/**
	 * Writes the stored values after the shape and flag, in place of the device pointer.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// The array holds rowDimension * colDimension doubles in storage order, so readObject can
		// restore the flag without transposing anything.
		out.defaultWriteObject();
		double[] data = new double[rowDimension * colDimension];
		JCuda.cudaMemcpy(Pointer.to(data), pointer, Sizeof.DOUBLE
				* data.length, cudaMemcpyKind.cudaMemcpyDeviceToHost);
		out.writeObject(data);
	}

	/**
	 * Copies the stored values into newly allocated device memory.
	 */
	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		// Fields come back first and data.length matches the stored shape as written; like every
		// device call here this needs the context created by prepare.
		in.defaultReadObject();
		double[] data = (double[]) in.readObject();
		pointer = new Pointer();
		JCublas.cublasAlloc(data.length, Sizeof.DOUBLE, pointer);
		JCublas.cublasSetVector(data.length, Sizeof.DOUBLE, Pointer.to(data),
				1, pointer, 1);
	}

	/**
	 * Produces CudaMatrix instances for code written against MatrixFactory; each method needs
	 * prepare to have run.
	 */
	public static class CudaMatrixFactory implements MatrixFactory {

		/**
		 * Returns uninitialized, untransposed device memory of the given height and width.
		 */
		@Override
		public Matrix newMatrix(int hei, int wid) {
			return new CudaMatrix(hei, wid);
		}

		@Override
		public Matrix newMatrix(double[][] array) {
			return new CudaMatrix(array);
		}

		/**
		 * Fills hei * wid entries from the shared generator with uniform doubles in (0, 1].
		 */
		@Override
		public Matrix randomMatrix(int hei, int wid) {
			CudaMatrix m = new CudaMatrix(hei, wid);
			JCurand.curandGenerateUniformDouble(rng, m.pointer, hei * wid);
			return m;
		}

	}

}
