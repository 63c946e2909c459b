/*
 * Counts, over every token of a list of dependency trees, how often each part-of-speech tag occurs
 * with each dependency relation, in a two-level counter keyed by tag and then relation.
 * askForExamples sets optional tag and relation patterns and must be called before
 * gatherStatistics, which collects matching trees while it counts. printStatistics then reports
 * each tag's share of all tokens and each relation's share within that tag, and printComparison
 * sets two tags side by side.
 */
package dependency.statistics;

import dependency.DTree;
import dependency.Token;
import dependency.TreeReader;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import galtedor.util.Counter;
import galtedor.util.Counters;

public class TagRelStatistics
{
	
	List<DTree> trees;
	String exTag;
	String exRel;
	/**
	 * Trees holding a match for the example patterns, in reading order until printStatistics
	 * shuffles them.
	 */
	List<DTree> examples;
	Counters<String, String> tagrel;
	
	
	public TagRelStatistics(List<DTree> trees)
	{
		this.examples = new ArrayList<DTree>();
		this.tagrel = new Counters<String, String>();
		this.trees = trees;
	}
	
	
	public void gatherStatistics()
	{
		for (DTree tree : this.trees)
		{
			Token[] tokens = tree.tokens();
			for (int i = 0; i < tokens.length; i++)
			{
				String tag = tokens[i].getTag();
				String rel = tokens[i].getDeprel();
				this.tagrel.addOne(tag, rel);
				
				// A tree is kept once, however many of its tokens match (they come one after
				// another); a token without a relation matches no relation pattern.
				if (this.exTag != null || this.exRel != null)
					if ( (this.exTag == null || tag.matches(this.exTag))
						&&(this.exRel == null || rel != null && rel.matches(this.exRel))
						&& (this.examples.isEmpty() || this.examples.get(this.examples.size() - 1) != tree))
						this.examples.add(tree);
			}
		}
	}
	
	
	/**
	 * Both arguments are regular expressions for String.matches; null leaves that side
	 * unconstrained, and both null turns example collection off.
	 */
	public void askForExamples(String tag, String rel)
	{
		this.exTag = tag;
		this.exRel = rel;
	}
	
	
	/**
	 * Percentages are shares of a total: a tag seen 30 times among 120 tokens prints 25%, and a
	 * relation seen 6 times under that tag prints 20%. Examples print only where the tag and
	 * relation equal the patterns as plain strings.
	 */
	public void printStatistics(PrintStream pstream)
	{
		for (String tag : this.tagrel.keySet())
		{
			Counter<String> tagctr = this.tagrel.getCounter(tag);
			pstream.printf("\tTag %s: %d (%f%%)%n", tag, (int) tagctr.totalCount(), 100.0*tagctr.totalCount()/this.tagrel.totalCount());
			pstream.flush();
			for (Map.Entry<String, Double> rel : this.tagrel.getCounter(tag).sortedEntries())
			{
				// The relation's name, not the whole entry with its count.
				pstream.printf("\t\tDepRel %s: %d (%f%%)%n", rel.getKey(), (int) tagctr.get(rel.getKey()), 100.0*rel.getValue()/tagctr.totalCount());
				if (tag.equals(this.exTag) && this.exRel != null && this.exRel.equals(rel.getKey()))
				{
					pstream.println("\t\t_______________EXAMPLES_______________");
					// Shuffling reorders the stored list itself, so up to ten randomly chosen
					// examples are printed each time.
					Collections.shuffle(this.examples);
					for (int i = 0; i < 10 && this.examples.size() > i; i++)
						pstream.println(this.examples.get(i));
					pstream.println("\t\t______________________________________");
				}
				pstream.flush();
			}
			
		}
	}
	
	/**
	 * Prints only an error line unless both tags were counted; relations from either tag are
	 * merged without duplicates, and one missing under a tag shows as 0 with 0%.
	 */
	public void printComparison(PrintStream pstream, String classOne, String classTwo)
	{
		if (!this.tagrel.containsKey(classOne) || !this.tagrel.containsKey(classTwo))
		{
			pstream.println("Invalid class(es).");
			return;
		}
		
		ArrayList<String> deprels = new ArrayList<String>();
		Counter<String> cOne = this.tagrel.getCounter(classOne);
		Counter<String> cTwo = this.tagrel.getCounter(classTwo);
		
		for (String s : cOne.keySet())
		{
			if (!deprels.contains(s))
				deprels.add(s);
		}
		for (String s : cTwo.keySet())
		{
			if (!deprels.contains(s))
				deprels.add(s);
		}
		// A token without a relation counts under null, which sorts first.
		Collections.sort(deprels, Comparator.nullsFirst(Comparator.<String>naturalOrder()));
		
		pstream.printf("\t%s(%d)\t%s(%d)%n", classOne, (int)cOne.totalCount(), classTwo, (int)cTwo.totalCount());
		
		for (String s : deprels)
		{
			int c1 = 0;
			int c2 = 0;
			double p1 = 0;
			double p2 = 0;
			if (cOne.containsKey(s))
			{
				c1 = (int)cOne.get(s);
				p1=100*c1/cOne.totalCount();
			}
			if (cTwo.containsKey(s))
			{
				c2 = (int)cTwo.get(s);
				p2 = 100*c2/cTwo.totalCount();
			}
			pstream.printf("%s\t%d(%f%%)\t%d(%f%%)%n", s, c1, p1, c2, p2);
		}
	}
	
	
	public static void main(String[] args)
	{
		TreeReader reader = null;
		try
		{
			reader = new TreeReader(args[0]);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			System.exit(1);
		}
		List<DTree> training = reader.readAll();
		TagRelStatistics trs = new TagRelStatistics(training);
		trs.gatherStatistics();
		trs.printStatistics(System.out);
	}
}
