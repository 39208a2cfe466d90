// Stand-in for the jPBC library, written for this project. It does real (toy-sized)
// arithmetic over Z_r and Z_q*, but it is NOT the real jPBC library and not a real curve pairing.
package it.unisa.dia.gas.jpbc;

import java.math.BigInteger;

/** Integers modulo a fixed modulus. newElement() gives 0 for G1 (Z_r) and 1 for GT (Z_q*). */
public class Field {

    private final BigInteger modulus;
    private final BigInteger initial;

    public Field(BigInteger modulus, BigInteger initial) {
        this.modulus = modulus;
        this.initial = initial;
    }

    public Element newElement() {
        return new Element(modulus, initial);
    }

    /** Element whose value is the unsigned big-endian value of bytes, mod the modulus. */
    public Element newElementFromBytes(byte[] bytes) {
        Element e = newElement();
        e.setFromBytes(bytes);
        return e;
    }
}
