/*
 * Helper routines for the pairing-based scheme and for AES keys. It can generate Type E curve
 * parameters, save them as text, load them from a classpath resource, encrypt bytes as a GT
 * element multiplied by Y^s1, and decrypt by dividing by the pairing of two G1 elements.
 * getKeyGenerator is the only public method; the other methods are private static and work on
 * elements passed in by the caller.
 */
package com.gardenex.sync.crypto;

import com.gardenex.sync.InternalLogger;

import it.unisa.dia.gas.jpbc.Element;
import it.unisa.dia.gas.jpbc.Pairing;
import it.unisa.dia.gas.jpbc.PairingParameters;
import it.unisa.dia.gas.jpbc.PairingParametersGenerator;
import it.unisa.dia.gas.plaf.jpbc.pairing.e.TypeECurveGenerator;
import it.unisa.dia.gas.plaf.jpbc.pairing.parameters.PropertiesParameters;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.KeyGenerator;

import org.apache.commons.codec.binary.Hex;

public class PbcAbeSample {

    public static final String TAG = "PbcAbeSample";

    /**
     * 256 bits gives 32-byte AES keys, the same length that PbcAbeDecryptor copies out of the
     * recovered element.
     */
    private static final int keySize = 256;

    //The cryptographic algorithm to use with the secrete key
    public static final String method = "AES";

    /**
     * 160-bit group order and 1024-bit base field for a Type E curve. Generation is randomized, so
     * each call yields new parameters.
     */
    private static PairingParameters generatePairingParameters() {
        // Bit sizes
        int rBits = 160;
        int qBits = 1024;

        PairingParametersGenerator<PairingParameters> parametersGenerator = new TypeECurveGenerator(rBits, qBits);
        return parametersGenerator.generate();
    }

    /**
     * Save pairing parameters to a file
     * @param params The pairing parameters to save.
     * @param fileName The name of the file to store saved pairing parameters.
     */
    private static void savePairingParameters(PairingParameters params, String fileName) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fileName);
            fos.write(params.toString().getBytes("UTF8"));
        } catch (IOException ex) {
            ex.toString();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    Logger.getLogger(PbcAbeSample.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /*
     * Load pairing parameters from a classpath resource
     * @param resourceName The name of the resource which holds saved pairing parameters.
     */
    private static PairingParameters loadPairingParameters(String resourceName) {
        PropertiesParameters params = new PropertiesParameters();

        InputStream is = null;
        try {
            is = PbcAbeSample.class.getResourceAsStream(resourceName);
            if(is==null)
                return null;
            params.load(is);
        } catch (Exception ex) {
            ex.toString();
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    Logger.getLogger(PbcAbeSample.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return params;
    }

    /**
     * The ciphertext is Y^s1 · m in GT. The paired decrypt returns m exactly when e(d1, es1)
     * equals Y^s1.
     */
    private static byte[] encrypt(Pairing pairing, Element Y, Element s1, byte[] sourceBytes, InternalLogger logger) throws UnsupportedEncodingException {
        logger.d(TAG , "encrypt " + sourceBytes.length +": " +  new String(Hex.encodeHex(sourceBytes)));
        Element messageEl = createElement(pairing, sourceBytes);
        Element encryptedMessageEl = Y.powZn(s1).mul(messageEl);
        return encryptedMessageEl.toBytes();
    }

    /**
     * Unlike PbcAbeDecryptor, returns the element's BigInteger bytes. Their length varies:
     * toByteArray may add a sign byte or drop leading zeros.
     */
    private static byte[] decrypt(Pairing pairing, Element d1, Element es1, byte[] encryptedBytes, InternalLogger logger) throws UnsupportedEncodingException {
        Element encryptedMessageEl = createElement(pairing, encryptedBytes);
        Element decryptedMessageEl = encryptedMessageEl.div(pairing.pairing(d1, es1));
        BigInteger decryptedBigInteger = decryptedMessageEl.toBigInteger();
        byte[] decryptedBytes = decryptedBigInteger.toByteArray();
        logger.d(TAG, "decrypted "+ decryptedBytes.length + ": " +  new String(Hex.encodeHex(decryptedBytes)));
        return decryptedBytes;
    }

    /**
     * The element is made immutable, so later mul and div calls return new elements and leave it
     * unchanged.
     */
    private static Element createElement(Pairing pairing, byte[] bytes) {
        Element messageEl = pairing.getGT().newElement();
        messageEl.setFromBytes(bytes);
        return messageEl.getImmutable();
    }

    /**
     * Returns a key generator for 256 bit AES secret keys.
     *
     * @throws NoSuchAlgorithmException
     */
    public static KeyGenerator getKeyGenerator() throws NoSuchAlgorithmException {
        // Throws NoSuchAlgorithmException when no installed provider offers AES. Each call returns
        // a new generator initialized with default randomness.
        KeyGenerator keyGen = KeyGenerator.getInstance(method);
        keyGen.init(keySize);
        return keyGen;
    }
}
