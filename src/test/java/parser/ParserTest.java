/*
 * Exercises the dependency parser end to end on data/sample.conll. It covers training and parsing
 * through both main methods, parsing with the shipped model, the usage message, writing and
 * reading a model, form features for rare and unseen words, and arc-eager transition rules. Parse
 * input is the sample with heads and relations blanked, and each parse writes to the input path
 * plus ".output", which headAccuracy compares with the gold trees.
 */
package parser;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import galtedor.util.Stdout;
import org.junit.rules.TemporaryFolder;

import dependency.DTree;
import dependency.TreeReader;
import galtedor.util.classify.classifiers.LiblinearClassifier;
import parser.features.InputFormFeature;
import parser.features.StackFormFeature;
import parser.parsers.NivreEagerParser;
import parser.parsers.NivreEagerParser.*;

public class ParserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static List<DTree> gold() throws Exception {
		// Reads the gold trees again on every call.
		return new TreeReader("data/sample.conll").readAll();
	}

	/** The sample with columns 7 and 8 (head, relation) blanked. */
	String strippedSample() throws Exception {
		File in = tmp.newFile("in.conll");
		StringBuilder sb = new StringBuilder();
		for (String l : Files.readAllLines(Paths.get("data/sample.conll"))) {
			String[] f = l.split("\t");
			// Only ten-column token lines change; every other line, such as a blank sentence
			// separator, passes through unchanged.
			if (f.length == 10) {
				// Indices 6 and 7 are the 1-based columns 7 and 8.
				f[6] = f[7] = "_";
				l = String.join("\t", f);
			}
			sb.append(l).append('\n');
		}
		Files.write(in.toPath(), sb.toString().getBytes());
		return in.getPath();
	}

	/** Share of gold heads found again in IN.output, every token given a head and relation. */
	static double headAccuracy(String in) throws Exception {
		List<DTree> out = new TreeReader(in + ".output").readAll(), gold = gold();
		assertEquals(gold.size(), out.size());
		int right = 0, all = 0;
		for (int s = 0; s < gold.size(); s++) {
			// Word forms must line up token for token before heads are compared.
			assertArrayEquals(gold.get(s).forms(), out.get(s).forms());
			for (int i = 0; i < gold.get(s).size(); i++) {
				assertNotNull(out.get(s).deprels()[i]);
				// A token counts as right only when its head index equals the gold one; 45 right
				// of 50 would give 0.9.
				right += gold.get(s).heads()[i] == out.get(s).heads()[i] ? 1 : 0;
				all++;
			}
		}
		return right / (double) all;
	}

	@Test
	public void trainAndParseThroughBothMains() throws Exception {
		String m1 = tmp.getRoot() + "/m1", m2 = tmp.getRoot() + "/m2", in = strippedSample();
		// Arguments are model file, data file and mode.
		Parser.main(new String[] { m1, "data/sample.conll", "train" });
		NivreEagerParser.main(new String[] { m2, "data/sample.conll", "train" });
		// A model written by NivreEagerParser.main must read back through Parser.read as a
		// NivreEagerParser.
		assertTrue(Parser.read(m2) instanceof NivreEagerParser);
		String said = Stdout.of(() -> Parser.main(new String[] { m1, in, "parse" }));
		// The sample holds 54 sentences.
		assertTrue(said, said.startsWith("Parsed 54 sentences in "));
		byte[] first = Files.readAllBytes(Paths.get(in + ".output"));
		assertTrue(headAccuracy(in) >= 0.9);
		NivreEagerParser.main(new String[] { m2, in, "parse" });
		// Both runs write the same .output path, so the second parse overwrites the first and must
		// match it byte for byte.
		assertArrayEquals(first, Files.readAllBytes(Paths.get(in + ".output")));
	}

	@Test
	public void quickParseWithShippedModelAndUsage() throws Exception {
		String in = strippedSample();
		// A single argument parses with the shipped model.
		String said = Stdout.of(() -> Parser.main(new String[] { in }));
		assertTrue(said, said.startsWith("Parsed 54 sentences in "));
		assertTrue(headAccuracy(in) >= 0.9);
		// Two arguments are not an accepted form, so usage is printed.
		said = Stdout.of(() -> Parser.main(new String[] { in, "parse" }));
		assertTrue(said, said.startsWith("Usage:") && said.contains("<model-file> <input-file> (train|parse)"));
	}

	@Test
	public void writtenAndReadModelParsesTheSame() throws Exception {
		// The same trees are parsed by the pretrained parser and by its written and reread copy.
		Parser p = Parser.pretrained();
		String m = tmp.getRoot() + "/m";
		Parser.write(p, m);
		Parser q = Parser.read(m);
		for (DTree t : new TreeReader(strippedSample()).readAll()) {
			DTree a = p.parse(t), b = q.parse(t);
			assertArrayEquals(a.heads(), b.heads());
			assertArrayEquals(a.deprels(), b.deprels());
		}
	}

	@Test
	public void rareAndUnseenFormsGiveTheSameFormFeatures() throws Exception {
		DTree once = TreeReader.readTree("1\tonce\t_\tRB\t_\t_\t0\tROOT\t_\t_\n");
		DTree never = TreeReader.readTree("1\tnever\t_\tRB\t_\t_\t0\tROOT\t_\t_\n");
		// With 2 as its argument, counting "once" a single time must leave it giving the same
		// features as "never", which is never counted.
		TokenInterner interner = new TokenInterner(2);
		interner.count(List.of(once));
		// Index 0 picks the first input item for one extractor and the stack top for the other.
		ParserFeatureExtractor[] fx = { new InputFormFeature(new int[] { 0 }, interner),
				new StackFormFeature(new int[] { 0 }, interner) };
		NivreEagerParser a = new NivreEagerParser(new LiblinearClassifier<>()),
				b = new NivreEagerParser(new LiblinearClassifier<>());
		a.init(once);
		b.init(never);
		// Before any action the word is the first input item.
		assertEquals(fx[0].extract(a), fx[0].extract(b));
		// shifted, the word is the stack's top
		a.apply(new ShiftAction());
		b.apply(new ShiftAction());
		assertEquals(fx[1].extract(a), fx[1].extract(b));
		// Exactly one stack-form feature comes out.
		assertEquals(1, fx[1].extract(a).size());
	}

	@Test
	public void arcEagerRules() throws Exception {
		NivreEagerParser p = new NivreEagerParser(new LiblinearClassifier<>());
		// Starts from the first gold sentence, with only the root on the stack.
		p.init(gold().get(0));
		ParserAction la = new LeftArcAction("NMOD"), ra = new RightArcAction("ROOT");
		ParserAction sh = new ShiftAction(), re = new ReduceAction();
		// only the root on the stack: neither LeftArc nor Reduce
		assertFalse(p.isAllowedCategory(p, la));
		assertFalse(p.isAllowedCategory(p, re));
		assertTrue(p.isAllowedCategory(p, sh));
		// RightArc attaches the first word to the root and pushes it, so the top now has a head.
		p.apply(ra);
		// attached stack top: Reduce, not LeftArc
		assertFalse(p.isAllowedCategory(p, la));
		assertTrue(p.isAllowedCategory(p, re));
		// Shifts until one input item is left.
		while (p.input.size() > 1)
			p.apply(sh);
		// last input item: no Shift; unattached top: LeftArc, not Reduce
		assertFalse(p.isAllowedCategory(p, sh));
		assertTrue(p.isAllowedCategory(p, ra));
		assertTrue(p.isAllowedCategory(p, la));
		assertFalse(p.isAllowedCategory(p, re));

		// Action indices follow type and label: an equal LeftArc gets the same index, a RightArc
		// with the same label a different one, and any two Shift actions the same.
		int id = p.getActionIndex().index(la);
		assertEquals(id, p.getActionIndex().index(new LeftArcAction("NMOD")));
		assertNotEquals(id, p.getActionIndex().index(new RightArcAction("NMOD")));
		assertEquals(p.getActionIndex().index(sh), p.getActionIndex().index(new ShiftAction()));
	}
}
