/*
 * Drives StanfordTaggerConverter's modes on a three-sentence CoNLL fixture. "convert" writes
 * form_TAG lines to a .stanford file, "generate" splits the sentences into numbered training and
 * testing files, and "merge" reads tagged output files back into CoNLL. in() copies the fixture
 * into a temporary folder, so the files each mode writes beside its input land there. Merge runs
 * in a child JVM whose working directory is the temporary folder.
 */
package dependency;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StanfordTaggerConverterTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	String in() throws Exception {
		Path p = tmp.getRoot().toPath().resolve("in.conll");
		// Outputs are named after the input path, so copying keeps them out of src/test/resources.
		Files.copy(Path.of("src/test/resources/dependency/three.conll"), p);
		return p.toString();
	}

	static String read(File f) throws Exception {
		return Files.readString(f.toPath());
	}

	@Test
	public void convertWritesFormTagLines() throws Exception {
		String in = in();
		StanfordTaggerConverter.main(new String[] {"-m", "convert", "-i", in});
		// Index 2 is the third sentence, one line of form_TAG pairs.
		assertEquals("He_PRP ran_VBD as_IN fast_RB as_IN he_PRP could_MD ._.",
				read(new File(in + ".stanford")).split("\n")[2]);
	}

	@Test
	public void doubledBlankLinesAreSkipped() throws Exception {
		Path p = tmp.getRoot().toPath().resolve("dbl.conll");
		// Tripling every blank-line separator leaves two empty lines between sentences, which must
		// not count as sentences.
		Files.writeString(p, read(new File(in())).replace("\n\n", "\n\n\n"));
		String in = p.toString(), xv = tmp.getRoot() + "/xv";
		StanfordTaggerConverter.main(new String[] {"-m", "convert", "-i", in});
		// Still three lines, one per sentence.
		assertEquals(3, read(new File(in + ".stanford")).split("\n").length);
		StanfordTaggerConverter.main(new String[] {"-m", "generate", "-i", in, "-o", xv, "-n", "2"});
		assertEquals("He ran as fast as he could .\n", read(new File(xv + ".testing.2")));
	}

	@Test
	public void generateSplitsIntoPairs() throws Exception {
		String in = in(), xv = tmp.getRoot() + "/xv";
		// "g" is accepted as the generate mode, and "-n 2" asks for two training and testing
		// pairs.
		StanfordTaggerConverter.main(new String[] {"-m", "g", "-i", in, "-o", xv, "-n", "2"});
		// Chunks hold 3/2+1 = 2 sentences: the first two test in pair 1, the third in pair 2.
		assertEquals("He ran as fast as he could .\n", read(new File(xv + ".testing.2")));
		// The training file of pair 2 holds the first two sentences, so it starts with the first.
		assertTrue(read(new File(xv + ".training.2")).startsWith("No_RB ,_, it_PRP"));
		// The testing file of pair 1 holds the first two sentences, one per line.
		assertEquals(2, read(new File(xv + ".testing.1")).split("\n").length);
		assertEquals("He_PRP ran_VBD as_IN fast_RB as_IN he_PRP could_MD ._.\n", read(new File(xv + ".training.1")));
	}

	@Test
	public void mergeReadsOutputFilesOfWorkingDirectory() throws Exception {
		String in = in();
		File dir = tmp.getRoot();
		// The tagged files change some tags (No_UH, Black_JJ, as_RB), so the merged CoNLL shows
		// the tags come from these files and heads and deprels from the input.
		Files.writeString(new File(dir, "output.1").toPath(), "No_UH ,_, it_PRP was_VBD n't_RB Black_JJ Monday_NNP ._.\n"
				+ "In_IN all_DT these_DT long_JJ years_NNS people_NNS have_VBP often_RB changed_VBN ._.\n");
		Files.writeString(new File(dir, "output.2").toPath(), "He_PRP ran_VBD as_RB fast_RB as_IN he_PRP could_MD ._.\n");
		// merge opens output.N relative to the process's working directory, so it runs in a child JVM.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "dependency.StanfordTaggerConverter", "-m", "merge",
				"-i", in, "-o", "m").directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		// Two output files were read, one per chunk.
		assertTrue(out.contains("Merged 2 chunks"));
		String[] lines = read(new File(dir, "m.conll")).split("\n");
		// Tag UH from output.1, with head 4 and ADV still taken from the input.
		assertEquals("1\tNo\t_\tUH\t_\t_\t4\tADV\t_\t_", lines[0]);
		assertEquals("6\tBlack\t_\tJJ\t_\t_\t7\tNAME\t_\t_", lines[5]);
		assertEquals("3\tas\t_\tRB\t_\t_\t4\tAMOD\t_\t_", lines[22]);

		// A delimiter of two characters is cut off whole.
		for (int i = 1; i <= 2; i++) {
			Path o = new File(dir, "output." + i).toPath();
			// Doubling every "_" turns "No_UH" into "No__UH", which only splits right with "-d
			// __".
			Files.writeString(o, Files.readString(o).replace("_", "__"));
		}
		p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "dependency.StanfordTaggerConverter", "-m", "merge",
				"-i", in, "-o", "m2", "-d", "__").directory(dir).redirectErrorStream(true).start();
		assertEquals(0, p.waitFor());
		// The same first line as before, so the two-character delimiter was removed in full.
		assertEquals("1\tNo\t_\tUH\t_\t_\t4\tADV\t_\t_", read(new File(dir, "m2.conll")).split("\n")[0]);
	}
}
