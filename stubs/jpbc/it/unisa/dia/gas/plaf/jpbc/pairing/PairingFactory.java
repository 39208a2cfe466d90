// Stand-in for the jPBC library, written for this project. It does real (toy-sized)
// arithmetic over Z_r and Z_q*, but it is NOT the real jPBC library and not a real curve pairing.
package it.unisa.dia.gas.plaf.jpbc.pairing;

import it.unisa.dia.gas.jpbc.Pairing;
import it.unisa.dia.gas.jpbc.PairingParameters;

public final class PairingFactory {

    private PairingFactory() {
    }

    /** Builds the toy pairing from the parameters q, r and g. */
    public static Pairing getPairing(PairingParameters params) {
        return new Pairing(params.getBigInteger("r"), params.getBigInteger("q"), params.getBigInteger("g"));
    }
}
