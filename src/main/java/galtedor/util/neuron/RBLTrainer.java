package galtedor.util.neuron;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Date;

import galtedor.util.lalgebra.CudaMatrix;
import galtedor.util.lalgebra.Matrix;

/**
 * Contrastive-divergence trainer for one RestrictedBoltzmannLayer. It always uses Gibbs chains
 * started at the batch, and train never reads the particle or fast-weight fields.
 */
public class RBLTrainer implements Serializable {

	private static final long serialVersionUID = 1626363791255428895L;
	
	private int batchcount = 0;
	private NeuronParameters param;
	private RestrictedBoltzmannLayer trainee;
	private Matrix dWeights;
	private Matrix dHidBiases;
	private Matrix dVisBiases;
	private Matrix particles;
	private Matrix fWeights;
	private Matrix fHidBiases;
	private Matrix fVisBiases;
	private Matrix sparsities;
	private Matrix sparsityTargets;
	
	/**
	 * Constructs an RBLTrainer that controls a newly created
	 * RestrictedBoltzmannLayer with the given sizes of visible and hidden layers.
	 * 
	 * Parameters for the trainer are given as an instance of NeuronParameters.
	 * 
	 * In addition, a new set of starting weights is generated randomly by
	 * this constructor.
	 */
	public RBLTrainer(int visSize, int hidSize, NeuronParameters param)
	{
		this(new RestrictedBoltzmannLayer(visSize, hidSize), param, true);
	}
	
	/**
	 * Constructs an RBLTrainer that controls the given RestrictedBoltzmannLayer.
	 * Parameters for the trainer are given as an instance of NeuronParameters.
	 * 
	 * If resetWeights is set to true, the weights are reset again with
	 * randomly generated values.
	 */
	public RBLTrainer(RestrictedBoltzmannLayer rbl, NeuronParameters param, boolean resetWeights)
	{
		trainee = rbl;
		this.param = param;
		// Visible by hidden, the shape of the batch transpose times the hidden probabilities.
		dWeights = Matrix.newMatrix(new double[trainee.getVisibleSize()][trainee.getHiddenSize()]);
		dHidBiases = Matrix.newMatrix(1, trainee.getHiddenSize());
		dVisBiases = Matrix.newMatrix(1, trainee.getVisibleSize());
		
		if(param.nparticles > 0){
			particles = Matrix.newMatrix(param.nparticles, trainee.getVisibleSize());
			fWeights = Matrix.newMatrix(new double[trainee.getVisibleSize()][trainee.getHiddenSize()]);
			fHidBiases = Matrix.newMatrix(1, trainee.getHiddenSize());
			fVisBiases = Matrix.newMatrix(1, trainee.getVisibleSize());
		}

		if(resetWeights){
			trainee.setRandomWeights();
		}
		
		if(param.sparsityTarget > 0){
			sparsities = Matrix.newMatrix(1, trainee.getHiddenSize());
			sparsityTargets = Matrix.newMatrix(1, trainee.getHiddenSize());
			for(int i = 0; i < sparsityTargets.getColDimension(); ++i){
				sparsityTargets.set(0, i, param.sparsityTarget);
			}
			if(resetWeights){
				for(int i = 0; i < trainee.getHiddenSize(); ++i){
					// Logit of the target: 0.1 gives ≈ -2.197. It is put in the delta, so it
					// reaches the bias on the first train call, scaled by that call's momentum.
					// The target must stay below 1.
					dHidBiases.set(0, i,
							Math.log(param.sparsityTarget/(1.0 - param.sparsityTarget)));
				}
			}
		}
	}
	
	/**
	 * Returns the restricted Boltzmann layer under control.
	 */
	public RestrictedBoltzmannLayer getTrainedLayer()
	{
		return trainee;
	}
	
