/*
 * Stand-in for the GPU: this machine has no NVIDIA device, so this class of the JCuda API is
 * written here, with only the members CudaMatrix calls, and computes on the host.
 */
package jcuda.runtime;

import jcuda.Pointer;
import jcuda.Sizeof;

public class JCuda {
	public static int cudaMalloc(Pointer devPtr, long size) {
		devPtr.allocate(size);
		return 0;
	}

	/**
	 * The memory stays with whatever still points at it.
	 */
	public static int cudaFree(Pointer devPtr) {
		return 0;
	}

	public static int cudaMemcpy(Pointer dst, Pointer src, long count, int kind) {
		return cudaMemcpy2D(dst, count, src, count, count, 1, kind);
	}

	/**
	 * Copies height rows of width bytes, each row starting pitch bytes after the one before.
	 */
	public static int cudaMemcpy2D(Pointer dst, long dpitch, Pointer src, long spitch, long width, long height, int kind) {
		for (long row = 0; row < height; row++)
			for (long i = 0; i < width / Sizeof.DOUBLE; i++)
				dst.set(row * dpitch / Sizeof.DOUBLE + i, src.get(row * spitch / Sizeof.DOUBLE + i));
		return 0;
	}
}
