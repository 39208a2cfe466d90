// Stand-in for the jPBC library, written for this project. It does real (toy-sized)
// arithmetic over Z_r and Z_q*, but it is NOT the real jPBC library and not a real curve pairing.
package it.unisa.dia.gas.jpbc;

import java.math.BigInteger;

/**
 * An integer modulo the field modulus (r for G1, q for GT). All operations are plain
 * modular arithmetic and return new elements; only setFromBytes changes this element.
 */
public class Element {

    private final BigInteger modulus;
    private BigInteger value;

    public Element(BigInteger modulus, BigInteger value) {
        this.modulus = modulus;
        this.value = value.mod(modulus);
    }

    /** Returns a copy of this element. */
    public Element getImmutable() {
        return new Element(modulus, value);
    }

    /** this * other mod n. */
    public Element mul(Element other) {
        return new Element(modulus, value.multiply(other.value));
    }

    /** this * other^-1 mod n (other must be invertible). */
    public Element div(Element other) {
        return new Element(modulus, value.multiply(other.value.modInverse(modulus)));
    }

    /** this ^ (exponent's value) mod n; the exponent is normally a Z_r element. */
    public Element powZn(Element exponent) {
        return new Element(modulus, value.modPow(exponent.value, modulus));
    }

    /** Byte length of the modulus: (bitLength + 7) / 8. */
    public int getLengthInBytes() {
        return (modulus.bitLength() + 7) / 8;
    }

    /** The value as a big-endian array of exactly getLengthInBytes() bytes, zero-padded on the left. */
    public byte[] toBytes() {
        int len = getLengthInBytes();
        byte[] raw = value.toByteArray();
        byte[] out = new byte[len];
        int n = Math.min(raw.length, len); // drops a leading sign byte if present
        System.arraycopy(raw, raw.length - n, out, len - n, n);
        return out;
    }

    public BigInteger toBigInteger() {
        return value;
    }

    /** Sets this element to the unsigned big-endian value of bytes, mod n. Returns bytes read. */
    public int setFromBytes(byte[] bytes) {
        value = new BigInteger(1, bytes).mod(modulus);
        return bytes.length;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Element e && e.modulus.equals(modulus) && e.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
