/*
 * Stand-in for the GPU: this machine has no NVIDIA device, so this class of the JCuda API is
 * written here, with only the members CudaMatrix calls, and computes on the host.
 */
package jcuda.runtime;

public class cudaMemcpyKind {
	public static final int cudaMemcpyHostToHost = 0;
	public static final int cudaMemcpyHostToDevice = 1;
	public static final int cudaMemcpyDeviceToHost = 2;
	public static final int cudaMemcpyDeviceToDevice = 3;
}
