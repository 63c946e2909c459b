package galtedor.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Captures what a piece of code prints on standard output.
 */
public class Stdout {
	public static String of(Runnable r) {
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		try {
			r.run();
		} finally {
			System.setOut(old);
		}
		return b.toString();
	}
}
