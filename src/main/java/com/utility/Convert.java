package com.utility;

public class Convert {

	/**
	 * The int of the first four bytes, low byte first.
	 */
	public static int byteArrayToInt_Little(byte[] b) {
		return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
	}
}
