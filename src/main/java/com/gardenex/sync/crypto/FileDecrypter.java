/*
 * Decrypts one encrypted file into a plain target file. The caller sets source and target, then
 * runs call(); call() runs decryptToNewFile, records success or the exception in completeInfo,
 * deletes the target on failure and notifies the complete listeners. getDecryptingInputStream
 * reads and checks the header, then reads the encrypted AES key and the 16-byte IV. It picks the
 * sharing key by the header's sharing id and the domain member key by that sharing entry's member
 * code, then recovers the AES key through PbcAbeDecryptor. The rest of the file is wrapped in an
 * AES-CBC/PKCS7 decrypting stream.
 */
package com.gardenex.sync.crypto;

import com.gardenex.sync.InternalLogger;
import com.gardenex.sync.filesystem.FileCompleteInfo;
import com.gardenex.sync.filesystem.FileCompleteListener;
import com.gardenex.sync.filesystem.FileCompleteStatus;
import com.gardenex.sync.filesystem.FileProgressInfo;
import com.gardenex.sync.filesystem.FileProgressListener;
import com.gardenex.sync.filesystem.RemoteFileOperation;
import com.gardenex.sync.webdav.DomainMemberKey;
import com.gardenex.sync.webdav.SharingAttributeKey;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.DecoderException;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Decrypts the source file into the target file.<br/>
 *
 * The AES key of the file is stored in the file header, encrypted with the
 * pairing based scheme, and is recovered with the matching sharing and
 * domain member keys.
 */
public class FileDecrypter implements RemoteFileOperation {

    public static final String TAG = "FILEDECRYPTER";

    /**
     * 2048 bytes, used both as the copy buffer size and as the CipherInputStream buffer size.
     */
    private static final int BUF_SIZE = 2 * 1024;

    /**
     * Both arrays are kept by reference and searched linearly on each decryption.
     */
    private final DomainMemberKey domainMemberKeys[];
    private final SharingAttributeKey sharingAttributeKeys[];

    protected final List<FileProgressListener> progressListenerList = new ArrayList<>();

    /** Informing listeners about complete status. */
    protected final List<FileCompleteListener> completeListenerList = new ArrayList<>();

    /**
     * Shared by call() and decryptToNewFile: the copy loop records its IOException here before
     * rethrowing, and call() records it again.
     */
    private final FileCompleteInfo completeInfo = new FileCompleteInfo();

    private final FileProgressInfo progressInfo = new FileProgressInfo();

    /**
     * Set when the operation is canceled.
     */
    protected volatile Boolean canceled = false;

    /**
     * Both must be set before call(); the target is deleted and recreated on each run.
     */
    private File src;
    private File target;
    final InternalLogger logger;

    @Override
    public void addFileProgressListener(final FileProgressListener fileCopyListener) {
        progressListenerList.add(fileCopyListener);
    }

    @Override
    public void addFileCompleteListener(final FileCompleteListener fileCopyCompleteListener) {
        completeListenerList.add(fileCopyCompleteListener);
    }

    @Override
    public File call() {
        if ((src != null) && (target == null)) {
        }
        try{
            decryptToNewFile();
            completeInfo.setStatus(FileCompleteStatus.SUCCESS);
        }catch(IOException | DecoderException ex){
            completeInfo.setException(ex);
        }catch(Exception ex){
            completeInfo.setException(ex);
        }
        // A failed decryption leaves no partial plain file behind for the sync to upload.
        if (!completeInfo.isSuccess() && target != null) {
            target.delete();
        }

        // Listeners run on the calling thread, after the cleanup, so they see the final state of
        // the target.
        for (final FileCompleteListener listener : completeListenerList) {
            listener.onComplete(this, completeInfo);
        }

        return target;
    }

    @Override
    public boolean cancel() {
        canceled = true;
        return false;
    }

    public void setSrc(File src){
        this.src = src;
    }
    public void setTarget(File target){
        this.target = target;
    }


    /**
     * The key arrays are stored as given, not copied.
     */
    public FileDecrypter(InternalLogger logger, DomainMemberKey domainMemberKeys[],
                         SharingAttributeKey sharingAttributeKeys[]) {
        this.logger = logger;
        this.domainMemberKeys = domainMemberKeys;
        this.sharingAttributeKeys = sharingAttributeKeys;
    }

