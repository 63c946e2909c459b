/*
 * Trains small OpenNLP sentence, token and tagger models and a parser model from seven annotated
 * sentences. It then runs DepTreeParser.main over a folder of XML files with an exclusion list and
 * checks the CoNLL trees written for each file. makeRes builds the resource folder that main
 * reads, and trees reads an output file back as rows of fields per sentence. A second test runs
 * main in a child JVM to check the exit status and message when the input folder does not exist.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import opennlp.tools.postag.POSTaggerFactory;
import opennlp.tools.postag.POSTaggerME;
import opennlp.tools.postag.WordTagSampleStream;
import opennlp.tools.sentdetect.SentenceDetectorFactory;
import opennlp.tools.sentdetect.SentenceDetectorME;
import opennlp.tools.sentdetect.SentenceSampleStream;
import opennlp.tools.tokenize.TokenSampleStream;
import opennlp.tools.tokenize.TokenizerFactory;
import opennlp.tools.tokenize.TokenizerME;
import opennlp.tools.util.CollectionObjectStream;
import opennlp.tools.util.TrainingParameters;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DepTreeParserTest {
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	// form_TAG_head_deprel per token
	static final String[] TRAIN = {
		"The_DT_2_det dog_NN_3_nsubj barks_VBZ_0_ROOT ._._3_P",
		"A_DT_2_det cat_NN_3_nsubj sleeps_VBZ_0_ROOT ._._3_P",
		"Tom_NNP_4_nsubj &_CC_1_cc Ann_NNP_1_conj see_VBP_0_ROOT the_DT_6_det dog_NN_4_dobj ._._4_P",
		"The_DT_2_det cat_NN_3_nsubj sees_VBZ_0_ROOT Tom_NNP_3_dobj ._._3_P",
		"Ann_NNP_2_nsubj likes_VBZ_0_ROOT the_DT_4_det cat_NN_2_dobj ._._2_P",
		"Mr._NNP_2_nn Tom_NNP_3_nsubj sleeps_VBZ_0_ROOT ._._3_P",
		"Tom_NNP_2_nsubj is_VBZ_0_ROOT <_SYM_2_dep Ann_NNP_3_dep >_SYM_2_dep ._._2_P" };
	
	/** Writes en-sent.bin, en-token.bin, en-pos-maxent.bin and ParserModel into dir. */
	static void makeRes(File dir) throws Exception {
		// Three parallel training lists, one line per sentence in each: plain sentence text for
		// the sentence detector, tokenized text for the tokenizer, and word_tag pairs for the
		// tagger.
		List<String> sents = new ArrayList<>(), toks = new ArrayList<>(), tags = new ArrayList<>();
		StringBuilder conll = new StringBuilder();
		// Each of the seven sentences is added five times, so every list ends with 35 lines and
		// the CoNLL text with 35 sentences.
		for (int r = 0; r < 5; r++)
			for (String s : TRAIN) {
				String sent = "", tok = "", tag = "";
				int i = 0;
				// Splitting on "_" gives form, tag, head and deprel; none of the training forms
				// contains "_", so each token yields exactly four fields.
				for (String t : s.split(" ")) {
					String[] f = t.split("_");
					// Tokens are joined by spaces except ".", which sticks to the word before it,
					// giving e.g. "The dog barks."
					sent += (i == 0 || f[0].equals(".") ? "" : " ") + f[0];
					// In the tokenizer sample a "." is preceded by <SPLIT> instead of a space, so
					// "barks<SPLIT>." teaches the tokenizer to cut a period off the word it
					// touches; the first token gets no prefix.
					tok += (i == 0 ? "" : f[0].equals(".") ? "<SPLIT>" : " ") + f[0];
					tag += (i == 0 ? "" : " ") + f[0] + "_" + f[1];
					// ++i makes token ids 1-based; the ten tab-separated columns put form in 2,
					// tag in 4, head in 7 and deprel in 8, with "_" elsewhere.
					conll.append(++i + "\t" + f[0] + "\t_\t" + f[1] + "\t_\t_\t" + f[2] + "\t" + f[3] + "\t_\t_\n");
				}
				// A blank line closes each sentence in the CoNLL text.
				conll.append("\n");
				sents.add(sent);
				toks.add(tok);
				tags.add(tag);
			}
		TrainingParameters tp = new TrainingParameters();
		// A cutoff of 0 keeps every feature, however rarely it occurs in this tiny corpus.
		tp.put(TrainingParameters.CUTOFF_PARAM, 0);
		tp.put(TrainingParameters.ITERATIONS_PARAM, 100);
		SentenceDetectorME.train("en", new SentenceSampleStream(new CollectionObjectStream<>(sents)),
				new SentenceDetectorFactory("en", true, null, null), tp).serialize(new File(dir, "en-sent.bin"));
		TokenizerME.train(new TokenSampleStream(new CollectionObjectStream<>(toks)),
				new TokenizerFactory("en", null, true, null), tp).serialize(new File(dir, "en-token.bin"));
		POSTaggerME.train("en", new WordTagSampleStream(new CollectionObjectStream<>(tags)), tp,
				new POSTaggerFactory()).serialize(new File(dir, "en-pos-maxent.bin"));
		File c = new File(dir, "train.conll");
		Files.writeString(c.toPath(), conll);
		// The parser model is trained from the CoNLL file by Parser.main in "train" mode and
		// written to ParserModel in the same folder.
		parser.Parser.main(new String[] { new File(dir, "ParserModel").getPath(), c.getPath(), "train" });
	}
	
	/**
	 * Non-empty lines are split on tabs and gathered into the current tree; a blank line closes
	 * it, and repeated blank lines add no empty trees.
	 */
	static List<List<String[]>> trees(File f) throws Exception {
		List<List<String[]>> trees = new ArrayList<>();
		List<String[]> tree = new ArrayList<>();
		for (String line : Files.readAllLines(f.toPath())) {
			if (!line.isEmpty()) tree.add(line.split("\t"));
			else if (!tree.isEmpty()) { trees.add(tree); tree = new ArrayList<>(); }
		}
		// Fails if the file does not end with a blank line after its last tree, because that tree
		// would still be pending here.
		assertTrue(tree.isEmpty());
		return trees;
	}
	
	@Test
	public void parsesEveryIncludedFileIntoOneTreePerSentence() throws Exception {
		// The out folder is not created by the test; the checks below read files main writes into
		// it.
		File res = tmp.newFolder("res"), in = tmp.newFolder("in"), out = new File(tmp.getRoot(), "out");
		makeRes(res);
		// The upper-case entity references are expected to come out as &, < and > in the parsed
		// forms, and the HEAD text counts as a sentence of its own.
		Files.writeString(new File(in, "a.xml").toPath(), "<DOC><HEAD>The dog</HEAD>\n<P>The dog barks. A cat sleeps.</P>\n"
				+ "<P>Tom &AMP; Ann see the dog.</P></DOC>");
		Files.writeString(new File(in, "b.xml").toPath(), "<T>Ann likes the cat.</T>\n<T>Tom is &LT; Ann &RT;.</T>\n");
		Files.writeString(new File(in, "c.xml").toPath(), "<T>The cat sees Tom.</T>");
		File excl = tmp.newFile("excl");
		// Naming c.xml in the exclusion file means no output file for it, as the last assertion
		// checks.
		Files.writeString(excl.toPath(), "c.xml\n");
		// Arguments are the resource folder with a trailing separator, the input folder, the
		// output folder and the exclusion file.
		DepTreeParser.main(new String[] { res.getPath() + File.separator, in.getPath(), out.getPath(), excl.getPath() });
		
		String[][] expect = { { "The dog", "The dog barks.", "A cat sleeps.", "Tom & Ann see the dog." },
				{ "Ann likes the cat.", "Tom is < Ann >." } };
		for (int k = 0; k < 2; k++) {
			List<List<String[]>> trees = trees(new File(out, k == 0 ? "a.xml" : "b.xml"));
			assertEquals(expect[k].length, trees.size());
			for (int s = 0; s < trees.size(); s++) {
				String forms = "";
				for (String[] t : trees.get(s)) {
					assertEquals(10, t.length);
					// The tag must be one seen in training, found by searching for "_TAG_" in the
					// joined training lines.
					assertTrue(t[3], String.join(" ", TRAIN).contains("_" + t[3] + "_"));
					assertTrue(t[6].matches("\\d+"));
					assertNotEquals("_", t[7]);
					forms += t[1];
				}
				// Forms are concatenated without spaces and compared with the expected sentence
				// stripped of spaces, so only the characters are checked, not where tokens split.
				assertEquals(expect[k][s].replace(" ", ""), forms);
			}
		}
		assertFalse(new File(out, "c.xml").exists());
	}
	
	@Test
	public void missingInputFolderExitsWithOne() throws Exception {
		File missing = new File(tmp.getRoot(), "nothing");
		// A separate JVM on the same class path lets the test read the exit status; stderr is
		// merged so the message shows up in the captured output.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "DepTreeParser", "res/", missing.getPath(),
				tmp.getRoot().getPath() + "/out").redirectErrorStream(true).start();
		String said = new String(p.getInputStream().readAllBytes());
		assertEquals(1, p.waitFor());
		// The message must name the absolute path even though a relative-looking path could be
		// passed.
		assertTrue(said, said.contains("Cannot open location: " + missing.getAbsolutePath()));
	}
}
