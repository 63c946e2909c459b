/*
 * Stand-in for the GPU: this machine has no NVIDIA device, so this class of the JCuda API is
 * written here, with only the members CudaMatrix calls, and computes on the host.
 */
package jcuda;

/**
 * Device memory is a plain array of doubles; a pointer is that array and a byte offset into it.
 * Host pointers wrap the Java array they are made from, so copies into them are seen there.
 */
public class Pointer {
	Object array;
	long byteOffset;

	public Pointer() {
	}

	private Pointer(Object array, long byteOffset) {
		this.array = array;
		this.byteOffset = byteOffset;
	}

	public static Pointer to(double[] values) {
		return new Pointer(values, 0);
	}

	public static Pointer to(Pointer[] pointers) {
		return new Pointer(pointers, 0);
	}

	/**
	 * The new pointer shares this one's memory.
	 */
	public Pointer withByteOffset(long byteOffset) {
		return new Pointer(array, this.byteOffset + byteOffset);
	}

	/**
	 * Points this at newly allocated memory of the given size; for cudaMalloc and cublasAlloc.
	 */
	public void allocate(long bytes) {
		array = new double[(int) ((bytes + Sizeof.DOUBLE - 1) / Sizeof.DOUBLE)];
		byteOffset = 0;
	}

	/**
	 * The value a kernel parameter set from this pointer carries: a pointer or a double.
	 */
	public Object parameter() {
		return array instanceof Pointer[] ? ((Pointer[]) array)[0] : ((double[]) array)[0];
	}

	public double get(long index) {
		return ((double[]) array)[(int) (byteOffset / Sizeof.DOUBLE + index)];
	}

	public void set(long index, double value) {
		((double[]) array)[(int) (byteOffset / Sizeof.DOUBLE + index)] = value;
	}
}
