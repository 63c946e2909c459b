/*
 * Training settings with defaults, including schedules that map a count to a learning rate or a
 * momentum.
 */
package galtedor.util.neuron;

import java.io.Serializable;

public class NeuronParameters implements Serializable {
	
	private static final long serialVersionUID = 5185393203461325437L;
	
	double perturbation = 1;
	int iterations = 1;
	double weightCost = 0.0002;
	double sparsityTarget = 0;
	double sparsityMass = 0.99;
	double sparsityCost = 0.001;
	double learnRateFastWeights = 0;
	double learnRateFastHidBiases = 0;
	double learnRateFastVisBiases = 0;
	double fastWeightCost = 0.05;
	int nparticles = 0;
	/**
	 * All three learning rates share one default schedule object.
	 */
	ScheduleParam learnRateWeights = defaultLR;
	ScheduleParam learnRateHidBiases = defaultLR;
	ScheduleParam learnRateVisBiases = defaultLR;
	ScheduleParam momentum = defaultMomentum;
	
	public static interface ScheduleParam extends Serializable{
		public double eval(int x);
	}
	
	/**
	 * Falls linearly from 0.005: x of 300000 gives 0.0025, 600000 gives 0, and larger x goes
	 * negative.
	 */
	private static ScheduleParam defaultLR = new ScheduleParam(){
		public double eval(int x){
			return 0.005*(1-(double)x/600000);
		}
	};
	/**
	 * Returns 0.5 up to x of 150000, then 0.9.
	 */
	private static ScheduleParam defaultMomentum = new ScheduleParam(){
		public double eval(int x){
			return 0.5+((x>150000)?0.4:0);
		}
	};

}
