/*
 * mHead and mLength mark the occupied span, which may wrap past the end of mBuffer. get and put
 * each copy in at most two pieces, and put moves the contents into a larger array when the new
 * data would not fit.
 */
package com.garbenor.app.utils;

/**
 * FIFO ring buffer of shorts shared by a producer and a consumer thread. Every method locks the
 * queue itself, which callers also use as their wait/notify monitor. put grows the buffer instead
 * of dropping samples.
 */
public class ConcurrentShortQueue {

	private short[] mBuffer;
	private int mHead;
	private int mLength;

	public ConcurrentShortQueue(int nCapacity) {
		mBuffer = new short[nCapacity];
		mHead = 0;
		mLength = 0;
	}

	public synchronized int length() {
		return mLength;
	}

	/**
	 * Removes up to dst.length shorts into dst and returns how many.
	 */
	public synchronized int get(short[] dst) {
		int nLen = Math.min(dst.length, mLength);
		// For example, with capacity 8, head 6, length 4 and a 10-slot dst: nLen is 4 and nFirst
		// is 2, so indices 6-7 are copied, then 0-1, and the head becomes 2.
		int nFirst = Math.min(nLen, mBuffer.length - mHead);
		System.arraycopy(mBuffer, mHead, dst, 0, nFirst);
		System.arraycopy(mBuffer, 0, dst, nFirst, nLen - nFirst);
		mHead = (mHead + nLen) % mBuffer.length;
		mLength -= nLen;
		return nLen;
	}

	public synchronized void put(short[] src, int nOffset, int nLen) {
		if (mLength + nLen > mBuffer.length) {
			// The new array is at least doubled. get is called on the same lock, which is
			// reentrant, to lay the old contents out unwrapped from index 0.
			short[] buffer = new short[Math.max(mBuffer.length * 2, mLength + nLen)];
			int nCount = get(buffer);
			mBuffer = buffer;
			mHead = 0;
			mLength = nCount;
		}
		int nTail = (mHead + mLength) % mBuffer.length;
		int nFirst = Math.min(nLen, mBuffer.length - nTail);
		System.arraycopy(src, nOffset, mBuffer, nTail, nFirst);
		System.arraycopy(src, nOffset + nFirst, mBuffer, 0, nLen - nFirst);
		mLength += nLen;
	}
}
