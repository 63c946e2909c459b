/*
 * Arc-eager dependency parser choosing among four actions through a Classifier, with stack and
 * input held as Phrase lists whose index 0 is the top or front. isAllowedCategory limits which
 * actions apply to the current configuration. generateInstances replays each gold tree with a
 * static oracle, recording the configuration and correct action for the classifier before applying
 * it. main either trains and writes a model or reads one and parses a file.
 */
package parser.parsers;

import dependency.DTree;
import dependency.Phrase;
import dependency.Token;
import dependency.TreeReader;
import dependency.TreeWriter;

import java.util.Date;
import java.util.List;

import parser.Parser;
import parser.ParserAction;
import parser.ParserFeatures;
import parser.TokenInterner;
import parser.features.InputFormFeature;
import parser.features.InputLChildDepRelFeature;
import parser.features.InputTagFeature;
import parser.features.StackDepRelFeature;
import parser.features.StackFormFeature;
import parser.features.StackLChildDepRelFeature;
import parser.features.StackRChildDepRelFeature;
import parser.features.StackTagFeature;

import galtedor.util.classify.Classifier;
import galtedor.util.classify.classifiers.LiblinearClassifier;

public class NivreEagerParser extends Parser {
	private static final long serialVersionUID = -8978826583551827257L;

	public NivreEagerParser(Classifier<Parser,ParserFeatures.ParserFeature,ParserAction> classifier){
		super(classifier);
	}

	@Override
	public boolean isAllowedCategory(Parser p,ParserAction a) {
		// LeftArc needs a headless stack top and Reduce a top that already has a head; both keep
		// at least one element on the stack. Shift needs two input items, so the final input item
		// is never shifted.
		if (a instanceof LeftArcAction){
			if (stack.size() > 1 && stack.get(0).getHead()==null && input.size() >0) return true;
			return false;
		} else if (a instanceof RightArcAction) {
			if (input.size() > 0) return true;
			return false;
		} else if (a instanceof ShiftAction) {
			if (input.size() > 1) return true;
			return false;
		} else if (a instanceof ReduceAction) {
			if (stack.size() > 1 && stack.get(0).getHead()!=null) return true;
			return false;
		}
		return false;
	}

	@Override
	protected void generateInstances(List<DTree> trees) {
		int count = 0;
		for (DTree tree : trees){
			init(tree);
            // Each pass of the inherited parseComplete loop picks one gold action from the anchor
            // tokens' gold head indices.
            while (!parseComplete()) {
                ParserAction a = null;

                Token inputToken = input.get(0).getAnchor();
                Token stackToken = stack.get(0).getAnchor();

                // see if an arc can be made
                if (inputToken.getHead() == stackToken.getIndex())
                	a = new RightArcAction(inputToken.getDeprel());
                else if (inputToken.getIndex() == stackToken.getHead())
                	a = new LeftArcAction(stackToken.getDeprel());

                // see if any element in the stack can link to the inp token
                else {
                	// A deeper stack element linked to the input front either way means the top
                	// must be popped first: stack [c, b], input [d] with d headed by b gives
                	// Reduce. If nothing matches, Shift follows.
                	for (int i = 1; i < stack.size(); i++){
                		stackToken = stack.get(i).getAnchor();
                		if (inputToken.getHead() == stackToken.getIndex() ||
                				inputToken.getIndex() == stackToken.getHead()){
                			a = new ReduceAction();
                			break;
                		}
                	}
                }

                // otherwise, shift
                if (a == null) a = new ShiftAction();

				// The instance is recorded before apply so the classifier sees the configuration
				// in which the action was chosen.
				classifier.addInstance(this,a);
                apply(a);
			}
			// Progress output: a dot per 1000 trees, the running count per 10000, and the final
			// count if not already printed.
			count ++;
            if (count % 1000 == 0) System.out.print(".");
            if (count % 10000 == 0) System.out.println(count);
		}
        if (count % 10000 != 0) System.out.println(count);
		reset();
	}