	/**
	 * Performs one step of contrast divergence learning.
	 * 
	 * This method also allows verbose output.
	 */
	public Matrix train(Matrix batch, boolean verbose)
	{
		// forward propagation
		Matrix posUpProbs = trainee.inferFromVisibles(batch);
		Matrix posProducts = batch.transpose().times(posUpProbs);
		Matrix posUpAct = posUpProbs.sumRows();
		Matrix posDnAct = batch.sumRows();

		// gibbs sampling and such
		Matrix generatedM = null;
		Matrix negUpProbs = posUpProbs.copy();
		// CD-k with k = iterations. At least one iteration is needed, or generatedM is still null
		// when the negative products are formed.
		for(int i = 0; i < param.iterations; ++i){
			Matrix sampledNegUpProbs = negUpProbs.sample(param.perturbation);
			if(generatedM == null){
				generatedM = trainee.generateFromHidden(sampledNegUpProbs);
			}else{
				generatedM.setTo(trainee.generateFromHidden(sampledNegUpProbs));
			}
			sampledNegUpProbs.destroy();
			negUpProbs.setTo(trainee.inferFromVisibles(generatedM));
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
			// Moving average of each hidden unit's mean activation over batches, weighted by
			// sparsityMass.
			sparsities.timesEquals(param.sparsityMass).plusEqualsDestroy(
					posUpAct.times((1.0 - param.sparsityMass)/batch.getRowDimension()));
		}
		// bias
		Matrix dnGrad = posDnAct.minusEqualsDestroy(negDnAct);
		Matrix upGrad = posUpAct.minusEqualsDestroy(negUpAct);
		
		// update weights and biases
		dWeights.timesEquals(instm).plusEqualsDestroy(gradient
				.minusEqualsDestroy(trainee.getWeights().times(param.weightCost))
				.timesEquals(param.learnRateWeights.eval(batchcount)));
		// Bias deltas are m*d + rate*grad, as the weight delta above is m*d + rate*(grad -
		// weightCost*W).
		dVisBiases.timesEquals(instm).plusEqualsDestroy(
				dnGrad.timesEquals(param.learnRateVisBiases.eval(batchcount)));
		dHidBiases.timesEquals(instm).plusEqualsDestroy(
				upGrad.timesEquals(param.learnRateHidBiases.eval(batchcount)));
		
		// take care of sparsity correction, as NeuronTrainer does
		if(param.sparsityTarget > 0.0){
			// cost*(target - s) goes into each hidden bias delta and, repeated over the visible
			// rows, into each weight column.
			Matrix dsparsities = sparsityTargets.minus(sparsities)
					.timesEquals(param.sparsityCost);
			dHidBiases.plusEquals(dsparsities);
			dsparsities.setTo(dsparsities.replicateRows(trainee.getVisibleSize()));
			dWeights.plusEqualsDestroy(dsparsities);
		}
		
		// apply the changes at the end
		trainee.setWeights(trainee.getWeights().plusEquals(dWeights));
		trainee.setVisBias(trainee.getVisBias().plusEquals(dVisBiases));
		trainee.setHidBias(trainee.getHidBias().plusEquals(dHidBiases));
		
		// With nparticles > 0 the error uses a fresh one-step reconstruction under the updated
		// parameters. Otherwise it uses the last Gibbs sample from before the update. Either way
		// it is the summed squared error divided by batch rows.
		if(verbose){
			// calculate the mean square error and such
			if(param.nparticles > 0){
				// fix discrepancies between gibbs states and particle system
				negUpProbs.setTo(trainee.inferFromVisibles(batch));
				negUpProbs.setTo(negUpProbs.sample(param.perturbation));
				generatedM.setTo(trainee.generateFromHidden(negUpProbs));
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
			
			train(matrix, verbose);
		}
	}
	
	/* ************ testing stuff ************ */
	/**
	 * Trains a (784 - 500) restricted Boltzmann layer on training input.
	 */
	public static void main(String[] args)
	{
		try {
			// testing preparation
			CudaMatrix.prepare();
			ObjectInputStream input = new ObjectInputStream(new FileInputStream("training.array"));
			Matrix training = Matrix.newMatrix((double[][])input.readObject());
			input.close();
			NeuronParameters rbp = new NeuronParameters();
			rbp.nparticles = 0;
			RBLTrainer trainer = new RBLTrainer(784, 500, rbp);
			Date start = new Date();
			
			// test and time the training
			trainer.makeBatchesAndTrain(training, 100, true);
			System.out.println("Used " +
					(new Date().getTime() - start.getTime()) +
					" milliseconds.");

			// compare against an equivalent neuron connection
			NeuronConnection nc = new NeuronConnection(trainer.trainee.getHiddenSize(), trainer.trainee.getVisibleSize()); 
			nc.weights.setTo(trainer.trainee.getWeights());
			nc.dnLayer.bias.setTo(trainer.trainee.getVisBias());
			nc.upLayer.bias.setTo(trainer.trainee.getHidBias());
			Matrix inputM = training.getMatrix(55, 155, 0, training.getColDimension() - 1);
			Matrix outputM = trainer.trainee.inferFromVisibles(inputM);
			System.out.println(outputM);
			System.out.println(nc.propDnUp(inputM));
			System.out.println(trainer.trainee.generateFromHidden(outputM));
			System.out.println(nc.propUpDn(outputM));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
