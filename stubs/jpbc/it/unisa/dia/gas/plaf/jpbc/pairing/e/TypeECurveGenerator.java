// Stand-in for the jPBC library, written for this project. It does real (toy-sized)
// arithmetic over Z_r and Z_q*, but it is NOT the real jPBC library and not a real curve pairing.
package it.unisa.dia.gas.plaf.jpbc.pairing.e;

import it.unisa.dia.gas.jpbc.PairingParameters;
import it.unisa.dia.gas.jpbc.PairingParametersGenerator;
import it.unisa.dia.gas.plaf.jpbc.pairing.parameters.PropertiesParameters;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Makes toy parameters: prime r of rBits bits, prime q = k*r + 1 of exactly qBits bits,
 * and g = h^((q-1)/r) mod q with g != 1 (so g has order r in Z_q*). No curve is involved.
 */
public class TypeECurveGenerator implements PairingParametersGenerator<PairingParameters> {

    private final int rBits;
    private final int qBits;
    private final SecureRandom random = new SecureRandom();

    public TypeECurveGenerator(int rBits, int qBits) {
        if (rBits < 2 || qBits <= rBits + 1) {
            throw new IllegalArgumentException("need 2 <= rBits and qBits > rBits + 1");
        }
        this.rBits = rBits;
        this.qBits = qBits;
    }

    @Override
    public PairingParameters generate() {
        BigInteger r = BigInteger.probablePrime(rBits, random);
        BigInteger q;
        do {
            BigInteger k = new BigInteger(qBits - rBits + 1, random);
            q = k.multiply(r).add(BigInteger.ONE);
        } while (q.bitLength() != qBits || !q.isProbablePrime(64));

        BigInteger exp = q.subtract(BigInteger.ONE).divide(r);
        BigInteger g;
        do {
            BigInteger h = new BigInteger(qBits, random).mod(q.subtract(BigInteger.TWO)).add(BigInteger.TWO);
            g = h.modPow(exp, q);
        } while (g.equals(BigInteger.ONE));

        PropertiesParameters params = new PropertiesParameters();
        params.put("type", "e");
        params.put("q", q.toString());
        params.put("r", r.toString());
        params.put("g", g.toString());
        return params;
    }
}
