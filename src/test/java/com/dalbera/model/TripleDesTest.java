/*
 * Checks TripleDes encryption, decryption and hex conversion against known values. Each case
 * passes key, data and IV as hex strings and compares hex strings, so the conversion is checked
 * along with the cipher.
 */
package com.dalbera.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TripleDesTest {

	// FIPS 81, appendix B: "Now is the time for all " under key 0123456789ABCDEF
	private static final String KEY = "0123456789ABCDEF";
	/**
	 * 24 bytes, three whole DES blocks; the expected ciphertexts are also 24 bytes, so whole
	 * blocks must not be padded.
	 */
	private static final String PLAIN = "4E6F772069732074" + "68652074696D6520" + "666F7220616C6C20";

	@Test
	public void desEcbAndCbcMatchPublishedValues() throws Exception {
		String ecb = "3FA40E8A984D4815" + "6A271787AB8883F9" + "893D51EC4B563B53";
		String cbc = "E5C7CDDE872BF27C" + "43E934008C389C0F" + "683788499A7C05F6";
		assertEquals(ecb, TripleDes.encrypt(KEY, PLAIN, null, TripleDes.ALGORITHM_ECB));
		assertEquals(PLAIN, TripleDes.decrypt(KEY, ecb, null, TripleDes.ALGORITHM_ECB));
		assertEquals(cbc, TripleDes.encrypt(KEY, PLAIN, "1234567890ABCDEF", TripleDes.ALGORITHM_CBC));
		assertEquals(PLAIN, TripleDes.decrypt(KEY, cbc, "1234567890ABCDEF", TripleDes.ALGORITHM_CBC));
	}

	@Test
	public void cbcWithoutIvUsesZeroBytes() throws Exception {
		String zeroIv = TripleDes.encrypt(KEY, PLAIN, "0000000000000000", TripleDes.ALGORITHM_CBC);
		// An empty IV, and null on decryption, must act as eight zero bytes.
		assertEquals(zeroIv, TripleDes.encrypt(KEY, PLAIN, "", TripleDes.ALGORITHM_CBC));
		assertEquals(PLAIN, TripleDes.decrypt(KEY, zeroIv, null, TripleDes.ALGORITHM_CBC));
	}

	@Test
	public void tripleDesEcbMatchesPublishedValueAndBadKeyGivesNull() throws Exception {
		assertEquals("1A4D672DCA6CB335", TripleDes.encryptTripleDesEcb("0123456789ABCDEFFEDCBA9876543210", "0123456789ABCDEF"));
		// A 16-character key (8 bytes) gives null rather than an exception.
		assertNull(TripleDes.encryptTripleDesEcb("0123456789ABCDEF", "0123456789ABCDEF"));
	}

	@Test
	public void hexConvertsBothWays() {
		// Lower-case input is accepted; output is upper-case.
		assertArrayEquals(new byte[] { 0x0A, (byte) 0xFF }, TripleDes.hexToBytes("0aff"));
		assertEquals("0AFF", TripleDes.bytesToHex(new byte[] { 0x0A, (byte) 0xFF }));
		// Odd length and null both give null.
		assertNull(TripleDes.hexToBytes("ABC"));
		assertNull(TripleDes.hexToBytes(null));
	}
}
