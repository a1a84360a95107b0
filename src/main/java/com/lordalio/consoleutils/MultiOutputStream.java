package com.lordalio.consoleutils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes everything to each of the given streams, so the console can also go to a file.
 */
public class MultiOutputStream extends OutputStream {
	private OutputStream[] streams;

	public MultiOutputStream(OutputStream... streams) {
		this.streams = streams;
	}

	@Override
	public void write(int b) throws IOException {
		for (OutputStream out : streams) {
			out.write(b);
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		for (OutputStream out : streams) {
			out.write(b, off, len);
		}
	}

	@Override
	public void flush() throws IOException {
		for (OutputStream out : streams) {
			out.flush();
		}
	}

	@Override
	public void close() throws IOException {
		for (OutputStream out : streams) {
			out.close();
		}
	}
}
