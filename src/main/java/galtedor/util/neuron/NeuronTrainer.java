package galtedor.util.neuron;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Date;

import galtedor.util.lalgebra.CudaMatrix;
import galtedor.util.lalgebra.JamaMatrix;
import galtedor.util.lalgebra.Matrix;

/**
 * Trains one NeuronConnection by contrastive divergence. With nparticles > 0 the negative phase
 * comes from persistent particles run on the weights plus decaying fast weights. Otherwise it
 * comes from Gibbs chains started at each batch.
 */
public class NeuronTrainer implements Serializable {
	
	private static final long serialVersionUID = -4474397046425931904L;
	
	private int batchcount = 0;
	private NeuronParameters param;
	private NeuronConnection trainee;
	private Matrix dWeights;
	private Matrix dUpBias;
	private Matrix dDnBias;
	private Matrix particles;
	private Matrix fWeights;
	private Matrix fUpBias;
	private Matrix fDnBias;
	private Matrix sparsities;
	private Matrix sparsityTargets;
	
	/**
	 * Constructs a NeuronTrainer that controls a newly created
	 * NeuronConnection with the given sizes of top and bottom layers.
	 * 
	 * Parameters for the trainer are given as an instance of NeuronParameters.
	 * 
	 * In addition, a new set of starting weights is generated randomly by
	 * this constructor.
	 */
	public NeuronTrainer(int hidSize, int visSize, NeuronParameters param)
	{
		this(new NeuronConnection(hidSize, visSize), param, true);
	}
	
	/**
	 * Constructs a NeuronTrainer that controls the given NeuronConnection.
	 * Parameters for the trainer are given as an instance of NeuronParameters.
	 * 
	 * If resetWeights is set to true, the weights are reset again with
	 * randomly generated values.
	 */
	public NeuronTrainer(NeuronConnection connection, NeuronParameters param, boolean resetWeights)
	{
		trainee = connection;
		this.param = param;
		dWeights = Matrix.newMatrix(trainee.getDnSize(), trainee.getUpSize());
		dUpBias = Matrix.newMatrix(1, trainee.getUpSize());
		dDnBias = Matrix.newMatrix(1, trainee.getDnSize());
		
		// The particle and fast-weight matrices exist only when nparticles > 0, and train reads
		// them only under the same test.
		if(param.nparticles > 0){
			particles = Matrix.newMatrix(param.nparticles, trainee.getDnSize());
			fWeights = Matrix.newMatrix(trainee.getDnSize(), trainee.getUpSize());
			fUpBias = Matrix.newMatrix(1, trainee.getUpSize());
			fDnBias = Matrix.newMatrix(1, trainee.getDnSize());
		}

		if(resetWeights){
			setRandomWeights();
		}
		
		if(param.sparsityTarget > 0){
			sparsities = Matrix.newMatrix(1, trainee.getUpSize());
			sparsityTargets = Matrix.newMatrix(1, trainee.getUpSize());
			for(int i = 0; i < sparsityTargets.getColDimension(); ++i){
				sparsityTargets.set(0, i, param.sparsityTarget);
			}
			if(resetWeights){
				for(int i = 0; i < trainee.getUpSize(); ++i){
					// Logit of the target: 0.1 gives log(0.1/0.9) ≈ -2.197. It is put in the
					// delta, so it reaches the bias on the first train call, scaled by that call's
					// momentum. The target must stay below 1.
					dUpBias.set(0, i,
							Math.log(param.sparsityTarget/(1.0 - param.sparsityTarget)));
				}
			}
		}
	}
	
	/**
	 * Returns the neuron connection under control.
	 */
	public NeuronConnection getTrainedLayer()
	{
		return trainee;
	}
	
	/**
	 * Resets the weights of the controlled neuron connection
	 * with randomly generated values.
	 */
	public void setRandomWeights()
	{
		double[][] init = new double[trainee.getDnSize()][trainee.getUpSize()];
		for(int i = 0; i < init.length; ++i){
			for(int j  = 0; j < init[i].length; ++j){
				// Product of two centred uniforms scaled by 0.01, so every weight lies in
				// [-0.0025, 0.0025] and clusters near zero.
				init[i][j] = 0.01*(Math.random() - 0.5)*(Math.random() - 0.5);
			}
		}
		trainee.weights.setTo(Matrix.newMatrix(init));
	}
	
