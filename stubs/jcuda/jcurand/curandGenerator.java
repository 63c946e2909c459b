/*
 * Stand-in for the GPU: this machine has no NVIDIA device, so this class of the JCuda API is
 * written here, with only the members CudaMatrix calls, and computes on the host.
 */
package jcuda.jcurand;

import java.util.Random;

public class curandGenerator {
	Random random = new Random();
}
