// Stand-in for the jPBC library, written for this project. It does real (toy-sized)
// arithmetic over Z_r and Z_q*, but it is NOT the real jPBC library and not a real curve pairing.
package it.unisa.dia.gas.jpbc;

import java.math.BigInteger;

/**
 * Toy bilinear map e: Z_r x Z_r -> Z_q*, e(a, b) = g^(a*b mod r) mod q, where g has order r.
 * Bilinear since e(a*x, b*y) = e(a, b)^(x*y). Not secure; for testing only.
 */
public class Pairing {

    private final BigInteger r;
    private final BigInteger q;
    private final BigInteger g;
    private final Field g1;
    private final Field gt;

    public Pairing(BigInteger r, BigInteger q, BigInteger g) {
        this.r = r;
        this.q = q;
        this.g = g;
        this.g1 = new Field(r, BigInteger.ZERO);
        this.gt = new Field(q, BigInteger.ONE);
    }

    public Field getG1() {
        return g1;
    }

    public Field getGT() {
        return gt;
    }

    public Element pairing(Element a, Element b) {
        BigInteger exp = a.toBigInteger().multiply(b.toBigInteger()).mod(r);
        return new Element(q, g.modPow(exp, q));
    }
}
