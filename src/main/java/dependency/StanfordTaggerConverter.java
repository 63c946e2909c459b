/*
 * Moves tagged sentences between the project's tree format and the Stanford tagger's line format,
 * where each line holds one sentence as space-separated form-delim-tag items. The nested writers
 * and reader override only write or next of TreeWriter and TreeReader. The mode chosen in main
 * (convert, generate or merge) runs one of three pipelines: convert the whole training file, split
 * it into cross-validation training/testing pairs, or read the tagger's output files back and copy
 * their tags into the original trees. delim is static state shared by every step and is set from
 * the command line before any mode runs.
 */
package dependency;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Scanner;

public class StanfordTaggerConverter {
	
	/**
	 * Read by both writers, the output reader and merge; only main changes it, through -d.
	 */
	private static String delim = "_";
	
	static class StanfordTrainTreeWriter extends TreeWriter {

		public StanfordTrainTreeWriter(OutputStream out) {
			super(out);
		}
		
		public StanfordTrainTreeWriter(String path) throws IOException {
			super(path);
		}
		
		@Override
		public void write(DTree tree) throws IOException {
			String treeString = "";
			// Starts at 1 to skip the root token.
			for(int i = 1; i<tree.tokens.size(); i++) {
				treeString += (i==1?"":" ")+tree.tokens.get(i).form+delim+tree.tokens.get(i).tag;
			}
			writer.write(treeString);
			writer.write("\n");
		}
	}
	
	static class StanfordTestTreeWriter extends TreeWriter {

		public StanfordTestTreeWriter(OutputStream out) {
			super(out);
		}
		
		public StanfordTestTreeWriter(String path) throws IOException {
			super(path);
		}
		
		@Override
		public void write(DTree tree) throws IOException {
			String treeString = "";
			// Writes forms only, so the testing file is untagged input for the tagger.
			for(int i = 1; i<tree.tokens.size(); i++) {
				treeString += (i==1?"":" ")+tree.tokens.get(i).form;
			}
			writer.write(treeString);
			writer.write("\n");
		}
	}
	
	static class StanfordOutputReader extends TreeReader {

		public StanfordOutputReader(String path) throws FileNotFoundException {
			super(path);
		}

		public StanfordOutputReader(InputStream input) {
			super(input);
		}

		public StanfordOutputReader(Scanner scanner) {
			super(scanner);
		}

		@Override
		public DTree next() {
			// Splits on single whitespace characters, so each item becomes one token of a new
			// DTree without heads.
			String[] line = scanner.nextLine().split("\\s");
			String[] forms = new String[line.length];
			String[] tags = new String[line.length];
			for(int i = 0; i<line.length; i++) {
				// delim is taken literally. The tag follows the last delim, as in merge, so "a_b_NN"
				// gives form "a_b" and tag "NN"; an item without delim is both form and tag.
				int split = line[i].lastIndexOf(delim);
				forms[i] = split < 0 ? line[i] : line[i].substring(0, split);
				tags[i] = split < 0 ? line[i] : line[i].substring(split+delim.length());
			}
			return new DTree(forms, tags);
		}
		
	}
	
	static void convertToStanford(String trainfile) throws IOException {
		TreeReader tr = new TreeReader(trainfile);
		TreeWriter tw = new StanfordTrainTreeWriter(trainfile+".stanford");
		int count = 0;
		System.out.println("Converting training file to stanford format...");
		while(tr.hasNext()){
			// A doubled blank line reads as a null tree, which is skipped.
			DTree tree = tr.next();
			if(tree == null) continue;
			tw.write(tree);
			count++;
		}
		// Flushes before closing the writer's underlying stream.
		tw.flush();
		tw.writer.close();
		tr.scanner.close();
		System.out.println("Converted "+count+" sentences.");
	}

