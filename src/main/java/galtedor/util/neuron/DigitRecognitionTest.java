/*
 * Drives an AWT window that trains and tests a stack of three RBLTrainer networks on MNIST digits
 * and paints what each layer holds. Each step reads the image shown in real, pushes it through t1,
 * t2 and t3, shows the reconstruction in imaginary, then advances a counter and loads the next
 * image. A step runs either on the event thread from the "next" button or on runThread while
 * goahead is set. Training takes three passes over the set, one per trainer, chosen by trcount
 * divided by the set size. Testing feeds no label and reads the digit back from t3's label
 * columns, and the trainers and counters can be saved to and restored from a file.
 */
package galtedor.util.neuron;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.JFrame;

import mnist.tools.MnistManager;

import galtedor.util.lalgebra.CudaMatrix;
import galtedor.util.lalgebra.Matrix;

public class DigitRecognitionTest extends JFrame implements ActionListener, ItemListener, Runnable{
	
	private static final long serialVersionUID = -920427316211092125L;
	
	/**
	 * Readers for the training and test sets; prepareTraining and prepareTesting set their
	 * positions with 1-based indices.
	 */
	private MnistManager trainingm, testm;
	private CheckboxGroup mode = new CheckboxGroup();
	/**
	 * Selected mode: 0 train, 1 test, 2 generate; steps act only in modes 0 and 1.
	 */
	private int state = 0;
	private Checkbox tr = new Checkbox("Train", mode, true);
	private Checkbox ts = new Checkbox("Test", mode, false);
	private Checkbox gn = new Checkbox("Generate", mode, false);
	private TextField txt = new TextField();
	private TextField dsp = new TextField(15);
	private Button auto = new Button("auto"), next = new Button("next"), salo = new Button("save/load");
	private JFrame saloFrame = new JFrame();
	private TextField saloField = new TextField(20);
	private Button save = new Button("save"), load = new Button("load");
	/**
	 * trcount counts training steps across all phases and is never reset between them, so it runs
	 * up to three times trSize; tscount and tscorrect give the precision shown after each test.
	 */
	private int trSize, trcount = 0, tsSize, tscount = 0, tscorrect = 0;
	/**
	 * sensory, process and perception show the hidden units of t1, t2 and t3, digits the ten label
	 * units, real the input image and imaginary its reconstruction.
	 */
	NeuronCanvas perception, process, sensory, digits, real, imaginary;
	RBLTrainer t1, t2, t3;
	private Thread runThread = new Thread(this);
	/**
	 * Volatile because the event thread writes it while runThread reads it in its loop.
	 */
	private volatile boolean goahead;
	
	/**
	 * Paints a row-major grid of grey cells, each size pixels square; values must lie in 0 to 255
	 * because they become Color components.
	 */
	private class NeuronCanvas extends Panel{

		private static final long serialVersionUID = -4200986708430995216L;
		
		private final int size;
		private final int col;
		/**
		 * Current cell values; trainNext and testNext read real's values as the network input.
		 */
		private int[] data;
		Graphics bg;
		Image buffer;
		
		NeuronCanvas(int row, int col, int size){
			this.size = size;
			this.col = col;
			data = new int[row*col];
			Dimension d = new Dimension(col*size, row*size);
			setSize(d);
			setPreferredSize(d);
			setBackground(Color.BLACK);
		}
		/**
		 * Flattens rows in order; the image must hold no more than row times col values, as b has
		 * only that length.
		 */
		void display(int[][] image){
			int[] b = new int[data.length];
			int c = 0;
			for(int i=0; i<image.length; i++)
				for(int j=0; j<image[i].length; j++)
					b[c++] = image[i][j];
			display(b);
		}
		/**
		 * Copies only as many values as both arrays hold, leaving any further cells as they were.
		 */
		void display(int[] image){
			for(int i=0; i<data.length && i<image.length; i++)
				data[i] = image[i];
			repaint();
		}
		/**
		 * Maps a signal in 0 to 1 to a grey level with rounding: 0.5 gives (int)128.0 = 128.
		 */
		void display(double[] signal){
			for(int i=0; i<data.length && i<signal.length; i++)
				data[i] = (int)(signal[i]*255+0.5);
			repaint();
		}
		/**
		 * Drawing over the off-screen buffer skips the default background clear, and the result
		 * reaches the screen in one call. The buffer is created on first paint, once the panel has
		 * a size.
		 */
		public void update(Graphics g){
			if(buffer == null){
				buffer = createImage(getWidth(), getHeight());
				bg = buffer.getGraphics();
			}
			for(int i=0; i<data.length; i++){
				bg.setColor(new Color(data[i],data[i],data[i]));
				// Cell i sits at column i%col of row i/col: with col 50, cell 123 is column 23 of
				// row 2.
				bg.fillRect(size*(i%col), size*(i/col), size, size);
			}
			g.drawImage(buffer, 0, 0, this);
		}
		
	}
	