	public static class LeftArcAction extends ParserAction {
		private static final long serialVersionUID = -3654977712822224055L;
		public final String arcLabel;
		/**
		 * The name passed to super is built from the label, so LeftArc actions with different
		 * labels carry different names.
		 */
		public LeftArcAction(String arcLabel){
			super("LeftArc_" + arcLabel);
			this.arcLabel = arcLabel;
		}
		/**
		 * The stack top becomes a child of the input front and is popped; the input is unchanged.
		 */
		public void apply(List<Phrase> stack, List<Phrase> input) {
			Phrase child = stack.remove(0);
			Phrase parent = input.get(0);
			child.makeHead(parent, arcLabel);
		}
	}

	public static class RightArcAction extends ParserAction {
		private static final long serialVersionUID = 3312576984822725372L;
		public final String arcLabel;
		public RightArcAction(String arcLabel){
			super("RightArc_" + arcLabel);
			this.arcLabel = arcLabel;
		}
		/**
		 * The input front is attached under the stack top and then pushed, where later arcs and
		 * Reduce can reach it.
		 */
		public void apply(List<Phrase> stack, List<Phrase> input) {
			Phrase child = input.remove(0);
			Phrase parent = stack.get(0);
			child.makeHead(parent,arcLabel);
			stack.add(0,child);
		}
	}

	public static class ShiftAction extends ParserAction {
		private static final long serialVersionUID = -5499700141700115724L;
		public ShiftAction() {
			super("Shift");
		}
		public void apply(List<Phrase> stack, List<Phrase> input) {
			stack.add(0,input.remove(0));
		}
	}

	public static class ReduceAction extends ParserAction {
		private static final long serialVersionUID = -8059215723541439757L;
		public ReduceAction() {
			super("Reduce");
		}
		public void apply(List<Phrase> stack, List<Phrase> input) {
			stack.remove(0);
		}
	}

	public static void main(String[] args) {
		try {
			// args
			String modelName = args[0];
			String fileName = args[1];
			String mode = args[2];

			if (mode.toLowerCase().equals("train")){
				TreeReader reader = new TreeReader(fileName);
				List<DTree> training = reader.readAll();
	            TokenInterner interner = new TokenInterner(5);
	            interner.count(training);

				NivreEagerParser parser = new NivreEagerParser(new LiblinearClassifier<Parser,ParserFeatures.ParserFeature,ParserAction>());
				parser.addExtractor(new InputFormFeature(new int[]{0,1},interner));
				parser.addExtractor(new StackFormFeature(new int[]{0,1},interner));
				parser.addExtractor(new InputTagFeature(new int[]{0,1,2,3}));
				parser.addExtractor(new StackTagFeature(new int[]{0, 1}));
                // new int[1] is an array holding the single position 0.
                parser.addExtractor(new StackDepRelFeature(new int[1]));
                parser.addExtractor(new StackLChildDepRelFeature(new int[1]));
                parser.addExtractor(new StackRChildDepRelFeature(new int[1]));
                parser.addExtractor(new InputLChildDepRelFeature(new int[1]));
				parser.train(training);
				Parser.write(parser, modelName);

			} else if (mode.toLowerCase().equals("parse")){
				Parser model = Parser.read(modelName);
				TreeReader testReader = new TreeReader(fileName);
				// Output is written beside the input file with .output appended.
				TreeWriter outputWriter = new TreeWriter(fileName + ".output");

				Date start = new Date();
				int count = 0;
				while (testReader.hasNext()){
					DTree tree = testReader.next();
					// A doubled blank line reads as a null tree, which is skipped.
					if (tree == null) continue;
					DTree parseTree = model.parse(tree);
					outputWriter.write(parseTree);
					count ++;
				}
				// Elapsed milliseconds divided by 1000.0 give seconds with a fractional part.
				System.out.println("Parsed " + count + " sentences in " + (new Date().getTime()-start.getTime())/1000.0 + " seconds.");
				outputWriter.flush();

			}
		} catch (Exception e) {
			// Any exception, including missing arguments, lands here and prints the usage line
			// plus the stack trace.
			System.err.println("Usage: model_name file_name mode(train or parse)");
			e.printStackTrace();
		}
	}

}
