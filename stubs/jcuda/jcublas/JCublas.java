/*
 * Stand-in for the GPU: this machine has no NVIDIA device, so this class of the JCuda API is
 * written here, with only the members CudaMatrix calls, and computes on the host.
 */
package jcuda.jcublas;

import jcuda.Pointer;

/**
 * The legacy cuBLAS calls, on column-major matrices.
 */
public class JCublas {
	public static int cublasInit() {
		return 0;
	}

	public static int cublasShutdown() {
		return 0;
	}

	public static int cublasAlloc(int n, int elemSize, Pointer ptr) {
		ptr.allocate((long) n * elemSize);
		return 0;
	}

	public static int cublasSetVector(int n, int elemSize, Pointer x, int incx, Pointer y, int incy) {
		for (int i = 0; i < n; i++)
			y.set((long) i * incy, x.get((long) i * incx));
		return 0;
	}

	public static void cublasDaxpy(int n, double alpha, Pointer x, int incx, Pointer y, int incy) {
		for (int i = 0; i < n; i++)
			y.set((long) i * incy, y.get((long) i * incy) + alpha * x.get((long) i * incx));
	}

	public static void cublasDscal(int n, double alpha, Pointer x, int incx) {
		for (int i = 0; i < n; i++)
			x.set((long) i * incx, alpha * x.get((long) i * incx));
	}

	/**
	 * C = alpha op(A) op(B) + beta C, with op(A) m x k, op(B) k x n and C m x n.
	 */
	public static void cublasDgemm(char transa, char transb, int m, int n, int k, double alpha, Pointer A, int lda,
			Pointer B, int ldb, double beta, Pointer C, int ldc) {
		boolean ta = Character.toLowerCase(transa) != 'n', tb = Character.toLowerCase(transb) != 'n';
		double[] result = new double[m * n];
		for (int j = 0; j < n; j++)
			for (int i = 0; i < m; i++) {
				double sum = 0;
				for (int l = 0; l < k; l++)
					sum += A.get(ta ? (long) i * lda + l : (long) l * lda + i)
							* B.get(tb ? (long) l * ldb + j : (long) j * ldb + l);
				result[j * m + i] = alpha * sum + (beta == 0 ? 0 : beta * C.get((long) j * ldc + i));
			}
		for (int j = 0; j < n; j++)
			for (int i = 0; i < m; i++)
				C.set((long) j * ldc + i, result[j * m + i]);
	}
}
