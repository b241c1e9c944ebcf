/*
 * The static block loads the library when the class is first used; it throws UnsatisfiedLinkError
 * there if the library is absent. Each EncodeInit must be paired with an EncodeExit, with
 * 160-sample arrays passed to EncodeDo in between.
 */
package com.garbenor.parse;

import java.io.IOException;

/**
 * AMR-NB encoder in the native library amrcoding (src/main/c/amrcoding.c). EncodeInit opens the
 * output file, each EncodeDo adds one 20 ms frame from 160 samples of 8000 Hz mono PCM, and
 * EncodeExit closes the file. One file at a time; the methods are synchronized so a frame is never
 * encoded while the file closes.
 */
public class AmrCoding {

	static {
		System.loadLibrary("amrcoding");
	}

	public static synchronized native void EncodeInit(String strPath) throws IOException;

	public static synchronized native void EncodeDo(short[] speech);

	public static synchronized native void EncodeExit();
}