	/**
	 * Loads both data sets, builds canvases and trainers, starts runThread idle, then shows the
	 * first training image.
	 */
	public DigitRecognitionTest(String trImage, String trLabel, String tsImage, String tsLabel) throws IOException{
		trainingm = new MnistManager(trImage, trLabel);
		testm = new MnistManager(tsImage, tsLabel);
		trSize = trainingm.getImages().getCount();
		tsSize = testm.getImages().getCount();
		
		// 28 by 28 cells at 7 pixels make a 196 pixel image; the layer grids hold 2000, 500 and
		// 500 cells, and digits has 10 large cells.
		real = new NeuronCanvas(28, 28, 7);
		imaginary = new NeuronCanvas(28, 28, 7);
		perception = new NeuronCanvas(40, 50, 7);
		process = new NeuronCanvas(10, 50, 7);
		sensory = new NeuronCanvas(10, 50, 7);
		digits = new NeuronCanvas(2, 5, 70);
		
		NeuronParameters rblp1 = new NeuronParameters();
		rblp1.weightCost = 0.000002;
		rblp1.nparticles = 10;
		t1 = new RBLTrainer(784, 500, rblp1);
		NeuronParameters rblp2 = new NeuronParameters();
		rblp2.weightCost = 0.000002;
		t2 = new RBLTrainer(500, 500, rblp2);
		NeuronParameters rblp3 = new NeuronParameters();
		rblp3.weightCost = 0.000002;
		// 510 visible units: 10 for the one-hot label followed by t2's 500 hidden units.
		t3 = new RBLTrainer(510, 2000, rblp3);
		
		// goahead is still false, so run only sleeps until the auto button sets it.
		runThread.start();
		
		prepareTraining();
	}
	
	/**
	 * Loads the image at trcount, wrapping each pass: with 1000 images, a count of 2500 loads
	 * image 501.
	 */
	public void prepareTraining() throws IOException{
		trainingm.setCurrent(trcount%trSize+1);
		real.display(trainingm.readImage());
		dsp.setText(""+(trcount+1)+"/"+trSize);
	}
	
	/**
	 * Precision is a double division, so before the first test it shows NaN from 0.0/0.
	 */
	public void prepareTesting() throws IOException{
		testm.setCurrent(tscount%tsSize+1);
		real.display(testm.readImage());
		dsp.setText(""+(tscount+1)+"/"+tsSize+", prec: "+(double)tscorrect/tscount);
	}
	
