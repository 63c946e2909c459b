/*
 * Holds the weights between a lower and an upper NeuronLayer and runs a batch of rows through them
 * either way. weights has dnSize rows and upSize columns; going up multiplies by it, going down by
 * its transpose, each adding the target layer's bias and applying the logistic function.
 */
package galtedor.util.neuron;

import java.io.Serializable;

import galtedor.util.lalgebra.Matrix;

public class NeuronConnection implements Serializable{
	
	private static final long serialVersionUID = -7692477113701531590L;

	NeuronLayer upLayer;
	
	NeuronLayer dnLayer;
	
	Matrix weights;
	
	public NeuronConnection(NeuronLayer upLayer, NeuronLayer dnLayer){
		this.upLayer = upLayer;
		this.dnLayer = dnLayer;
		this.weights = Matrix.newMatrix(dnLayer.size, upLayer.size);
	}
	
	public NeuronConnection(int upSize, int dnSize){
		this(new NeuronLayer(upSize), new NeuronLayer(dnSize));
	}
	
	public NeuronLayer getUpLayer() {
		return upLayer;
	}

	public NeuronLayer getDnLayer() {
		return dnLayer;
	}
	
	public int getUpSize(){
		return upLayer.size();
	}
	public int getDnSize(){
		return dnLayer.size();
	}
	
	/**
	 * A batch of n rows by dnSize becomes n by upSize: 1 by 784 times 784 by 500 gives 1 by 500.
	 * The bias batch is copied because gemm writes into it and the layer keeps it cached.
	 */
	public Matrix propDnUp(Matrix input){
		Matrix output = upLayer.getBiasBatch(input.getRowDimension()).copy();
		output.gemm(dnLayer.preprocess(input), weights, 1, 1); 
		return output.logisticEquals();
	}
	
	public Matrix propUpDn(Matrix input){
		Matrix output = dnLayer.getBiasBatch(input.getRowDimension()).copy();
		output.gemm(upLayer.preprocess(input), weights.transpose(), 1, 1);
		return output.logisticEquals();
	}

}
