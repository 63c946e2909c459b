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
		tree.forms();
		String[] nforms = new String[tokens.length - 1];
		String[] tags = new String[tokens.length - 1];
		int[] heads = new int[tokens.length - 1];
		String[] deprels = new String[tokens.length - 1];
		
		for (int i = 1; i < tokens.length; i++)
		{
			nforms[i - 1] = tokens[i].getForm();
			tags[i - 1] = tokens[i].getTag();
			heads[i - 1] = -1;
			deprels[i - 1] = null;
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
