/*
 * Strips the attachments from a tree: each token keeps its form and tag, while every head becomes
 * -1 and every relation null, giving a new DTree of unattached words. main runs it through
 * XFormEngine over the trees in the file named by its single argument and writes the result to
 * transformed.conll, printing the stack trace of any failure.
 */
package dependency.xform;

import dependency.DTree;
import dependency.Token;
import dependency.TreeReader;
import dependency.TreeWriter;

import java.util.ArrayList;
import java.util.List;

public class HeadDeprelRemoval implements XFormEngine.XForm
{

	@Override
	public DTree xform(DTree tree)
	{
		Token[] tokens = tree.tokens();
		// tokens() leaves the root out, so tokens[0] is the first word and every token is kept.
		String[] nforms = new String[tokens.length];
		String[] tags = new String[tokens.length];
		int[] heads = new int[tokens.length];
		String[] deprels = new String[tokens.length];
		
		for (int i = 0; i < tokens.length; i++)
		{
			nforms[i] = tokens[i].getForm();
			tags[i] = tokens[i].getTag();
			heads[i] = -1;
			deprels[i] = null;
		}
		
		return new DTree(nforms, tags, heads, deprels);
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
				xfms.add(new HeadDeprelRemoval());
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