    /**
     * On success the returned stream sits just past the header, key and IV, and the caller must
     * close it. On each early failure the underlying file stream is closed before the exception
     * leaves.
     */
    private InputStream getDecryptingInputStream(File source) throws FileNotFoundException, IOException, DecoderException {
        DataInputStream in = new DataInputStream( new FileInputStream(source));

        // Open Header and read.
        EncryptedFileHeader encryptedFileHeader = new EncryptedFileHeader();
        try {
            encryptedFileHeader.init(in);
        } catch (IOException ex) {
            in.close();
            throw ex;
        }
        if(!encryptedFileHeader.validateHeader()){
            in.close();
            throw new DecoderException("Currupted header");
        }

        int encryptedLength = encryptedFileHeader.getEcryptedLength();
        // The key length is bounded by the file size before the array is allocated. A damaged
        // header with a negative or huge value is rejected instead of causing
        // NegativeArraySizeException or a large allocation.
        if (encryptedLength < 0 || encryptedLength > source.length()) {
            in.close();
            throw new DecoderException("Currupted header");
        }
        byte [] encryptedKey = new byte[encryptedLength];
        byte [] IV = new byte[EncryptedFileHeader.IV_SIZE];
        // The encrypted key follows the header directly, then the IV, in that order.
        in.read(encryptedKey);
        in.read(IV);

        long sharingId = encryptedFileHeader.getSharingId();

        String domainMemberCode = "";
        String sharingKey = "";
        String domainKey = "";
        // The first matching sharing entry wins, and its member code selects the domain member key
        // in the next loop.
        for(SharingAttributeKey sharingAttributeKey : sharingAttributeKeys){
            // Codes are compared as decimal strings, so sharing id 42 matches "42" but not "042".
            if(sharingAttributeKey.getSharingCode().equals(Long.toString(sharingId))){
                domainMemberCode = sharingAttributeKey.getDomainMemberCode();
                sharingKey = sharingAttributeKey.getKey();
                break;
            }
        }
        for(DomainMemberKey domainMemberKey : domainMemberKeys){
            if(domainMemberKey.getDomainMemberCode().equals(domainMemberCode)){
                domainKey = domainMemberKey.getKey();
                break;
            }
        }
        byte[] decryptedKey = PbcAbeDecryptor.decrypt(domainKey , sharingKey , encryptedKey);

        // false puts the cipher in decrypt mode; PKCS7 padding is removed when the stream reaches
        // its end.
        PaddedBufferedBlockCipher encryption = createPaddedBufferedBlockCipher(false,decryptedKey, IV);

        return new CipherInputStream(in, encryption, BUF_SIZE);
    }

    /**
     * The AES variant follows the key length, so a 32-byte key gives AES-256. The IV must be 16
     * bytes, the AES block size.
     */
    private static PaddedBufferedBlockCipher createPaddedBufferedBlockCipher(boolean forEncryption, byte[] keyData, byte[] IV) {
        AESFastEngine engine = new AESFastEngine();
        CBCBlockCipher cipher = new CBCBlockCipher(engine);
        PKCS7Padding padding = new PKCS7Padding();
        PaddedBufferedBlockCipher p = new PaddedBufferedBlockCipher(cipher, padding);
        CipherParameters ivAndKey = new ParametersWithIV(new KeyParameter(keyData), IV);
        p.init(forEncryption, ivAndKey);
        return p;
    }

    public void decryptToNewFile()
            throws IOException, FileNotFoundException, DecoderException {
        File targetFile = this.target;
        // The target is recreated before the source is opened, so a header failure leaves an empty
        // target, which call() then deletes.
        targetFile.delete();
        targetFile.createNewFile();
        InputStream in = getDecryptingInputStream(src);
        OutputStream out = new FileOutputStream(targetFile);
        //copy streams
        long size = 0;
        try {
            byte[] buf = new byte[BUF_SIZE];
            int nChars;
            while ((nChars = in.read(buf, 0, buf.length)) != -1) {
                size += nChars;
                    out.write(buf, 0, nChars);
            }
        } catch (IOException ex) {
            completeInfo.setException(ex);
            throw ex;
        } finally {
            out.flush();
            out.close();
            in.close();
        }

    }

}
