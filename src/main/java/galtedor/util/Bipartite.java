/*
 * Stores weighted links between two key types in two mirrored Counters, one source-to-target and
 * one target-to-source, so lookups work in either direction without scanning. link writes the same
 * strength into both maps, and each query reads the side its argument belongs to. Missing pairs
 * report defaultStrength, not zero.
 */
package galtedor.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Bipartite<S,T> {

	double defaultStrength = Double.NEGATIVE_INFINITY;

	Counters<S,T> stot;
	Counters<T,S> ttos;

	public Bipartite(){
		stot = new Counters<S,T>();
		ttos = new Counters<T,S>();
	}

	public void link(S s, T t, double strength){
		stot.set(s, t, strength);
		ttos.set(t, s, strength);
	}

	public double strength(S s, T t){
		// The containsKey check must come first, because getCounter would insert an empty counter
		// for an unknown s.
		if (stot.containsKey(s)){
			Counter<T> c = stot.getCounter(s);
			if (c.containsKey(t)){
				return c.get(t);
			}
		}
		return defaultStrength;
	}

	public void linkFully(List<S> ss, List<T> ts, double strength){
		for (S s : ss){
			for (T t : ts){
				link(s,t,strength);
			}
		}
	}

	public Set<S> sSet() {
		return stot.keySet();
	}

	public Set<T> tSet(){
		return ttos.keySet();
	}

	public void setDefaultStrength(double ds){
		this.defaultStrength = ds;
	}

	/**
	 * Counters.addAll adds strengths, so a pair present on both sides ends with their sum, whereas
	 * link overwrites.
	 */
	public void linkAll(Bipartite<S,T> b){
		this.stot.addAll(b.stot);
		this.ttos.addAll(b.ttos);
	}

	public boolean containsS(S s){
		return stot.containsKey(s);
	}

	public boolean containsT(T t){
		return ttos.containsKey(t);
	}

	public List<Map.Entry<T,Double>> reachableFromS(S s){
		if (stot.containsKey(s)){
			Counter<T> c = stot.getCounter(s);
			return c.sortedEntries();
		} else {
			return new ArrayList<Map.Entry<T,Double>>();
		}
	}

	/**
	 * Strengths from several sources are summed per target: a->x 2 and b->x 3 give x 5. Unknown
	 * sources are skipped, and an empty set yields an empty list.
	 */
	public List<Map.Entry<T,Double>> reachableFromS(Set<S> ss){
		Counter<T> aggregate = new Counter<T>();
		for (S s : ss){
			if (stot.containsKey(s)){
				aggregate.addAll(stot.getCounter(s));
			}
		}
		return aggregate.sortedEntries();
	}

	public List<Map.Entry<S,Double>> reachableFromT(T t){
		if (ttos.containsKey(t)){
			Counter<S> c = ttos.getCounter(t);
			return c.sortedEntries();
		} else {
			return new ArrayList<Map.Entry<S,Double>>();
		}
	}
	public List<Map.Entry<S,Double>> reachableFromT(Set<T> ts){
		Counter<S> aggregate = new Counter<S>();
		for (T t : ts){
			if (ttos.containsKey(t)){
				aggregate.addAll(ttos.getCounter(t));
			}
		}
		return aggregate.sortedEntries();
	}
}
