/*
 * Stand-in for the GPU: this machine has no NVIDIA device, so this class of the JCuda API is
 * written here, with only the members CudaMatrix calls, and computes on the host.
 */
package jcuda.driver;

import java.util.TreeMap;

/**
 * A kernel of the module: its body, the block shape and the parameters set for its next launch.
 */
public class CUfunction {
	String name;
	Kernel body;
	int blockX = 1, blockY = 1, blockZ = 1;
	TreeMap<Integer, Object> parameters = new TreeMap<>();

	/**
	 * The body one thread of the kernel runs, given its block and thread indices and the
	 * parameters in the order of their offsets.
	 */
	interface Kernel {
		void run(int blockIdxX, int blockIdxY, int threadIdxX, int threadIdxY, int blockDimX, int blockDimY, Object[] p);
	}
}
