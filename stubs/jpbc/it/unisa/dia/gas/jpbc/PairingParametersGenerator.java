// Stand-in for the jPBC library, written for this project. It does real (toy-sized)
// arithmetic over Z_r and Z_q*, but it is NOT the real jPBC library and not a real curve pairing.
package it.unisa.dia.gas.jpbc;

public interface PairingParametersGenerator<P extends PairingParameters> {

    P generate();
}
