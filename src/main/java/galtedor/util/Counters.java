/*
 * Two-level table of counts keyed by a pair, held as a HashMap from the first key to a Counter
 * over the second. Reads of absent pairs give zero, but getCounter, and through it set and
 * getTotal, inserts an empty Counter for an unknown first key. The grand total uses the same
 * currentMod/cacheMod cache as Counter; edits made directly on a Counter from getCounter do not
 * bump this object's currentMod.
 */
package galtedor.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Counters<S,T> implements Serializable {
	private static final long serialVersionUID = 1292240374240164443L;
	HashMap<S, Counter<T>> counters;

	int currentMod;
	int cacheMod;
	double totalCount;

	public Counters(){
		counters=new HashMap<S,Counter<T>>();
		currentMod=0;
		cacheMod=-1;
		totalCount=0;
	}

	public void addOne(S keyOne, T keyTwo){
		addTo(keyOne,keyTwo,1);
	}

	public void addTo(S keyOne, T keyTwo, double increment){
		set(keyOne,keyTwo, get(keyOne,keyTwo)+increment);
	}

	public void clear(){
		counters.clear();
		currentMod++;
	}

	public Set<Map.Entry<S,Counter<T>>> entrySet(){
		currentMod++;
		return counters.entrySet();
	}
	
	public Counters<S,T> clone(){
		Counters<S,T> clone = new Counters<S,T>();
		clone.cacheMod = cacheMod;
		clone.currentMod = currentMod;
		clone.totalCount = totalCount;
		for (Map.Entry<S, Counter<T>> c : counters.entrySet()){
			clone.counters.put(c.getKey(), c.getValue().clone());
		}
		return clone;
	}
	
	public boolean containsKey(S key){
		return counters.containsKey(key);
	}

	public double get(S keyOne, T keyTwo){
		Counter<T> c=counters.get(keyOne);
		if (c==null) return 0;
		else return c.get(keyTwo);
	}

	public double getTotal(S keyOne){
		return getCounter(keyOne).totalCount();
	}

	public Counter<T> getCounter(S key){
		Counter<T> c=counters.get(key);
		if (c==null) {
			c=new Counter<T>();
			counters.put(key,c);
		}
		return c;
	}

	public Set<S> keySet(){
		return counters.keySet();
	}

	/**
	 * Every inner counter is divided by the same grand total: totalCount caches on the first
	 * iteration and currentMod is bumped only after the loop, so later rows still see the original
	 * sum. Example: row sums 1 and 3 become 0.25 and 0.75.
	 */
	public void normalize(){
		for (Map.Entry<S, Counter<T>> c:counters.entrySet())
			c.getValue().divideAll(totalCount());
		currentMod++;
	}

	/**
	 * Each inner counter is scaled by its own sum, so every row adds to one.
	 */
	public void normalizeEach(){
		for (Map.Entry<S, Counter<T>> c:counters.entrySet())
			c.getValue().divideAll(c.getValue().totalCount());
		currentMod++;
	}

	public void removeKey(S key){
		counters.remove(key);
		currentMod++;
	}

	public void set(S keyOne, T keyTwo, double count){
		Counter<T> c=getCounter(keyOne);
		c.set(keyTwo,count);
		currentMod++;
	}

	public double totalCount(){
		if (this.currentMod!=this.cacheMod){
			double total=0;
			for (Map.Entry<S, Counter<T>> c:counters.entrySet())
				total+=c.getValue().totalCount();
			this.totalCount=total;
			this.cacheMod=currentMod;
		}
		return totalCount;
	}

	public void applyLog(){
		for (Map.Entry<S, Counter<T>> c:counters.entrySet())
			c.getValue().applyLog();
		currentMod++;
	}

	/**
	 * Counts are added, not replaced; getCounter on the argument only receives keys from its own
	 * keySet, so it inserts nothing there.
	 */
	public void addAll(Counters<S,T> counters){
		for (S keyOne : counters.counters.keySet())
			getCounter(keyOne).addAll(counters.getCounter(keyOne));
		currentMod++;
	}

	/**
	 * A value stored at (s, t) appears at (t, s) in the returned table.
	 */
	public Counters<T,S> reverseKeyOrder(){
		Counters<T,S> reverse = new Counters<T,S>();
		for (Map.Entry<S, Counter<T>> c : counters.entrySet()) {
			for (Map.Entry<T, Double> d : c.getValue().entrySet()){
				reverse.set(d.getKey(), c.getKey(), d.getValue());
			}
		}
		return reverse;
	}
}
