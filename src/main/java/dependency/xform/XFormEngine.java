/*
 * Applies a list of transforms in order to each tree, each one taking the previous one's output,
 * and returns the results in input order.
 */
package dependency.xform;

import dependency.DTree;

import java.util.ArrayList;
import java.util.List;

public class XFormEngine
{


	public interface XForm
	{
		public DTree xform(DTree tree);
	}
	
	

	public static List<DTree> xform(List<XForm> xforms, List<DTree> trees)
	{
		ArrayList<DTree> xtrees = new ArrayList<DTree>();

		for (DTree tree : trees)
		{
			DTree xtree = tree;
			for (XForm xform : xforms)
				xtree = xform.xform(xtree);
			xtrees.add(xtree);
		}

		return xtrees;
	}


}
