/*
 * Runs a transition-based dependency parse: the state is a stack and an input list of phrases, and
 * at each step the classifier, given the parser itself as the instance to extract features from,
 * predicts an action that rewrites both lists. A parse ends when the input is empty, and the tree
 * is rebuilt from the last phrase on the stack. Subclasses create training instances in
 * generateInstances before train fits the classifier, and write and read save and load whole
 * parsers with Java serialization. The state lives in fields, so one instance parses one sentence
 * at a time.
 */
package parser;

import dependency.DTree;
import dependency.Phrase;
import dependency.Token;
import dependency.TreeReader;
import dependency.TreeWriter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import parser.features.InputFormFeature;
import parser.features.InputLChildDepRelFeature;
import parser.features.InputTagFeature;
import parser.features.StackDepRelFeature;
import parser.features.StackFormFeature;
import parser.features.StackLChildDepRelFeature;
import parser.features.StackRChildDepRelFeature;
import parser.features.StackTagFeature;
import parser.parsers.NivreEagerParser;

import galtedor.util.Index;
import galtedor.util.classify.Category;
import galtedor.util.classify.Classifier;
import galtedor.util.classify.Feature;
import galtedor.util.classify.classifiers.LiblinearClassifier;

public abstract class Parser implements Serializable, Category.CategoryCheck<ParserAction, Parser>
{
	/**
	 * Changing this makes model files written earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 219019521286521654L;
	
	protected Classifier<Parser, ParserFeatures.ParserFeature, ParserAction> classifier;
	protected List<Phrase> input = new ArrayList<Phrase>();
	protected List<Phrase> stack = new ArrayList<Phrase>();
	
	/**
	 * The parser registers itself as the classifier's category check.
	 */
	protected Parser(Classifier<Parser, ParserFeatures.ParserFeature, ParserAction> classifier)
	{
		this.classifier = classifier;
		this.classifier.setCategoryCheck(this);
	}
	
	public void addExtractor(Feature.FeatureExtractor<ParserFeatures.ParserFeature, Parser> extractor)
	{
		this.classifier.addExtractor(extractor);
	}
	
	public Index<ParserAction> getActionIndex()
	{
		return this.classifier.getCategoryIndex();
	}
	
	public Index<ParserFeatures.ParserFeature> getFeatureIndex()
	{
		return this.classifier.getFeatureIndex();
	}
	
	/**
	 * Reconstructs the parsed tree from the last phrase remaining on the stack.
	 */
	protected DTree makeTree()
	{
		Phrase base = this.stack.get(this.stack.size() - 1);
		return Phrase.convert(base);
	}
	
	/**
	 * After each action, if the input has run out while more than one phrase is on the stack,
	 * phrases are taken from the stack's bottom: one without a head goes back to the input and one
	 * with a head is dropped. With stack [p, q, r] where p has a head and q has none, p is dropped
	 * and q becomes the input, so parsing goes on.
	 */
	public DTree parse(DTree sentence)
	{
		this.init(sentence);
		while (!this.parseComplete())
		{
			ParserAction action = this.classifier.predict(this).category;
			this.apply(action);
			while (this.input.isEmpty() && this.stack.size() > 1)
			{				
				if (this.stack.get(0).getHead() == null)
				{
					this.input.add(this.stack.remove(0));
				}
				else
					this.stack.remove(0);
			}
		}
		DTree parsedTree = this.makeTree();
		// Clearing the lists after the tree is built keeps this sentence's phrases out of the next
		// call.
		this.reset();
		
		return parsedTree;
	}

	public void apply(ParserAction pa)
	{
		pa.apply(this.stack, this.input);
	}
	
	/**
	 * Only the input is checked; the drain in parse leaves the input empty only once at most one
	 * phrase remains on the stack.
	 */
	protected boolean parseComplete()
	{
		return this.input.isEmpty();
	}
	
	/**
	 * Fresh lists are made on each call, with the root phrase first on the stack and one phrase
	 * per token on the input in sentence order.
	 */
	protected void init(DTree sentence)
	{
		this.stack = new ArrayList<Phrase>();
		this.input = new ArrayList<Phrase>();
		Token[] tokens = sentence.tokens();
		
		stack.add(new Phrase(Token.root()));
		for (int i = 0; i < tokens.length; i++)
		{
			this.input.add(new Phrase(tokens[i]));
		}
	}
	
	public void reset()
	{
		this.stack = new ArrayList<Phrase>();
		this.input = new ArrayList<Phrase>();
	}
	
	protected abstract void generateInstances(List<DTree> trees);
	
	/**
	 * generateInstances must first store the instances from which the classifier then trains.
	 */
	public void train(List<DTree> trees)
	{
		this.generateInstances(trees);
		this.classifier.train();
	}
	
	/**
	 * Frees the memory held by the classifier's stored training instances.
	 */
	public void clean()
	{
		this.classifier.clearStoredInstances();
	}
	
