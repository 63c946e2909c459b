/*
 * Stand-in for the GPU: this machine has no NVIDIA device, so this class of the JCuda API is
 * written here, with only the members CudaMatrix calls, and computes on the host.
 */
package jcuda.jcurand;

public class curandRngType {
	public static final int CURAND_RNG_PSEUDO_DEFAULT = 100;
}
