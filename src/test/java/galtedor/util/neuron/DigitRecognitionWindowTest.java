/*
 * Drives a DigitRecognitionTest window without a screen by calling its listener methods directly
 * on tiny IDX files written into a temporary folder. Its private widgets are read through
 * reflection. The single test trains over three images, switches to testing on two, then saves,
 * steps, reloads and steps again, and finally checks that selecting "gn" leaves neither next nor
 * auto enabled.
 */
package galtedor.util.neuron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import galtedor.util.lalgebra.CudaMatrix;

public class DigitRecognitionWindowTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	DigitRecognitionTest drt;

	/**
	 * Writes the magic number, the count and, for images, 28 rows and 28 columns, then 784 bytes
	 * an image or one byte a label. Pixel p of image i is 200 when p % 28 < 10 * (i + 1), so image
	 * 0 lights columns 0..9, image 1 columns 0..19 and image 2 every column. Labels are i + 3, so
	 * training labels run 3, 4, 5 and test labels 3, 4.
	 */
	String idx(String name, int magic, int n, boolean images) throws Exception {
		File f = tmp.newFile(name);
		try (DataOutputStream o = new DataOutputStream(new FileOutputStream(f))) {
			o.writeInt(magic);
			o.writeInt(n);
			if (images) {
				o.writeInt(28);
				o.writeInt(28);
			}
			for (int i = 0; i < n; i++)
				for (int p = 0; p < (images ? 784 : 1); p++)
					o.write(images ? (p % 28 < 10 * (i + 1) ? 200 : 0) : i + 3);
		}
		return f.getPath();
	}

	/**
	 * getDeclaredField with setAccessible reads the window's fields, which are not public.
	 */
	Object field(String name) throws Exception {
		java.lang.reflect.Field f = DigitRecognitionTest.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(drt);
	}

	void press(String button) throws Exception {
		// The event carries the widget object itself as its source and the field name as its
		// command string.
		drt.actionPerformed(new ActionEvent(field(button), ActionEvent.ACTION_PERFORMED, button));
	}

	void select(String box) throws Exception {
		drt.itemStateChanged(new ItemEvent((Checkbox) field(box), ItemEvent.ITEM_STATE_CHANGED, field(box),
				ItemEvent.SELECTED));
	}

	String text(String name) throws Exception {
		return ((TextField) field(name)).getText();
	}

	@Test
	public void trainsTestsSavesAndLoads() throws Exception {
		CudaMatrix.prepare();
		drt = new DigitRecognitionTest(idx("tri", 2051, 3, true), idx("trl", 2049, 3, false),
				idx("tsi", 2051, 2, true), idx("tsl", 2049, 2, false));
		// three passes over three images, then the step that reports the end
		for (int i = 0; i < 9; i++) {
			// After press i the counter must read i + 2 over 3, so the first press shows "2/3".
			press("next");
			assertEquals(i + 2 + "/3", text("dsp"));
		}
		assertEquals("Training perception layer.", text("txt"));
		press("next");
		assertEquals("Training completed.", text("txt"));
		select("ts");
		press("next");
		// Any recognized digit passes, but the actual label must be 3, the first test label.
		assertTrue(text("txt"), text("txt").matches("Recognized: \\d  Actual: 3"));
		// The precision must be exactly 0.0 or 1.0.
		assertTrue(text("dsp"), text("dsp").matches("2/2, prec: (0|1)\\.0"));
		((TextField) field("saloField")).setText(tmp.getRoot() + "/net");
		press("save");
		assertTrue(new File(tmp.getRoot(), "net.neu").isFile());
		press("next");
		// The last nine characters hold the label of the second test image, 4.
		assertEquals("Actual: 4", text("txt").substring(text("txt").length() - 9));
		press("load");
		// back at the second test image, and the loaded layers step on
		assertTrue(text("dsp"), text("dsp").startsWith("2/2, prec: "));
		press("next");
		// After loading, stepping on again reaches the image labelled 4.
		assertEquals("Actual: 4", text("txt").substring(text("txt").length() - 9));
		select("gn");
		assertFalse(((Button) field("next")).isEnabled() || ((Button) field("auto")).isEnabled());
	}
}
