// Kernels that CudaMatrix.prepare loads from cuma.cubin. Build on the machine with the GPU, in the
// folder the program runs in: nvcc -cubin -o cuma.cubin src/main/cuda/cuma.cu
// Matrices are column-major arrays of doubles; the host stand-in in stubs/jcuda/driver/JCudaDriver
// computes the same per thread.

#define ROWS_PER_BLOCK 512

// One thread per entry: random[i] becomes 1 when the perturbed activity is above 0.5, else 0.
extern "C" __global__ void samplek(double *activity, double *random, double perturbation, int size)
{
	int i = blockIdx.x * blockDim.x + threadIdx.x;
	if (i < size)
		random[i] = activity[i] + perturbation * (random[i] - 0.5) > 0.5 ? 1 : 0;
}

// One thread per entry, in place.
extern "C" __global__ void logistik(double *a, int size)
{
	int i = blockIdx.x * blockDim.x + threadIdx.x;
	if (i < size)
		a[i] = 1 / (1 + exp(-a[i]));
}

// out (cols x rows) is the transpose of the rows x cols matrix in; in and out must not overlap.
extern "C" __global__ void transposek(double *in, double *out, int rows, int cols)
{
	int r = blockIdx.x * blockDim.x + threadIdx.x;
	int c = blockIdx.y * blockDim.y + threadIdx.y;
	if (r < rows && c < cols)
		out[(long) r * cols + c] = in[(long) c * rows + r];
}

// Grid ceil(rows/512) x ceil(cols/32), block 32 x 32: row blockIdx.x of out (ceil(rows/512) x cols)
// is the sum of rows 512*blockIdx.x to 512*blockIdx.x+511 of in; thread x of the first block row
// sums one column.
extern "C" __global__ void sumRok(double *in, double *out, int rows, int cols)
{
	int c = blockIdx.y * blockDim.x + threadIdx.x;
	int outrows = (rows - 1) / ROWS_PER_BLOCK + 1;
	if (threadIdx.y != 0 || c >= cols)
		return;
	double sum = 0;
	for (int r = blockIdx.x * ROWS_PER_BLOCK; r < rows && r < (blockIdx.x + 1) * ROWS_PER_BLOCK; r++)
		sum += in[(long) c * rows + r];
	out[(long) c * outrows + blockIdx.x] = sum;
}

// The same across columns. Grid ceil(rows/32) x ceil(cols/512), block 32 x 32: column blockIdx.y
// of out (rows x ceil(cols/512)) is the sum of columns 512*blockIdx.y to 512*blockIdx.y+511 of in.
extern "C" __global__ void sumCok(double *in, double *out, int rows, int cols)
{
	int r = blockIdx.x * blockDim.x + threadIdx.x;
	if (threadIdx.y != 0 || r >= rows)
		return;
	double sum = 0;
	for (int c = blockIdx.y * ROWS_PER_BLOCK; c < cols && c < (blockIdx.y + 1) * ROWS_PER_BLOCK; c++)
		sum += in[(long) c * rows + r];
	out[(long) blockIdx.y * rows + r] = sum;
}

// out holds nrep copies of the size values of in, one after another; one thread per value of in.
extern "C" __global__ void repCok(double *in, double *out, int size, int nrep)
{
	int i = blockIdx.x * blockDim.x + threadIdx.x;
	if (i < size)
		for (int k = 0; k < nrep; k++)
			out[(long) k * size + i] = in[i];
}
