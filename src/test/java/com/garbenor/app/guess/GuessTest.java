package com.garbenor.app.guess;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GuessTest {

	@Test
	public void supportParamsGiveTypeAndTheTextAfterTheLastHash() {
		Guess guess = new Guess(5);
		guess.decodeSupportParams("3#a#b");
		assertEquals(3, guess.getType());
		assertEquals("b", guess.getSupport());
		assertEquals("3#a#b", guess.getRawParams());

		// Without '#' the earlier support stays; a non-digit start changes nothing.
		guess.decodeSupportParams("2");
		assertEquals(2, guess.getType());
		assertEquals("b", guess.getSupport());
		guess.decodeSupportParams("x#c");
		assertEquals(2, guess.getType());
		assertEquals("2", guess.getRawParams());
	}

	@Test
	public void staticDecodersOnRawParams() {
		assertEquals(4, Guess.decodeType("4#x"));
		assertEquals(0, Guess.decodeType(""));
		assertEquals(0, Guess.decodeType(null));
		assertEquals("x", Guess.decodeSupport("4#x"));
		assertEquals("plain", Guess.decodeSupport("plain"));
	}
}
