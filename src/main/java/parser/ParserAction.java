package parser;

import java.util.List;

import dependency.Phrase;

import galtedor.util.classify.Category;

/**
 * A parser transition. Actions are categories named by their kind and label, so two actions of
 * the same name are equal and share one id in the category index.
 */
public abstract class ParserAction implements Category
{
	private static final long serialVersionUID = -6302157386405212311L;
	
	protected final String name;
	
	protected ParserAction(String name)
	{
		this.name = name;
	}
	
	public abstract void apply(List<Phrase> stack, List<Phrase> input);
	
	@Override
	public boolean equals(Object o)
	{
		return o instanceof ParserAction && ((ParserAction)o).name.equals(this.name);
	}
	
	@Override
	public int hashCode()
	{
		return this.name.hashCode();
	}
	
	@Override
	public String toString()
	{
		return this.name;
	}
}
