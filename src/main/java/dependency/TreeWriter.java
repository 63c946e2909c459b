/*
 * Writes dependency trees as tab-separated ten-column lines with a blank line after each tree,
 * filling unused columns with underscores so that TreeReader can read them back.
 */
package dependency;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

public class TreeWriter {
	protected Writer writer;

	public TreeWriter(String path) throws IOException {
		writer = new FileWriter(path);
	}

	public TreeWriter(OutputStream out) {
		writer = new OutputStreamWriter(out);
	}

	public void write(DTree tree) throws IOException {
		String treeString = "";
		// Position 0 is skipped and the list position becomes the written id; a negative head is
		// written as "_", which TreeReader reads back as -1 with a null deprel.
		for (int i = 1; i < tree.tokens.size(); i++) {
			treeString += String
					.format("%d\t%s\t_\t%s\t_\t_\t%s\t%s\t_\t_%n", i,
							tree.tokens.get(i).form, tree.tokens.get(i).tag,
							tree.tokens.get(i).head >= 0 ? tree.tokens.get(i).head
									: "_",
							tree.tokens.get(i).deprel == null ? "_"
									: tree.tokens.get(i).deprel);
		}
		writer.write(treeString);
		writer.write("\n");
	}

	public void flush() throws IOException {
		writer.flush();
	}

	public void writeAll(List<DTree> trees) throws IOException {
		for (DTree tree : trees) {
			write(tree);
		}
		// write never flushes, so callers using it alone must call flush.
		flush();
	}

}
