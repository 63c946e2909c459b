/*
 * Holds a layer's size and its 1 by size bias row, and caches that row repeated once per batch
 * entry for NeuronConnection to add.
 */
package galtedor.util.neuron;

import java.io.Serializable;

import galtedor.util.lalgebra.Matrix;

public class NeuronLayer implements Serializable{
	
	private static final long serialVersionUID = 2921529257359105579L;

	int size;
	
	Matrix bias;
	Matrix values;
	Matrix biasBatch;
	
	public NeuronLayer(int size){
		this.size = size;
		bias = Matrix.newMatrix(1, size);
	}
	
	public int size(){
		return size;
	}
	
	/**
	 * Rebuilt only when the batch size changes; after the bias changes, recache must run or the
	 * old copies stay in use.
	 */
	Matrix getBiasBatch(int batchSize){
		if(biasBatch == null)
			biasBatch = bias.replicateRows(batchSize);
		else if(biasBatch.getRowDimension() != batchSize)
			biasBatch.setTo(bias.replicateRows(batchSize));
		return biasBatch;
	}
	
	/**
	 * Needs an existing cache, since it destroys it.
	 */
	void recache(){
		biasBatch.destroy();
		biasBatch = null;
	}
	
	/**
	 * Both hooks return the batch unchanged.
	 */
	Matrix preprocess(Matrix batch){
		return batch;
	}
	
	Matrix postprocess(Matrix batch){
		return batch;
	}
	
}