	@Override
	public String toString()
	{
		// Shows stack size, the bottom stack phrase, the front input phrase if any, and the input
		// size; the stack must not be empty.
		return this.stack.size() + "|" + this.stack.get(0) + ", "+ (this.input.size() > 0?this.input.get(0)+"|":"") + this.input.size();
	}
	
	/**
	 * The parser is cleaned first, so the saved model carries no stored training instances, and
	 * this parser loses them too.
	 */
	public static void write(Parser parser, String modelName) throws FileNotFoundException, IOException
	{
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(modelName));
		parser.clean();
		oos.writeObject(parser);
		oos.close();
	}
	
	/**
	 * Loads the model from the classpath resource /resource/ParserModel; if it is absent,
	 * getResourceAsStream gives null and the stream constructor throws.
	 */
	public static Parser pretrained() throws IOException, ClassNotFoundException
	{
		try (ObjectInputStream ois = new ObjectInputStream(Parser.class.getResourceAsStream("/resource/ParserModel"))) {
			return (Parser)ois.readObject();
		}
	}
	
	public static Parser read(String modelName) throws FileNotFoundException, IOException, ClassNotFoundException
	{
		try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(modelName))) {
			return (Parser)ois.readObject();
		}
	}
	
	/**
	 * One argument parses that file with the packaged model into the file name plus .output; three
	 * arguments give model file, input file and a mode of train or parse in any letter case, and
	 * any other mode does nothing. Any other argument count, like any failure, prints the usage
	 * text and the stack trace.
	 */
	public static void main(String[] args)
	{
		try
		{
			if (args.length == 1)
			{
				Parser def = pretrained();
				TreeReader testReader = new TreeReader(args[0]);
				TreeWriter outputWriter = new TreeWriter(args[0]+".output");

				Date start = new Date();
				int count = 0;
				while (testReader.hasNext())
				{
					DTree tree = testReader.next();
					// A doubled blank line reads as a null tree, which is skipped.
					if (tree == null) continue;
					
					DTree parseTree = def.parse(tree);
					outputWriter.write(parseTree);
					
					count++;
				}
				// Elapsed time is the millisecond difference divided by 1000.
				System.out.println("Parsed " + count + " sentences in "
						+ ((new Date().getTime() - start.getTime()) / 1000.0)
						+ " seconds.");
				outputWriter.flush();
			}
			else if (args.length != 3)
			{
				throw new Exception("Arguments must be one or three.");
			}
			else
			{
				String modelName = args[0];
				String fileName = args[1];
				String mode = args[2];

				if (mode.toLowerCase().equals("train"))
				{
					TreeReader reader = new TreeReader(fileName);
					List<DTree> training = reader.readAll();
					
					// The interner counts tokens over the training trees before the two form
					// features use it.
					TokenInterner interner = new TokenInterner(5);
					interner.count(training);
					
					NivreEagerParser nivreParser = new NivreEagerParser(new LiblinearClassifier<>());
					
					InputFormFeature iforms = new InputFormFeature(new int[]{0, 1}, interner);
					nivreParser.addExtractor(iforms);
					
					StackFormFeature sforms = new StackFormFeature(new int[]{0, 1}, interner);
					nivreParser.addExtractor(sforms);
	
					InputTagFeature itags = new InputTagFeature(new int[]{0, 1, 2, 3});
					nivreParser.addExtractor(itags);
					
					StackTagFeature stags = new StackTagFeature(new int[] { 0, 1 });
					nivreParser.addExtractor(stags);
					
					StackDepRelFeature srel = new StackDepRelFeature(new int[] { 0 });
					nivreParser.addExtractor(srel);
					
					StackLChildDepRelFeature slrel = new StackLChildDepRelFeature(new int[] { 0 });
					nivreParser.addExtractor(slrel);
					
					StackRChildDepRelFeature srrel = new StackRChildDepRelFeature(new int[] { 0 });
					nivreParser.addExtractor(srrel);
					
					InputLChildDepRelFeature ilrel = new InputLChildDepRelFeature(new int[] { 0 });
					nivreParser.addExtractor(ilrel);
					
					
					nivreParser.train(training);
	
					write(nivreParser, modelName);
				}
				else if (mode.toLowerCase().equals("parse"))
				{
					Parser model = read(modelName);
					TreeReader testReader = new TreeReader(fileName);
					TreeWriter outputWriter = new TreeWriter(fileName+".output");

					Date start = new Date();
					int count = 0;
					while (testReader.hasNext())
					{
						DTree tree = testReader.next();
						if (tree == null) continue;
						
						DTree parseTree = model.parse(tree);
						outputWriter.write(parseTree);
						
						count++;
					}
					System.out.println("Parsed " + count + " sentences in "
							+ ((new Date().getTime() - start.getTime()) / 1000.0)
							+ " seconds.");
					outputWriter.flush();
				}
			}
		} catch (Exception e)
		{
			System.out
					.println("Usage:");
			System.out
			.println("For quick parsing with pretrained model, use \"java -jar <parser-jar> <input-file>\"");
			System.out
			.println("To train or parse with a different model, use \"java -jar <parser-jar> <model-file> <input-file> (train|parse)\"");
			e.printStackTrace();
		}
	}
}
