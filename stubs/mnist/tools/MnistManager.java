/*
 * Stand-in for the MNIST reading tools that DigitRecognitionTest uses: no registry serves them,
 * so this small replacement reads the standard IDX files with only the members the project calls.
 */
package mnist.tools;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads an IDX image file (magic 2051, count, rows, cols, one byte a pixel) together with its
 * IDX label file (magic 2049, count, one byte a label). Images and labels are counted from 1.
 */
public class MnistManager {

	/**
	 * One IDX file: its header and a cursor over its items.
	 */
	public static class MnistDbFile {
		private final RandomAccessFile file;
		private final int count;
		private final int itemSize;
		private final long headerSize;

		MnistDbFile(String name, int magic, int dimensions) throws IOException {
			file = new RandomAccessFile(name, "r");
			if (file.readInt() != magic) {
				file.close();
				throw new IOException("Not an IDX file of magic number " + magic + ": " + name);
			}
			count = file.readInt();
			int size = 1;
			for (int i = 0; i < dimensions; i++)
				size *= file.readInt();
			itemSize = size;
			headerSize = 8 + 4L * dimensions;
		}

		public int getCount() {
			return count;
		}

		void setCurrent(int index) throws IOException {
			file.seek(headerSize + (long) (index - 1) * itemSize);
		}
	}

	private final MnistDbFile images, labels;
	private final int rows, cols;

	public MnistManager(String imagesFile, String labelsFile) throws IOException {
		images = new MnistDbFile(imagesFile, 2051, 2);
		labels = new MnistDbFile(labelsFile, 2049, 0);
		images.file.seek(8);
		rows = images.file.readInt();
		cols = images.file.readInt();
		setCurrent(1);
	}

	public MnistDbFile getImages() {
		return images;
	}

	/**
	 * Picks image and label index, counted from 1.
	 */
	public void setCurrent(int index) throws IOException {
		images.setCurrent(index);
		labels.setCurrent(index);
	}

	/**
	 * Returns the current image as rows of pixel values 0..255 and moves on to the next.
	 */
	public int[][] readImage() throws IOException {
		int[][] image = new int[rows][cols];
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols; c++)
				image[r][c] = images.file.readUnsignedByte();
		return image;
	}

	/**
	 * Returns the current label and moves on to the next.
	 */
	public int readLabel() throws IOException {
		return labels.file.readUnsignedByte();
	}
}
