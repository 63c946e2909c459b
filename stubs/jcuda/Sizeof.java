/*
 * Stand-in for the GPU: this machine has no NVIDIA device, so this class of the JCuda API is
 * written here, with only the members CudaMatrix calls, and computes on the host.
 */
package jcuda;

public class Sizeof {
	public static final int INT = 4;
	public static final int FLOAT = 4;
	public static final int DOUBLE = 8;
	public static final int POINTER = 8;
}
