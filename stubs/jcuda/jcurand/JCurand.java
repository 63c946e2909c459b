/*
 * Stand-in for the GPU: this machine has no NVIDIA device, so this class of the JCuda API is
 * written here, with only the members CudaMatrix calls, and computes on the host.
 */
package jcuda.jcurand;

import jcuda.Pointer;

public class JCurand {
	public static int curandCreateGenerator(curandGenerator generator, int rngType) {
		return 0;
	}

	public static int curandSetPseudoRandomGeneratorSeed(curandGenerator generator, long seed) {
		generator.random.setSeed(seed);
		return 0;
	}

	/**
	 * Fills n doubles uniform in (0, 1].
	 */
	public static int curandGenerateUniformDouble(curandGenerator generator, Pointer outputPtr, long n) {
		for (long i = 0; i < n; i++)
			outputPtr.set(i, 1 - generator.random.nextDouble());
		return 0;
	}

	public static int curandDestroyGenerator(curandGenerator generator) {
		return 0;
	}
}
