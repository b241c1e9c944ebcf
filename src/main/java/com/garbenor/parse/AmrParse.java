/*
 * Checks for the AMR header and measures duration by reading the whole file into memory and
 * walking its frames. isAmrFile and parseFrameCount each read the file again from disk, and
 * parseDuration reads it through parseFrameCount.
 */
package com.garbenor.parse;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Reads AMR-NB files: the "#!AMR\n" header followed by frames of 20 ms each.
 */
public class AmrParse {

	private static final byte[] AMR_HEADER = { '#', '!', 'A', 'M', 'R', '\n' };

	/**
	 * Frame size in bytes, header byte included, by the frame type in bits 3-6 of that byte. 0-7 are
	 * the speech rates, 8 is SID, and the rest carry no data.
	 */
	private static final int[] FRAME_SIZES = { 13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1 };

	private static final int FRAME_DURATION = 20;

	/**
	 * Null if the file cannot be read.
	 */
	private static byte[] readFile(String strPath) {
		RandomAccessFile file = null;
		try {
			file = new RandomAccessFile(strPath, "r");
			// The file length is cast to int, so the whole file must fit in one array.
			byte[] data = new byte[(int) file.length()];
			file.readFully(data);
			return data;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	private static boolean hasAmrHeader(byte[] data) {
		// Data shorter than the header, or a null from an unreadable file, is not AMR.
		return data != null && data.length >= AMR_HEADER.length
				&& Arrays.equals(Arrays.copyOf(data, AMR_HEADER.length), AMR_HEADER);
	}

	public static boolean isAmrFile(String strPath) {
		return hasAmrHeader(readFile(strPath));
	}

	/**
	 * Counts the whole frames after the header; a cut last frame is not counted. 0 if the file is
	 * missing or not AMR.
	 */
	public static int parseFrameCount(String strPath) {
		byte[] data = readFile(strPath);
		if (!hasAmrHeader(data)) {
			return 0;
		}
		int nFrameCount = 0;
		int nPos = AMR_HEADER.length;
		while (nPos < data.length) {
			// The first byte of each frame gives its type in bits 3-6. For example, 0x3C gives
			// (0x3C >> 3) & 0x0F = 7, so the step is 32 bytes. Every table entry is at least 1, so
			// the loop always advances and ends; the mask also stops a negative byte from giving a
			// negative index.
			nPos += FRAME_SIZES[(data[nPos] >> 3) & 0x0F];
			// For example, with 10 bytes left and a 13-byte frame, nPos passes data.length, so the
			// frame is not counted and the loop ends.
			if (nPos <= data.length) {
				nFrameCount++;
			}
		}
		return nFrameCount;
	}

	/**
	 * In milliseconds, 20 per frame.
	 */
	public static long parseDuration(String strPath) {
		// The count is cast to long before multiplying.
		return (long) parseFrameCount(strPath) * FRAME_DURATION;
	}
}
