/*
 * Holds the fixed-size header at the start of an encrypted file: four big-endian longs (label,
 * sharing id, original length, checksum), then an int giving the length of the encrypted key that
 * follows it. init fills the fields from a stream in that order. validateHeader then accepts the
 * header only when the label equals MAGIC_NUMBER_CLIENT and the checksum agrees with the other
 * three longs.
 */
package com.gardenex.sync.crypto;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class EncryptedFileHeader {
	public static final long MAGIC_NUMBER_CLIENT = 6000279324639690754L;
	public static final int IV_SIZE = 16;
	
	private long label;
	private long sharingId;
	private long originalLenght;
	private long checksum;
	private int ecryptedLength;

	public long getLabel() {
		return label;
	}

	public void setLabel(long label) {
		this.label = label;
	}

	public long getSharingId() {
		return sharingId;
	}

	public void setSharingId(long sharingId) {
		this.sharingId = sharingId;
	}

	public long getChecksum() {
		return checksum;
	}

	public void setChecksum(long checksum) {
		this.checksum = checksum;
	}

	public int getEcryptedLength() {
		return ecryptedLength;
	}

	public void setEcryptedLength(int ecryptedLength) {
		this.ecryptedLength = ecryptedLength;
	}

	public long getOriginalLenght() {
		return originalLenght;
	}

	public void setOriginalLenght(long originalLenght) {
		this.originalLenght = originalLenght;
	}
	
    /**
     * The checksum must equal label ^ sharingId ^ originalLenght, so all four XOR to zero. For
     * example, label 5, sharingId 3, originalLenght 0 and checksum 6 give 5^3=6, then 6^6=0.
     */
    private boolean checkSum() {
        return ((checksum ^ label ^ sharingId ^ originalLenght) == 0);
    }

    public boolean validateHeader() {
        return ((checkSum()) && (label == MAGIC_NUMBER_CLIENT));
    }

	
	/**
	 * Reads exactly 36 bytes (4×8 + 4) and does not close the stream, so the caller keeps reading
	 * the key and IV from the same position. An early end of stream throws EOFException.
	 */
	public void init(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		setLabel(in.readLong());
		setSharingId(in.readLong());
		setOriginalLenght(in.readLong());
		setChecksum(in.readLong());
		setEcryptedLength(in.readInt());
	}
	

}