	/**
	 * Performs one step of contrast divergence learning.
	 * 
	 * This method also allows verbose output.
	 */
	public Matrix train(Matrix batch, boolean verbose)
	{
		// forward propagation
		Matrix posUpProbs = trainee.propDnUp(batch);
		Matrix posProducts = batch.transpose().times(posUpProbs);
		Matrix posUpAct = posUpProbs.sumRows();
		Matrix posDnAct = batch.sumRows();

		// gibbs sampling and such
		Matrix generatedM, negUpProbs;
		// CD-k with k = iterations, started from the positive hidden probabilities. At least one
		// iteration is needed, or generatedM is still null when the negative products are formed.
		if(param.nparticles <= 0){
			generatedM = null;
			negUpProbs = posUpProbs.copy();
			for(int i = 0; i < param.iterations; ++i){
				Matrix sampledNegUpProbs = negUpProbs.sample(param.perturbation);
				if(generatedM == null){
					generatedM = trainee.propUpDn(sampledNegUpProbs);
				}else{
					generatedM.setTo(trainee.propUpDn(sampledNegUpProbs));
				}
				sampledNegUpProbs.destroy();
				negUpProbs.setTo(trainee.propDnUp(generatedM));
			}
		}else{
			NeuronConnection fastmix = new NeuronConnection(trainee.getUpSize(), trainee.getDnSize());
			fastmix.weights.setTo(trainee.weights.plus(fWeights));
			fastmix.upLayer.bias.setTo(trainee.upLayer.bias.plus(fUpBias));
			fastmix.dnLayer.bias.setTo(trainee.dnLayer.bias.plus(fDnBias));

			negUpProbs = fastmix.propDnUp(particles);
			// Keep the particles from before this step, so the negative products pair them with
			// the hidden probabilities they produced.
			generatedM = particles.copy();
			Matrix sampledNegUpProbs = negUpProbs.sample(param.perturbation);
			particles.setTo(fastmix.propUpDn(sampledNegUpProbs));
			sampledNegUpProbs.destroy();
		}
		Matrix negProducts = generatedM.transpose().times(negUpProbs);
		Matrix negUpAct = negUpProbs.sumRows();
		Matrix negDnAct = generatedM.sumRows();
		
		// update the gradients
		double instm = param.momentum.eval(batchcount);
		// weights
		Matrix gradient = posProducts.minusEqualsDestroy(negProducts);
		// sparsity
		if(param.sparsityTarget > 0.0){
			// Per-unit moving average of mean hidden activation: s = mass*s + (1 - mass)*sum/rows.
			// With mass 0.9, a batch mean of 0.2 moves s from 0 to 0.02.
			sparsities.timesEquals(param.sparsityMass).plusEqualsDestroy(
					posUpAct.times((1.0 - param.sparsityMass)/batch.getRowDimension()));
		}
		// bias
		Matrix dnGrad = posDnAct.minusEqualsDestroy(negDnAct);
		Matrix upGrad = posUpAct.minusEqualsDestroy(negUpAct);
		// update fast weights and biases
		if(param.nparticles > 0){
			// Fast weights decay by fastWeightCost and take the raw gradient without momentum.
			// Fast biases do not decay.
			fWeights.timesEquals(1.0 - param.fastWeightCost).plusEqualsDestroy(
					gradient.times(param.learnRateFastWeights));
			fDnBias.plusEquals(dnGrad.times(param.learnRateFastVisBiases));
			fUpBias.plusEquals(upGrad.times(param.learnRateFastHidBiases));
		}
		
		// update weights and biases
		dWeights.timesEquals(instm).plusEqualsDestroy(gradient
				.minusEqualsDestroy(trainee.weights.times(param.weightCost))
				.timesEquals(param.learnRateWeights.eval(batchcount)));
		// Bias deltas are m*d + rate*grad, as the weight delta above is m*d + rate*(grad -
		// weightCost*W), so the rate never scales the momentum term.
		dDnBias.timesEquals(instm).plusEqualsDestroy(
				dnGrad.timesEquals(param.learnRateVisBiases.eval(batchcount)));
		dUpBias.timesEquals(instm).plusEqualsDestroy(
				upGrad.timesEquals(param.learnRateHidBiases.eval(batchcount)));
		
		// take care of sparsity correction
		if(param.sparsityTarget > 0.0){
			// The correction is cost*(target - s), e.g. 0.5*(0.1 - 0.3) = -0.1. It goes into each
			// hidden bias delta and, repeated over the dn rows, into each weight column. It stays
			// in the deltas and so carries into the next step's momentum.
			Matrix dsparsities = sparsityTargets.minus(sparsities)
					.timesEquals(param.sparsityCost);
			dUpBias.plusEquals(dsparsities);
			dsparsities.setTo(dsparsities.replicateRows(trainee.getDnSize()));
			dWeights.plusEqualsDestroy(dsparsities);
		}
		
		// apply the changes at the end
		trainee.weights.plusEquals(dWeights);
		trainee.dnLayer.bias.plusEquals(dDnBias);
		trainee.dnLayer.recache();
		trainee.upLayer.bias.plusEquals(dUpBias);
		trainee.upLayer.recache();
		
		if(verbose){
			// calculate the mean square error and such
			if(param.nparticles > 0){
				// fix discrepancies between gibbs states and particle system
				negUpProbs.setTo(trainee.propDnUp(batch));
				negUpProbs.setTo(negUpProbs.sample(param.perturbation));
				generatedM.setTo(trainee.propUpDn(negUpProbs));
			}
			double sqerr = 0.0;
			for(double[] r : batch.minus(generatedM).getArray()){
				for(double d : r){
					sqerr += d*d;
				}
			}
			System.out.println("Mean Square Error: " +
					sqerr/batch.getRowDimension());
		}
		
		generatedM.destroy();
		negUpProbs.destroy();
		++batchcount;
		return posUpProbs;
	}
	