	/**
	 * Trains on the image already shown in real, so prepareTraining must have run first; the
	 * constructor and the mode switch do this. After the step it advances trcount and loads the
	 * next image.
	 */
	public void trainNext() throws IOException{
		double[][] data = new double[1][real.data.length];
		for(int i=0; i<real.data.length; i++)
			data[0][i] = (double)real.data[i]/255;
		Matrix inst = Matrix.newMatrix(data);
		Matrix l1 = Matrix.newMatrix(500, 1),
				l2 = Matrix.newMatrix(500, 1),
				l3 = Matrix.newMatrix(2000, 1);
		double[] toDisplay = new double[784];
		// The phase is the number of completed passes: with 1000 images, counts 0 to 999 train t1,
		// 1000 to 1999 t2, 2000 to 2999 t3, and 3000 ends training.
		switch(trcount/trSize){
		case 0:	//training sensory
			txt.setText("Training sensory layer.");
			// The result is sampled and run back down through t1 so imaginary shows the
			// reconstruction.
			Matrix generated = t1.train(inst, false);
			generated.setTo(generated.sample(1));
			generated.setTo(t1.getTrainedLayer().generateFromHidden(generated));
			toDisplay = generated.getArray()[0];
			generated.destroy();
			break;
		case 1: //training process
			txt.setText("Training process layer.");
			// t1 only maps the image to its hidden units here, which become t2's input.
			l1.setTo(t1.getTrainedLayer().inferFromVisibles(inst));
			generated = t2.train(l1, false);
			generated.setTo(generated.sample(1));
			generated.setTo(t2.getTrainedLayer().generateFromHidden(generated));
			generated.setTo(t1.getTrainedLayer().generateFromHidden(generated));
			toDisplay = generated.getArray()[0];
			generated.destroy();
			break;
		case 2:	//training perception
			txt.setText("Training perception layer.");
			l1.setTo(t1.getTrainedLayer().inferFromVisibles(inst));
			l2.setTo(t2.getTrainedLayer().inferFromVisibles(l1));
			int label = trainingm.readLabel();
			Matrix l3Input = Matrix.newMatrix(1, 510);
			double[] digitInput = new double[10];
			for(int i=0; i<10; i++)
				digitInput[i] = i==label?1:0;
			// Example: label 3 sets column 3 to 1 and the other label columns to 0; columns 10 to
			// 509 copy t2's units 0 to 499.
			for(int i=0; i<510; i++)
				if(i<10)
					l3Input.set(0, i, i==label?1:0);
				else
					l3Input.set(0, i, l2.get(0, i-10));
			digits.display(digitInput);
			// Down through t3 to its visible units, whose columns 10 to 509 are t2's hidden units.
			toDisplay = t1.getTrainedLayer()
					.generateFromHidden(t2.getTrainedLayer()
					.generateFromHidden(t3.getTrainedLayer()
					.generateFromHidden(t3.train(l3Input, false).sample(1))
					.getMatrix(0, 0, 10, 509))).getArray()[0];
			break;
		// Returns before trcount++, so later calls stay in this phase; auto is disabled and
		// save/load enabled.
		case 3:	//training done
			txt.setText("Training completed.");
			auto.setLabel("auto");
			auto.setEnabled(false);
			salo.setEnabled(true);
			goahead = false;
			return;
		}
		// Shared by the three training phases; phase 3 returns before reaching it.
		sensory.display(l1.getArray()[0]);
		process.display(l2.getArray()[0]);
		perception.display(l3.getArray()[0]);
		imaginary.display(toDisplay);
		trcount++;
		prepareTraining();
	}

	/**
	 * Tests the image loaded by prepareTesting, and stops once tscount reaches tsSize.
	 */
	public void testNext() throws IOException{
		if(tscount >= tsSize){
			txt.setText("Test completed.");
			auto.setLabel("auto");
			auto.setEnabled(false);
			goahead = false;
			return;
		}
		double[][] data = new double[1][real.data.length];
		for(int i=0; i<real.data.length; i++)
			data[0][i] = (double)real.data[i]/255;
		Matrix inst = Matrix.newMatrix(data);
		Matrix l1 = Matrix.newMatrix(500, 1),
				l2 = Matrix.newMatrix(500, 1),
				l3 = Matrix.newMatrix(2000, 1);
		l1 = t1.getTrainedLayer().inferFromVisibles(inst);
		l2 = t2.getTrainedLayer().inferFromVisibles(l1);
		Matrix l3Input = Matrix.newMatrix(1, 510);
		// Label columns are 0 because the label is unknown; t3 has to fill them in from t2's units
		// alone.
		for(int i=0; i<510; i++)
			if(i<10)
				l3Input.set(0, i, 0);
			else
				l3Input.set(0, i, l2.get(0, i-10));
		l3 = t3.getTrainedLayer().inferFromVisibles(l3Input);
		// The sampled hidden units are run back down through t3 so its label columns hold the
		// guess.
		Matrix l3Output = t3.getTrainedLayer().generateFromHidden(l3.sample(1));
		int[] labelOutput = new int[10];
		double[] imgOutput = new double[500];
		int actual = testm.readLabel(), recog = 0;
		// Columns 0 to 9 are label strengths scaled to 0 to 255; the rest are the 500
		// reconstructed t2 units.
		for(int i=0; i<l3Output.getColDimension(); i++)
			if(i<10){
				labelOutput[i] = (int)(l3Output.get(0, i)*255);
				// Strict greater-than keeps the lowest index on ties: strengths 40, 90, 90 give 1.
				if(labelOutput[i] > labelOutput[recog])
					recog = i;
			}else
				imgOutput[i-10] = l3Output.get(0, i);
		digits.display(labelOutput);
		if(recog == actual)
			tscorrect++;
		txt.setText("Recognized: "+recog+"  Actual: "+actual);
		
		// imgOutput already holds t2's reconstructed hidden units, so t2 and then t1 follow.
		l2 = Matrix.newMatrix(new double[][]{imgOutput});
		l1 = t2.getTrainedLayer().generateFromHidden(l2);
		sensory.display(l1.getArray()[0]);
		process.display(l2.getArray()[0]);
		perception.display(l3.getArray()[0]);
		imaginary.display(t1.getTrainedLayer()
				.generateFromHidden(l1).getArray()[0]);
		// Counts the test before loading the next image, so the precision shown includes it.
		tscount++;
		prepareTesting();
	}
	
