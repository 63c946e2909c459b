package dependency.xform;

import dependency.DTree;
import dependency.Token;
import dependency.TreeReader;
import dependency.TreeWriter;

import java.util.ArrayList;
import java.util.List;

public class LongLeftArcRemoval implements XFormEngine.XForm
{
	int threshold;
	String resultDeprel;
	
	public LongLeftArcRemoval(int threshold)
	{
		this.threshold = threshold;
		this.resultDeprel = "LDD";
	}

	@Override
	public DTree xform(DTree tree)
	{
		Token[] tokens = tree.tokens();
		// tokens() leaves the root out, so tokens[0] is the first word and every token is kept.
		String[] forms = new String[tokens.length];
		String[] tags = new String[tokens.length];
		int[] heads = new int[tokens.length];
		String[] deprels = new String[tokens.length];
		
		for (int i = 0; i < tokens.length; i++)
		{
			forms[i] = tokens[i].getForm();
			tags[i] = tokens[i].getTag();
			heads[i] = tokens[i].getHead();
			deprels[i] = tokens[i].getDeprel();
		}
		
		for (int i = 0; i < tokens.length; i++)
		{
			if (tokens[i].getHead() > tokens[i].getIndex() + this.threshold)
			{
				// Follow rightward heads up to the first ancestor whose head is not to its right.
				// tokenAt counts from the root, so tokenAt(head) is the head itself.
				Token h = tokens[i];
				while (h.getHead() > h.getIndex())
				{
					h = tree.tokenAt(h.getHead());
				}
				
				forms[tokens[i].getIndex() - 1] = tokens[i].getForm();
				tags[tokens[i].getIndex() - 1] = tokens[i].getTag();
				heads[tokens[i].getIndex() - 1] = h.getHead();
				deprels[tokens[i].getIndex() - 1] = this.resultDeprel;
				
				forms[h.getIndex() - 1] = h.getForm();
				tags[h.getIndex() - 1] = h.getTag();
				heads[h.getIndex() - 1] = tokens[i].getIndex();
				deprels[h.getIndex() - 1] = this.resultDeprel;
			}
		}
		
		return new DTree(forms, tags, heads, deprels);
	}
	
	public static void main(String[] args)
	{
		if (args.length == 1)
		{
			try
			{
				TreeReader reader = new TreeReader(args[0]);
				
				List<DTree> trees = reader.readAll();
				
				List<XFormEngine.XForm> xfms = new ArrayList<XFormEngine.XForm>();
				xfms.add(new LongLeftArcRemoval(4));
				trees = XFormEngine.xform(xfms, trees);
				
				TreeWriter tw = new TreeWriter("transformed.conll");
				tw.writeAll(trees);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
	}
}
