/*
 * Runs a batch pipeline that loads sentence, token and part-of-speech models plus a dependency
 * parser model from one resource directory, then SAX-parses each file of an input directory with a
 * Handler. The static fields hold these shared models and the current TreeWriter, so initialize
 * must run before sentences or parse, and setOutput must run before a file is parsed. main takes
 * the resource path, input directory, output directory and an optional exclude list. Each file
 * that is not excluded gets an output file of the same name. parse tokenizes and tags a sentence,
 * builds an unlabelled DTree and hands it to the parser.
 */
import dependency.DTree;
import dependency.TreeWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashSet;
import java.util.Scanner;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import opennlp.tools.postag.POSModel;
import opennlp.tools.postag.POSTagFormat;
import opennlp.tools.postag.POSTaggerME;
import opennlp.tools.sentdetect.SentenceDetectorME;
import opennlp.tools.sentdetect.SentenceModel;
import opennlp.tools.tokenize.TokenizerME;
import opennlp.tools.tokenize.TokenizerModel;

import org.apache.xerces.jaxp.SAXParserFactoryImpl;
import org.xml.sax.SAXException;

import parser.Parser;

public class DepTreeParser {
	
	static Parser depParser;
	
	static TreeWriter twriter;
	
	static TokenizerME tokenizer;
	
	static SentenceDetectorME detector;
	
	static POSTaggerME tagger;
	
	// Only static use is intended.
	protected DepTreeParser() {}
	
	/**
	 * respath is joined directly to the model names, so it must end with a separator: "res/" gives
	 * "res/en-sent.bin", while "res" gives "resen-sent.bin".
	 */
	public static void initialize(String respath) throws Exception {
		InputStream modelIn = new FileInputStream(respath+"en-sent.bin");
		SentenceModel sdmodel = new SentenceModel(modelIn);
		modelIn.close();
		detector = new SentenceDetectorME(sdmodel);
		
		modelIn = new FileInputStream(respath+"en-token.bin");
		TokenizerModel tkmodel = new TokenizerModel(modelIn);
		modelIn.close();
		tokenizer = new TokenizerME(tkmodel);
		
		modelIn = new FileInputStream(respath+"en-pos-maxent.bin");
		POSModel posmodel = new POSModel(modelIn);
		modelIn.close();
		// CUSTOM keeps the model's own tags; the default maps them to UD tags the parser never saw.
		tagger = new POSTaggerME(posmodel, POSTagFormat.CUSTOM);
		
		depParser = Parser.read(respath+"ParserModel");
	}
	
	/**
	 * Relies on initialize having set detector; before that the static field is null and the call
	 * throws NullPointerException.
	 */
	public static String[] sentences(String paragraph) {
		return detector.sentDetect(paragraph);
	}
	
	public static DTree parse(String sentence) {
		String[] tokens = tokenizer.tokenize(sentence);
		String[] tags = tagger.tag(tokens);
		// Only forms and tags are known here; heads start at 0 and deprels at null, and these
		// arrays match the token count so the DTree length assertions hold.
		DTree tree = new DTree(tokens, tags, new int[tokens.length], new String[tokens.length]);
		return depParser.parse(tree);
	}
	
	public static void setOutput(String filename) throws IOException {
		twriter = new TreeWriter(filename);
	}
	
	public static void main(String[] args) {
		String respath = args[0];
		File inputs = new File(args[1]);
		File outputs = new File(args[2]);
		// Creates the output directory and any missing parents before any output file is opened
		// inside it.
		outputs.mkdirs();
		
		try {
			HashSet<String> excludes = new HashSet<String>();
			if(args.length>3) {
				Scanner ex = new Scanner(new FileReader(args[3]));
				while(ex.hasNext())
					excludes.add(ex.nextLine().replaceAll("\\s+", ""));
				ex.close();
			}
			SAXParser parser = new SAXParserFactoryImpl().newSAXParser();
			Handler handler = new Handler();
			// listFiles returns null when the path is not a directory or cannot be read, which the
			// check below turns into an exit.
			File[] files = inputs.listFiles();
			if(files==null) {
				System.err.println("Cannot open location: "+inputs.getAbsolutePath());
				System.exit(1);
			}
			// Models load once, after the input directory is known to be readable and before the
			// first file.
			initialize(respath);
			for(File file:files) {
				if(excludes.contains(file.getName())) continue;
				// The writer is replaced before parsing so each input's results go to its own
				// file.
				setOutput(outputs.getAbsolutePath()+File.separator+file.getName());
				FileChannel inCh = new FileInputStream(file).getChannel();
				FileChannel ouCh = null;
				
				try {
					long size = inCh.size();
					// Wrap the input in a document with entity declarations so it parses as XML
					File temp = File.createTempFile(file.getName(), ".tmp");
					ouCh = new FileOutputStream(temp).getChannel();
					// The DOCTYPE declares the AMP, LT and RT entities, so references to them in
					// the raw input resolve instead of failing the parse.
					ouCh.write(ByteBuffer.wrap(("<!DOCTYPE gale [\n<!ENTITY AMP \"&#38;#38;\">\n").getBytes()));
					ouCh.write(ByteBuffer.wrap(("<!ENTITY LT \"&#38;#60;\">\n").getBytes()));
					ouCh.write(ByteBuffer.wrap(("<!ENTITY RT \"&#62;\">\n]>\n").getBytes()));
					// The FILE element gives the document a single root, so an input with several
					// top-level elements or loose text still parses.
					ouCh.write(ByteBuffer.wrap("<FILE>\n".getBytes()));
					int maxCount = 32 * 1024 * 1024;
					for (long position = 0; position < size; ) {
						// transferTo may copy fewer bytes than asked, so the position advances by
						// the returned count until the whole input (size bytes) is copied, at most
						// 32 MiB per call.
						position += inCh.transferTo(position, maxCount, ouCh);
					}
					ouCh.write(ByteBuffer.wrap("\n</FILE>".getBytes()));
					parser.parse(temp, handler);
					inCh.close();
					ouCh.close();
					
					// The temporary copy is removed only after the parse has read it.
					temp.delete();
					System.out.print(".");
				} catch (IOException e) {
					throw(e);
				} finally {
					if (inCh != null)
						inCh.close();
					if (ouCh != null)
						ouCh.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
}
