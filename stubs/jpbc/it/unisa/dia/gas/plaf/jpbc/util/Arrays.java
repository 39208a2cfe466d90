// Stand-in for the jPBC library, written for this project. It does real (toy-sized)
// arithmetic over Z_r and Z_q*, but it is NOT the real jPBC library and not a real curve pairing.
package it.unisa.dia.gas.plaf.jpbc.util;

public final class Arrays {

    private Arrays() {
    }

    /** Returns length bytes of source starting at offset (zero-filled past the end of source). */
    public static byte[] copyOf(byte[] source, int offset, int length) {
        return java.util.Arrays.copyOfRange(source, offset, offset + length);
    }
}
