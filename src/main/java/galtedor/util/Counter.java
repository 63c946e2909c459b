/*
 * Maps keys to double counts, with missing keys reading as zero, and supports incrementing,
 * scaling, log transform and sorting by count. The sum of all counts is cached: mutators bump
 * currentMod, and totalCount recomputes only when currentMod differs from cacheMod. entrySet also
 * bumps currentMod, because callers may change values through the returned entries.
 */
package galtedor.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

// not thread-safe
public class Counter<S> implements Serializable {
	private static final long serialVersionUID = 1630929824092973213L;
	/**
	 * Orders entries by descending value so sortedEntries lists the largest count first; equal
	 * values compare as 0.
	 */
	private static Comparator<Map.Entry<?,Double>> comparator = new Comparator<Map.Entry<?,Double>>() {
		public int compare(Map.Entry<?, Double> first, Map.Entry<?, Double> second) {
			if (first.getValue() > second.getValue()) return -1;
			else if (first.getValue() < second.getValue()) return 1;
			return 0;
		}
	};


	HashMap<S, Double> entries;
	double totalCount;
	int currentMod, cacheMod;

	public Counter(){
		entries=new HashMap<S,Double>();
		totalCount = 0;
	    currentMod=0;
	    cacheMod=-1;
	}

	public void addOne(S key){
		addTo(key,1.0);
	}

	public void addTo(S key, double increment){
		set(key,get(key)+increment);
	}

	public void clear(){
		currentMod++;
		entries.clear();
	}

	public Counter<S> clone(){
		Counter<S> clone = new Counter<S>();
		clone.cacheMod = cacheMod;
		clone.currentMod = currentMod;
		clone.totalCount = totalCount;
		for (Map.Entry<S, Double> c : entries.entrySet()) {
			clone.entries.put(c.getKey(), c.getValue());
		}
		return clone;
	}

	public boolean containsKey(S key){
		return entries.containsKey(key);
	}

	/**
	 * Returns null when the counter is empty or no value exceeds negative infinity.
	 */
	public S argMax(){
		double max=Double.NEGATIVE_INFINITY;
		S argmax=null;
		for (Map.Entry<S, Double> c : entries.entrySet()){
			if (c.getValue()>max){
				max=c.getValue();
				argmax=c.getKey();
			}
		}
		return argmax;
	}

	public Set<Map.Entry<S,Double>> entrySet(){
		currentMod++;
		return entries.entrySet();
	}

	public List<Map.Entry<S,Double>> sortedEntries(){
		ArrayList<Map.Entry<S,Double>> result=new ArrayList<Map.Entry<S,Double>>();
		result.addAll(entrySet());
		Collections.sort(result, comparator);
		return result;
	}

	/**
	 * Setting values of existing keys while iterating keySet is not a structural HashMap change,
	 * so no ConcurrentModificationException arises.
	 */
	public void divideAll(double number){
		for (S key:keySet())
			set(key,get(key)/number);
	}

	public double get(S key){
		Double value = entries.get(key);
		if (value==null) return 0;
		return value;
	}

	public boolean isEmpty(){
		if (size()==0) return true;
		else return false;
	}

	public Set<S> keySet(){
		return entries.keySet();
	}

	/**
	 * Example: {a:1, b:3} has total 4 and becomes {a:0.25, b:0.75}; a zero total makes the
	 * divisions yield infinities or NaN.
	 */
	public void normalize(){
		divideAll(totalCount());
	}

	public void removeKey(S key){
		currentMod++;
		entries.remove(key);
	}

	public void set(S key, double count){
		currentMod++;
		entries.put(key,count);
	}

	public int size(){
		return entries.size();
	}

	public String toString(){
		StringBuilder sb=new StringBuilder();
		sb.append("{");

		boolean delim=false;
		for (Map.Entry<S, Double> c : entries.entrySet()){
			if (delim) sb.append(", ");
			else delim=true;
			sb.append("<"+c.getKey()+", "+c.getValue()+">");
		}

		sb.append("}");
		return sb.toString();
	}

	public double totalCount(){
		if (this.currentMod!=this.cacheMod){
			double total=0;
			for (Map.Entry<S, Double> c : entries.entrySet())
				total+=c.getValue();
			totalCount = total;
			cacheMod=currentMod;
		}
		return totalCount;
	}

	/**
	 * Zero counts are gathered and removed after the loop, because removing a key during the
	 * keySet iteration would be a structural change; their log would be negative infinity.
	 */
	public void applyLog(){
		ArrayList<S> removal = new ArrayList<S>();
		for (S key : keySet()){
			double count = get(key);
			if (count==0.0)
				removal.add(key);
			else
				set(key, Math.log(count));
		}
		for (S key : removal){
			removeKey(key);
		}
	}

	/**
	 * Sums counts per key: {a:1} plus {a:2, b:1} gives {a:3, b:1}.
	 */
	public void addAll(Counter<S> increments) {
		for (Map.Entry<S,Double> e : increments.entries.entrySet()){
			addTo(e.getKey(),e.getValue());
		}
	}

}