	static void generateXValidationPairs(String trainfile, String prefix, int chunks) throws IOException {
		int count = 0;
		TreeReader tr = new TreeReader(trainfile);
		while(tr.hasNext()) {
			// Null trees from doubled blank lines are not counted, matching how the split loop
			// below numbers trees.
			if(tr.next() != null) count++;
		}
		tr.scanner.close();
		System.out.println("Generating cross validation data...");
		for(int i = 0; i<chunks; i++) {
			// Chunk size is count/chunks+1: 10 trees in 3 chunks give size 4 and ranges [0,4),
			// [4,8), [8,12), so the last chunk tests 2 trees. Each tree is tested in exactly one
			// chunk. A chunks value of 0 throws ArithmeticException.
			int start = (count/chunks+1)*i;
			int end = (count/chunks+1)*(i+1);
			// The training file is read again for each chunk, so it is read chunks+1 times in
			// total.
			tr = new TreeReader(trainfile);
			TreeWriter twtraining = new StanfordTrainTreeWriter(prefix+".training."+(i+1));
			TreeWriter twtesting = new StanfordTestTreeWriter(prefix+".testing."+(i+1));
			int n = 0;
			while(tr.hasNext()) {
				DTree tree = tr.next();
				if(tree == null) continue;
				if(n>=start && n<end) 
					twtesting.write(tree);
				else
					twtraining.write(tree);
				n++;
			}
			tr.scanner.close();
			twtraining.flush();
			twtraining.writer.close();
			twtesting.flush();
			twtesting.writer.close();
		}
		System.out.println("Divided "+count+" sentences in "+chunks+" chunks.");
	}
	
	static void mergeXValidationData(String trainfile, String prefix) throws IOException {
		TreeReader tr = new TreeReader(trainfile);
		TreeWriter tw = new TreeWriter(prefix+".conll");
		int i = 1;
		// Tagger output is read from output.1, output.2 and so on in the working directory, in
		// that order. Their items must follow the training file's token order across all chunks.
		Scanner s = new Scanner(new FileInputStream("output."+i));
		while(tr.hasNext()){
			DTree tree = tr.next();
			if(tree == null) continue;
			for(Token t:tree.tokens()) {
				// When one output file has no items left, the next numbered file is opened; a
				// missing file throws FileNotFoundException.
				while(!s.hasNext()) {
					s.close();
					s = new Scanner(new FileInputStream("output."+(++i)));
				}
				String item = s.next();
				// lastIndexOf keeps a delimiter inside the form, and the tag starts after the whole
				// delimiter. A token without delim makes substring throw.
				int split = item.lastIndexOf(delim);
				// A form mismatch means the output and training files are out of step, so merging
				// stops.
				if(!t.form.equals(item.substring(0, split)))
					throw new RuntimeException("O no: "+item+" is not referring to "+t.form);
				t.setTag(item.substring(split+delim.length()));
			}
			tw.write(tree);
		}
		s.close();
		tw.flush();
		tw.writer.close();
		tr.scanner.close();
		// i is the number of output files opened.
		System.out.println("Merged "+i+" chunks for cross validation.");
	}

	public static void main(String[] args) {
		String mode = "convert";
		String input = "input.conll";
		String output = "xvalidation";
		int chunks = 5;
		try {
			for(int i=0; i<args.length; i++) {
				// Each flag consumes the next argument; unknown arguments are ignored.
				if(args[i].equals("-m")) mode = args[++i];
				else if(args[i].equals("-i")) input = args[++i];
				else if(args[i].equals("-o")) output = args[++i];
				else if(args[i].equals("-d")) delim = args[++i];
				else if(args[i].equals("-n")) chunks = Integer.parseInt(args[++i]);
			}
			
			// Modes match case-insensitively by full name or first letter; any other mode does
			// nothing.
			if(mode.toLowerCase().equals("convert") || mode.toLowerCase().equals("c"))
				convertToStanford(input);
			else if (mode.toLowerCase().equals("generate") || mode.toLowerCase().equals("g"))
				generateXValidationPairs(input, output, chunks);
			else if (mode.toLowerCase().equals("merge") || mode.toLowerCase().equals("m"))
				mergeXValidationData(input, output);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

}
