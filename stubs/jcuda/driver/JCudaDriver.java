/*
 * Stand-in for the GPU: this machine has no NVIDIA device, so this class of the JCuda API is
 * written here, with only the members CudaMatrix calls, and computes on the host.
 */
package jcuda.driver;

import java.util.HashMap;
import java.util.Map;

import jcuda.Pointer;

/**
 * The kernels of src/main/cuda/cuma.cu, each run once for every thread of its launch.
 */
public class JCudaDriver {
	private static final Map<String, CUfunction.Kernel> KERNELS = new HashMap<>();

	static {
		KERNELS.put("samplek", (bx, by, tx, ty, dx, dy, p) -> {
			Pointer activity = (Pointer) p[0], random = (Pointer) p[1];
			double perturbation = (Double) p[2];
			int i = bx * dx + tx;
			if (i < (Integer) p[3])
				random.set(i, activity.get(i) + perturbation * (random.get(i) - 0.5) > 0.5 ? 1 : 0);
		});
		KERNELS.put("logistik", (bx, by, tx, ty, dx, dy, p) -> {
			Pointer a = (Pointer) p[0];
			int i = bx * dx + tx;
			if (i < (Integer) p[1])
				a.set(i, 1 / (1 + Math.exp(-a.get(i))));
		});
		KERNELS.put("transposek", (bx, by, tx, ty, dx, dy, p) -> {
			Pointer in = (Pointer) p[0], out = (Pointer) p[1];
			int rows = (Integer) p[2], cols = (Integer) p[3];
			int r = bx * dx + tx, c = by * dy + ty;
			if (r < rows && c < cols)
				out.set((long) r * cols + c, in.get((long) c * rows + r));
		});
		KERNELS.put("sumRok", (bx, by, tx, ty, dx, dy, p) -> {
			Pointer in = (Pointer) p[0], out = (Pointer) p[1];
			int rows = (Integer) p[2], cols = (Integer) p[3];
			int c = by * dx + tx, outrows = (rows - 1) / 512 + 1;
			if (ty != 0 || c >= cols)
				return;
			double sum = 0;
			for (int r = bx * 512; r < rows && r < bx * 512 + 512; r++)
				sum += in.get((long) c * rows + r);
			out.set((long) c * outrows + bx, sum);
		});
		KERNELS.put("repCok", (bx, by, tx, ty, dx, dy, p) -> {
			Pointer in = (Pointer) p[0], out = (Pointer) p[1];
			int size = (Integer) p[2], nrep = (Integer) p[3];
			int i = bx * dx + tx;
			if (i < size)
				for (int k = 0; k < nrep; k++)
					out.set((long) k * size + i, in.get(i));
		});
	}

	public static int cuInit(int flags) {
		return 0;
	}

	public static int cuDeviceGet(CUdevice device, int ordinal) {
		return 0;
	}

	public static int cuCtxCreate(CUcontext context, int flags, CUdevice device) {
		return 0;
	}

	public static int cuCtxSynchronize() {
		return 0;
	}

	public static int cuModuleLoad(CUmodule module, String fname) {
		return 0;
	}

	/**
	 * A name missing from the map leaves body null and still returns 0, where the driver reports
	 * an error; here the failure shows only at launch.
	 */
	public static int cuModuleGetFunction(CUfunction function, CUmodule module, String name) {
		function.name = name;
		function.body = KERNELS.get(name);
		return 0;
	}

	public static int cuParamSetSize(CUfunction function, int numbytes) {
		return 0;
	}

	public static int cuFuncSetBlockShape(CUfunction function, int x, int y, int z) {
		function.blockX = x;
		function.blockY = y;
		function.blockZ = z;
		return 0;
	}

	public static int align(int value, int alignment) {
		return (value + alignment - 1) & ~(alignment - 1);
	}

	public static int cuParamSetv(CUfunction function, int offset, Pointer value, int numbytes) {
		function.parameters.put(offset, value.parameter());
		return 0;
	}

	public static int cuParamSeti(CUfunction function, int offset, int value) {
		function.parameters.put(offset, value);
		return 0;
	}

	/**
	 * Runs each thread in turn on the calling thread, ignoring blockZ, and returns only when all
	 * are done, unlike a real launch, which is asynchronous.
	 */
	public static int cuLaunchGrid(CUfunction function, int gridWidth, int gridHeight) {
		if (function.body == null)
			throw new UnsupportedOperationException("No kernel body for " + function.name);
		Object[] p = function.parameters.values().toArray();
		for (int bx = 0; bx < gridWidth; bx++)
			for (int by = 0; by < gridHeight; by++)
				for (int tx = 0; tx < function.blockX; tx++)
					for (int ty = 0; ty < function.blockY; ty++)
						function.body.run(bx, by, tx, ty, function.blockX, function.blockY, p);
		return 0;
	}
}