	/**
	 * Wraps around train and makes batches automatically.
	 */
	public void makeBatchesAndTrain(Matrix training, int batchsize, boolean verbose)
	{
		// do batches and trains
		for(int i = 0; i*batchsize < training.getRowDimension(); ++i){
			// Leftover rows form the last batch: 250 rows in batches of 100 give 100, 100 and 50.
			// This local hides the field, so only train advances the schedules.
			int batchcount = Math.min(batchsize, training.getRowDimension() - i*batchsize);
			Matrix matrix = training.getMatrix(i*batchsize, i*batchsize + batchcount - 1,
					0, training.getColDimension() - 1);
			
			if(verbose){
				System.out.print("Training samples " +
						(i*batchsize + 1) + " - " +
						(i*batchsize + batchcount)  + " out of " +
						training.getRowDimension() + ": ");
			}
			
			train(matrix, verbose).destroy();
			matrix.destroy();
		}
	}
	
	/* ************ testing stuff ************ */
	/**
	 * Trains a (784 - 500) neuron connection on training input.
	 */
	public static void main(String[] args)
	{
		try {
			// testing preparation
			CudaMatrix.prepare();
			Matrix.setMatrixFactory(new JamaMatrix.JamaMatrixFactory());
			ObjectInputStream input = new ObjectInputStream(new FileInputStream("training.array"));
			double[][] training = (double[][])input.readObject();
			input.close();
			NeuronParameters rbp = new NeuronParameters();
			rbp.nparticles = 0;
			NeuronTrainer trainer = new NeuronTrainer(500, 784, rbp);
			Date start = new Date();
			
			// test and time the training
			trainer.makeBatchesAndTrain(Matrix.newMatrix(training), 100, true);
			System.out.println("Used " +
					(new Date().getTime() - start.getTime()) +
					" milliseconds.");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