	/**
	 * Builds the window: input and reconstruction with status and controls on the left, layer
	 * grids and digits on the right, plus the save/load frame, which stays hidden until requested.
	 */
	public void launchFrame(){
		/* Neuron canvas */
		Panel left = new Panel();
		Panel leftup = new Panel();
		BorderLayout blo = new BorderLayout();
		blo.setVgap(5);
		leftup.setLayout(blo);
		leftup.add(real, BorderLayout.NORTH);
		leftup.add(imaginary, BorderLayout.CENTER);
		blo = new BorderLayout();
		blo.setVgap(5);
		left.setLayout(blo);
		left.add(leftup, BorderLayout.NORTH);
		/* Control panel */
		Panel control = new Panel();
		Panel control1 = new Panel();
		control.setLayout(new BorderLayout());
		tr.addItemListener(this);
		ts.addItemListener(this);
		gn.addItemListener(this);
		control1.add(tr);
		control1.add(ts);
		control1.add(gn);
		control.add(control1, BorderLayout.NORTH);
		dsp.setEditable(false);
		dsp.setFocusable(false);
		control.add(dsp, BorderLayout.CENTER);
		Panel control2 = new Panel();
		auto.addActionListener(this);
		next.addActionListener(this);
		salo.addActionListener(this);
		save.addActionListener(this);
		load.addActionListener(this);
		control2.add(auto);
		control2.add(next);
		control2.add(salo);
		control.add(control2, BorderLayout.SOUTH);
		txt.setEditable(false);
		txt.setFocusable(false);
		left.add(txt, BorderLayout.CENTER);
		left.add(control, BorderLayout.SOUTH);
		/* Layer canvas */
		Panel right = new Panel();
		Panel rightcenter = new Panel();
		blo = new BorderLayout();
		blo.setVgap(2);
		right.setLayout(blo);
		blo = new BorderLayout();
		blo.setVgap(4);
		rightcenter.setLayout(blo);
		rightcenter.add(perception, BorderLayout.NORTH);
		rightcenter.add(process, BorderLayout.CENTER);
		rightcenter.add(sensory, BorderLayout.SOUTH);
		right.add(rightcenter, BorderLayout.NORTH);
		right.add(digits, BorderLayout.SOUTH);
		/* and finally, the frame */
		BorderLayout bibo = new BorderLayout();
		bibo.setHgap(5);
		setLayout(bibo);
		add(left, BorderLayout.WEST);
		add(right, BorderLayout.EAST);
		// Closing the main window ends the program, while the save/load frame only hides.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// pack sizes the frame to the canvases' preferred sizes before resizing is turned off.
		pack();
		setResizable(false);
		/* sub-frame for network save/load */
		saloFrame.setLayout(new BorderLayout());
		saloFrame.add(saloField, BorderLayout.NORTH);
		Panel p = new Panel();
		p.add(save);
		p.add(load);
		saloFrame.add(p, BorderLayout.SOUTH);
		saloFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		saloFrame.pack();
		setVisible(true);
	}

