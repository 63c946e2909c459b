/*
 * Assigns consecutive integer ids to objects, starting at offset (1 by default), and maps ids back
 * to objects. lookup(int) subtracts the current offset from ids fixed at assignment, so setOffset
 * belongs before the first index call.
 */
package galtedor.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Index<S> implements Serializable {
	private static final long serialVersionUID = 1989891198143546117L;

	ArrayList<S> its;
	HashMap<S,Integer> sti;
	protected int offset;

	public Index(){
		its = new ArrayList<S>();
		sti = new HashMap<S,Integer>();
		offset = 1;
	}

	/**
	 * With offset 1, the first new object gets 1 and the second 2; repeats return their existing
	 * id.
	 */
	public int index(S s){
		if (sti.containsKey(s)){
			return sti.get(s);
		} else {
			int i = its.size()+offset;
			sti.put(s, i);
			its.add(s);
			return i;
		}
	}

	public int lookup(S s){
		if (sti.containsKey(s)){
			return sti.get(s);
		} else {
			return -1;
		}
	}

	public S lookup(int i){
		if (i < offset || its.size()<=i-offset)
			return null;
		else
			return its.get(i-offset);
	}

	public int getOffset(){
		return offset;
	}

	public void setOffset(int offset){
		this.offset=offset;
	}

	public int size(){
		return its.size();
	}
}
