/*
 * Recovers a symmetric key from a pairing-based ciphertext. The curve parameters are loaded from
 * the classpath resource /curve.params and a pairing is built from them. The two hex-encoded G1
 * elements are decoded, and the GT ciphertext element is divided by their pairing. A 32-byte slice
 * of the result's byte form is returned as the key.
 */
package com.gardenex.sync.crypto;

import it.unisa.dia.gas.jpbc.Element;
import it.unisa.dia.gas.jpbc.Pairing;
import it.unisa.dia.gas.jpbc.PairingParameters;
import it.unisa.dia.gas.plaf.jpbc.pairing.PairingFactory;
import it.unisa.dia.gas.plaf.jpbc.pairing.parameters.PropertiesParameters;
import it.unisa.dia.gas.plaf.jpbc.util.Arrays;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class PbcAbeDecryptor {

	public static final String TAG = "PbcAbeDecryptor";
	


	/**
	 * Hex variant: decodes the ciphertext text to bytes and delegates to the byte[] overload.
	 */
	public static byte[] decrypt(String userAttrHex, String shareAttrHex, String encryptedBytes) throws DecoderException, UnsupportedEncodingException {
		return decrypt(userAttrHex, shareAttrHex, Hex.decodeHex(encryptedBytes.toCharArray()));
	}

	/**
	 * Both keys are hex strings of G1 elements; Hex.decodeHex throws DecoderException on odd
	 * length or non-hex characters. Parameters and pairing are rebuilt on every call.
	 */
	public static byte[] decrypt(String userAttrHex, String shareAttrHex, byte[] encryptedBytes) throws DecoderException, UnsupportedEncodingException {
		// Parameters for pairing 
		PairingParameters params = loadPairingParameters("/curve.params");
		Pairing pairing = PairingFactory.getPairing(params);

		Element	d1;
		Element	es1;
		d1 = pairing.getG1().newElementFromBytes(Hex.decodeHex(userAttrHex.toCharArray()));
		es1 = pairing.getG1().newElementFromBytes(Hex.decodeHex(shareAttrHex.toCharArray()));

		return getDecryptedBytes(pairing, d1, es1, encryptedBytes);
	}

	private static byte[] getDecryptedBytes(Pairing pairing, Element d1, Element es1, byte[] encryptedBytes) throws UnsupportedEncodingException {
		Element encryptedMessageEl = pairing.getGT().newElement();
		encryptedMessageEl.setFromBytes(encryptedBytes);
		Element pairing_els = pairing.pairing(d1, es1);
		// Works on an immutable copy, so div returns a new element instead of changing
		// encryptedMessageEl in place.
		Element decryptedMessageEl = encryptedMessageEl.getImmutable().div(pairing_els);
		int lengthInBytes = decryptedMessageEl.getLengthInBytes();
		byte[] toBytes = decryptedMessageEl.toBytes();
		// Copies the 32 bytes that end at the midpoint of the byte form: with lengthInBytes 256,
		// bytes 96 through 127.
		return Arrays.copyOf(toBytes, (lengthInBytes / 2) - 32, 32);
	}


	/**
	 * Load pairing parameters from a classpath resource
	 * @param resourceName The name of the resource which holds saved pairing parameters.
	 * @return the loaded parameters, or null if the resource is missing or unreadable
	 */
	private static PairingParameters loadPairingParameters(String resourceName) {
		// Returns null when the resource is absent or loading throws; the stream is closed in
		// finally in every case.
		PropertiesParameters params = new PropertiesParameters();

		InputStream is = null;
		try {
			is = PbcAbeDecryptor.class.getResourceAsStream(resourceName);
			if (is == null) {
				return null;
			}
			params.load(is);

		} catch (Exception ex) {
			ex.toString();
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
					Logger.getLogger(PbcAbeDecryptor.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		}

		return params;
	}

}