	/**
	 * Errors from steps and file access are printed and the action is dropped.
	 */
	public void actionPerformed(ActionEvent event) {
		try {
			// The label tracks the mode: "auto" starts stepping on runThread and disables next and
			// save/load, so only that thread steps; "stop" hands stepping back to next.
			if(event.getSource() == auto)
				if(auto.getLabel().equals("auto")){
					auto.setLabel("stop");
					goahead = true;
					next.setEnabled(false);
					salo.setEnabled(false);
				}else{
					auto.setLabel("auto");
					goahead = false;
					next.setEnabled(true);
					salo.setEnabled(true);
				}
			else if(event.getSource() == next)
				switch(state){
				case 0:
					trainNext();
					break;
				case 1:
					testNext();
					break;
				}
			else if(event.getSource() == salo){
				load.setEnabled(true);
				save.setEnabled(true);
				saloFrame.setVisible(true);
			}else if(event.getSource() == save){
				// Writes t1, t2, t3 and then the three counters to the typed name plus ".neu";
				// load must read them in this same order.
				ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(saloField.getText()+".neu"));
				oos.writeObject(t1);
				oos.writeObject(t2);
				oos.writeObject(t3);
				oos.writeObject(new int[]{trcount, tscount, tscorrect});
				oos.close();
				save.setEnabled(true);
				saloFrame.setVisible(false);
			}else if(event.getSource() == load){
				load.setEnabled(false);
				ObjectInputStream ois = new ObjectInputStream(new FileInputStream(saloField.getText()+".neu"));
				// Everything is read before anything is replaced, so a bad file leaves the network
				// as it was.
				RBLTrainer n1 = (RBLTrainer)ois.readObject();
				RBLTrainer n2 = (RBLTrainer)ois.readObject();
				RBLTrainer n3 = (RBLTrainer)ois.readObject();
				// Counters come back in save order: trcount, tscount, tscorrect.
				int[] param = (int[])ois.readObject();
				t1 = n1;
				t2 = n2;
				t3 = n3;
				trcount = param[0];
				tscount = param[1];
				tscorrect = param[2];
				// Reloads the image at the restored position of the current mode, so the next step
				// resumes where the saved run stopped.
				if(state == 1)
					prepareTesting();
				else
					prepareTraining();
				ois.close();
				saloFrame.setVisible(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Prepares CudaMatrix before any trainer is built, writes every training image to
	 * training.array as one array, then opens the window.
	 */
	public static void main(String[] args){
		
		try {
			CudaMatrix.prepare();
			DigitRecognitionTest drt = new DigitRecognitionTest("../mnist/train-images.idx", "../mnist/train-labels.idx",
					"../mnist/t10k-images.idx", "../mnist/t10k-labels.idx");
			/* save images to training.array */
			double[][] data = new double[drt.trSize][784];
			for(int i=0; i<data.length; i++){
				drt.trainingm.setCurrent(i+1);
				int[][] img = drt.trainingm.readImage();
				for(int j=0; j<784; j++)
					data[i][j] = (double)img[j/28][j%28]/255;
			}
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream("training.array")); 
			oos.writeObject(data);
			oos.close();
			drt.launchFrame();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only selections act, so the deselect event of the previous box is ignored; training and
	 * testing each resume at their own counter.
	 */
	public void itemStateChanged(ItemEvent event) {
		try {
			if(event.getStateChange() == ItemEvent.SELECTED && event.getSource() == tr){
					state = 0;
					next.setEnabled(true);
					auto.setEnabled(true);
					prepareTraining();
			} else if(event.getStateChange() == ItemEvent.SELECTED && event.getSource() == ts){
					state = 1;
					next.setEnabled(true);
					auto.setEnabled(true);
					prepareTesting();
			} else if(event.getStateChange() == ItemEvent.SELECTED && event.getSource() == gn){
				state = 2;
				next.setEnabled(false);
				auto.setEnabled(false);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Polls goahead every 500 ms and runs one step per pass while it is set, keeping automatic
	 * steps off the event thread; the loop never ends.
	 */
	public void run() {
		while(true){
			if(goahead)
				try {
					switch(state){
					case 0:
						trainNext();
						break;
					case 1:
						testNext();
						break;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			else 
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		}
	}

}
