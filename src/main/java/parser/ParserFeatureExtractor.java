/*
 * Holds helpers that turn a parser's input list or stack into String arrays of the same length,
 * entry i describing element i, with null where that element lacks the item asked for. The helpers
 * read the parser's protected lists directly, which works because both classes share the package.
 */
package parser;

import java.util.Set;

import galtedor.util.classify.Feature;

public class ParserFeatureExtractor implements Feature.FeatureExtractor<ParserFeatures.ParserFeature, Parser>
{

	private static final long serialVersionUID = 5172259383367350456L;

	@Override
	public Set<Feature.FeatureValue<ParserFeatures.ParserFeature>> extract(Parser instance)
	{
		return null;
	}
	
	/**
	 * Entry 0 is the front of the input; a phrase with no anchor leaves its entry null.
	 */
	protected String[] inputForms(Parser instance)
	{
		String[] forms = new String[instance.input.size()];
		for (int i = 0; i < instance.input.size(); i++)
			if (instance.input.get(i).getAnchor() != null)
				forms[i] = instance.input.get(i).getAnchor().getForm();
		return forms;
	}
	
	protected String[] inputTags(Parser instance)
	{
		String[] tags = new String[instance.input.size()];
		for (int i = 0; i < instance.input.size(); i++)
			if (instance.input.get(i).getAnchor() != null)
				tags[i] = instance.input.get(i).getAnchor().getTag();
		return tags;
	}
	
	protected String[] stackForms(Parser instance)
	{
		String[] forms = new String[instance.stack.size()];
		for (int i = 0; i < instance.stack.size(); i++)
		{
			if (instance.stack.get(i).getAnchor() != null)
				forms[i] = instance.stack.get(i).getAnchor().getForm();
			
		}
		return forms;
	}
	
	/**
	 * Reads the phrase's own tag rather than its anchor's, but only for anchored phrases;
	 * stackHypothesisTags reads exactly the other positions, so the two arrays never both hold a
	 * value at one index.
	 */
	protected String[] stackTags(Parser instance)
	{
		String[] tags = new String[instance.stack.size()];
		for (int i = 0; i < instance.stack.size(); i++)
		{
			if (instance.stack.get(i).getAnchor() != null)
				tags[i] = instance.stack.get(i).getTag();	
		}
		return tags;
	}
	
	protected String[] stackDepRels(Parser instance)
	{
		String[] deprels = new String[instance.stack.size()];
		for (int i = 0; i < instance.stack.size(); i++)
		{
			if (instance.stack.get(i).getAnchor() != null)
				deprels[i] = instance.stack.get(i).getDeprel();	
		}
		return deprels;
	}
	
	protected String[] stackHypothesisTags(Parser instance)
	{
		String[] tags = new String[instance.stack.size()];
		for (int i = 0; i < instance.stack.size(); i++)
		{
			if (instance.stack.get(i).getAnchor() == null)
				tags[i] = instance.stack.get(i).getTag();	
		}
		return tags;
	}
	
	/**
	 * Like stackDepRels but for unanchored phrases, so each stack position is read by exactly one
	 * of the two methods.
	 */
	protected String[] stackHypothesisDepRels(Parser instance)
	{
		String[] deprels = new String[instance.stack.size()];
		for (int i = 0; i < instance.stack.size(); i++)
		{
			if (instance.stack.get(i).getAnchor() == null)
				deprels[i] = instance.stack.get(i).getDeprel();	
		}
		return deprels;
	}
	
	/**
	 * Takes the relation of the first entry in each stack phrase's left-children list; positions
	 * with no left child stay null.
	 */
	protected String[] stackLChildDepRels(Parser instance)
	{
		String[] deprels = new String[instance.stack.size()];
		for (int i = 0; i < instance.stack.size(); i++)
		{
			if (!instance.stack.get(i).getLchildren().isEmpty())
				deprels[i] = instance.stack.get(i).getLchildren().get(0).getDeprel();
		}
		return deprels;
	}
	
	protected String[] inputLChildDepRels(Parser instance)
	{
		String[] deprels = new String[instance.input.size()];
		for (int i = 0; i < instance.input.size(); i++)
		{
			if (!instance.input.get(i).getLchildren().isEmpty())
			{
				deprels[i] = instance.input.get(i).getLchildren().get(0).getDeprel();
			}
		}
		return deprels;
	}
	
	/**
	 * Takes the relation of the last entry in each right-children list, null where there is none.
	 */
	protected String[] stackRChildDepRels(Parser instance)
	{
		String[] deprels = new String[instance.stack.size()];
		for (int i = 0; i < instance.stack.size(); i++)
			if (!instance.stack.get(i).getRchildren().isEmpty())
				deprels[i] = instance.stack.get(i).getRchildren().get(instance.stack.get(i).getRchildren().size() - 1).getDeprel();
		return deprels;
	}
}
