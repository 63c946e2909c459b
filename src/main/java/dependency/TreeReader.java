/*
 * Parses dependency trees from ten-column text lines, one tree per block, and serves them as an
 * iterator. Each next() call consumes lines until it reaches one without exactly ten fields, so a
 * blank line separates trees. readAll and readTree both drive next() and absorb its null results.
 * The scanner may come from a file path, a stream or a ready Scanner.
 */
package dependency;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

public class TreeReader implements Iterator<DTree> {
	Scanner scanner;

	public static DTree readTree(String txt) {
		TreeReader reader = new TreeReader(new Scanner(txt));
		if (reader.hasNext())
			return reader.next();
		else
			return null;
	}

	public TreeReader(String path) throws FileNotFoundException {
		scanner = new Scanner(new File(path));
	}

	public TreeReader(InputStream input) {
		scanner = new Scanner(input);
	}

	public TreeReader(Scanner scanner) {
		this.scanner = scanner;
	}

	@Override
	public boolean hasNext() {
		if (scanner == null)
			return false;
		return scanner.hasNext();
	}

	@Override
	public DTree next() {
		ArrayList<String> tokens = new ArrayList<String>();
		ArrayList<String> tags = new ArrayList<String>();
		ArrayList<Integer> heads = new ArrayList<Integer>();
		ArrayList<String> deprels = new ArrayList<String>();
		String[] line;

		// Splitting on every single whitespace character means a blank line yields one field and
		// ends the tree, and so does a line with doubled separators.
		while (scanner.hasNext()) {
			// [0]id [1]form [2]lemma [3]gppos [4]ppos [5]feats [6]dhead
			// [7]ddeprel [8]phead [9]pdeprel
			line = scanner.nextLine().split("\\s");
			// too short, end of dependency tree or something wrong.
			if (line.length != 10) {
				break;
			}

			tokens.add(line[1]);
			tags.add(line[3]);
			// The ninth column's head and deprel take precedence; the seventh column is used only
			// when the ninth is not all digits, such as "_".
			if (line[8].matches("\\d+")) {
				heads.add(Integer.parseInt(line[8]));
				deprels.add(line[9]);
			} else if (line[6].matches("\\d+")) {
				heads.add(Integer.parseInt(line[6]));
				deprels.add(line[7]);
			} else { // no head given
				heads.add(-1);
				deprels.add(null);
			}
		}
		// This is returned when no ten-field line came before the break, for example on
		// consecutive blank lines.
		if (tokens.isEmpty()) {
			return null;
		}
		int[] headsarray = new int[heads.size()];
		for (int i = 0; i < headsarray.length; i++) {
			headsarray[i] = heads.get(i);
		}
		return new DTree(tokens.toArray(new String[] {}),
				tags.toArray(new String[] {}), headsarray, deprels
						.toArray(new String[] {}));
	}

	public List<DTree> readAll() {
		ArrayList<DTree> list = new ArrayList<DTree>();
		DTree next;
		while (hasNext()) {
			next = next();
			if (next != null) {
				list.add(next);
			}
		}
		return list;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException(
				"Do not try to remove DTrees from input stream.");
	}
}
