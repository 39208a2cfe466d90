/*
 * Builds an encrypted file with the layout the encrypting side uses, syncs it down through
 * SyncHarness and decrypts it with OperationDecryptFile, using keys the test server reads from a
 * keys file. keys runs before each test and sets the pairing, the two G1 key elements and keysFile
 * that the other methods share. encrypt wraps a random AES key with the pairing of the two
 * elements, and downloadAndDecrypt drives the harness and checks the state before decrypting. The
 * last test calls FileDecrypter directly, once with a damaged checksum and once with a wrong
 * sharing key.
 */
package com.gardenex.javaclient.sync;

import com.gardenex.javaclient.db.DatabaseManagerImpl;
import com.gardenex.sync.crypto.EncryptedFileHeader;
import com.gardenex.sync.crypto.FileDecrypter;
import com.gardenex.sync.dto.FileMetaData;
import com.gardenex.sync.filesystem.FileCompleteInfo;
import com.gardenex.sync.filesystem.FileCompleteListener;
import com.gardenex.sync.operation.OperationDecryptFile;
import com.gardenex.sync.webdav.DomainMemberKey;
import com.gardenex.sync.webdav.SharingAttributeKey;

import it.unisa.dia.gas.jpbc.Element;
import it.unisa.dia.gas.jpbc.Pairing;
import it.unisa.dia.gas.plaf.jpbc.pairing.PairingFactory;
import it.unisa.dia.gas.plaf.jpbc.pairing.parameters.PropertiesParameters;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.SecureRandom;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Encrypted files: downloaded as .sef, decrypted with the keys the server hands out at sign-in, and
 * the decrypted copy removed again after 30 minutes. The file and its keys are made here, with the
 * jPBC stand-in and Bouncy Castle, as the encrypting side would make them.
 */
class EncryptedFilesTest {

    /**
     * The same id is written into each file header and into the sharing line of the keys file.
     */
    private static final long SHARING_ID = 4242;
    /**
     * Thirty bytes of UTF-8, which AES-CBC with PKCS7 padding turns into 32 bytes of ciphertext.
     */
    private static final byte[] PLAIN = "the secret content of the file".getBytes(StandardCharsets.UTF_8);
    private static final SecureRandom RANDOM = new SecureRandom();

    @TempDir
    Path dir;

    private Pairing pairing;
    private Element memberKey;
    private Element sharingKey;
    private Path keysFile;

    @BeforeEach
    void keys() throws Exception {
        PropertiesParameters parameters = new PropertiesParameters();
        // The pairing built from this resource fixes the byte sizes of the G1 and GT elements used
        // below.
        try (InputStream in = getClass().getResourceAsStream("/curve.params")) {
            parameters.load(in);
        }
        pairing = PairingFactory.getPairing(parameters);
        memberKey = randomG1();
        sharingKey = randomG1();
        // Two lines: a member key named M1, and a sharing key for SHARING_ID and M1. Each key is
        // the hex of the element's bytes, and the third test passes the same hex strings to
        // FileDecrypter.
        keysFile = Files.writeString(dir.resolve("keys"), "member M1 " + hex(memberKey) + "\nsharing " + SHARING_ID + " M1 " + hex(sharingKey) + "\n");
    }

    /**
     * newElementFromBytes turns 20 random bytes into a G1 element, so every call gives a new key;
     * the wrong-key case depends on that.
     */
    private Element randomG1() {
        byte[] bytes = new byte[20];
        RANDOM.nextBytes(bytes);
        return pairing.getG1().newElementFromBytes(bytes);
    }

    private static String hex(Element element) {
        return new String(Hex.encodeHex(element.toBytes()));
    }

    /** The header, the AES key wrapped for the two keys, the IV and the AES-CBC content. */
    private byte[] encrypt(byte[] plain, Element member, Element sharing) throws Exception {
        // A 256-bit AES key and an IV of the header's IV size, both new for each file.
        byte[] aesKey = new byte[32];
        byte[] iv = new byte[EncryptedFileHeader.IV_SIZE];
        RANDOM.nextBytes(aesKey);
        RANDOM.nextBytes(iv);
        // The AES key is copied into a zeroed buffer the length of a GT element so that it ends at
        // the buffer's middle. For example, with a 128-byte GT element it fills bytes 32 to 63.
        // The buffer is then read as a GT element.
        int length = pairing.getGT().newElement().getLengthInBytes();
        byte[] message = new byte[length];
        System.arraycopy(aesKey, 0, message, length / 2 - 32, 32);
        Element messageElement = pairing.getGT().newElement();
        messageElement.setFromBytes(message);
        // The message element is multiplied by e(member, sharing), so getting the AES key back
        // needs that same pairing value; a different sharing key gives a different value and a
        // wrong key.
        byte[] wrapped = pairing.pairing(member, sharing).mul(messageElement).toBytes();

        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()), new PKCS7Padding());
        cipher.init(true, new ParametersWithIV(new KeyParameter(aesKey), iv));
        // getOutputSize allows room for the padding, and n counts the bytes actually written,
        // which is all that goes into the file: 30 plain bytes give 32.
        byte[] content = new byte[cipher.getOutputSize(plain.length)];
        int n = cipher.processBytes(plain, 0, plain.length, content, 0);
        n += cipher.doFinal(content, n);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: four longs (magic number, sharing id, plain length, and the XOR of the three as
        // a checksum), then the wrapped key's length as an int, the wrapped key, the IV and the
        // ciphertext. The checksum long takes bytes 24 to 31.
        out.writeLong(EncryptedFileHeader.MAGIC_NUMBER_CLIENT);
        out.writeLong(SHARING_ID);
        out.writeLong(plain.length);
        out.writeLong(EncryptedFileHeader.MAGIC_NUMBER_CLIENT ^ SHARING_ID ^ plain.length);
        out.writeInt(wrapped.length);
        out.write(wrapped);
        out.write(iv);
        out.write(content, 0, n);
        return bytes.toByteArray();
    }

    /** Syncs the encrypted server file down and runs Decrypt all, as SyncronizationManager.decryptTree does. */
    private void downloadAndDecrypt(SyncHarness h, byte[] encrypted) throws Exception {
        // The server copy has no .sef suffix; after the sync the local copy must be exactly these
        // bytes under secret.txt.sef, and no plain secret.txt may exist yet.
        Files.write(h.serverRoot.resolve("secret.txt"), encrypted);
        h.completeSync();
        assertArrayEquals(encrypted, Files.readAllBytes(h.storage.resolve("secret.txt.sef")));
        assertFalse(Files.exists(h.storage.resolve("secret.txt")));

        FileMetaData local = h.context.getLocalFileSystem().tree().get("/secret.txt");
        // reading the header to tell an encrypted file leaves it closed
        Path sef = h.storage.resolve("secret.txt.sef").toRealPath();
        // On Linux each entry in /proc/self/fd is a link to a file this process has open, so no
        // entry may point at the .sef once the sync has read its header.
        try (Stream<Path> open = Files.list(Path.of("/proc/self/fd"))) {
            assertTrue(open.noneMatch(fd -> sef.equals(target(fd))), "the .sef is still open");
        }
        // The database record must already mark the file as encrypted before decryption is
        // started.
        assertTrue(h.context.getDatabaseManager().getFileRecord(local).isFileEncrypted());
        // Run directly on this thread instead of being offered to the queue, so the plain file can
        // be checked as soon as this returns.
        new OperationDecryptFile(local, h.context, h.queue, null).run();
    }

    /**
     * Returns null for an entry that is not a link or that disappears while it is read, so the
     * stream check can carry on.
     */
    private static Path target(Path link) {
        try {
            return Files.readSymbolicLink(link);
        } catch (IOException ex) {
            return null;
        }
    }

    @Test
    void encryptedFileArrivesAsSefAndDecryptAllRestoresIt() throws Exception {
        try (SyncHarness h = new SyncHarness(dir, "encrypted", null, keysFile)) {
            downloadAndDecrypt(h, encrypt(PLAIN, memberKey, sharingKey));

            // Decryption writes the plain file next to the .sef and keeps the .sef.
            assertArrayEquals(PLAIN, Files.readAllBytes(h.storage.resolve("secret.txt")));
            assertTrue(Files.exists(h.storage.resolve("secret.txt.sef")));
        }
    }

    @Test
    void decryptedCopyIsRemovedThirtyMinutesLaterAndTheSefStays() throws Exception {
        try (SyncHarness h = new SyncHarness(dir, "decrypted", null, keysFile)) {
            byte[] encrypted = encrypt(PLAIN, memberKey, sharingKey);
            downloadAndDecrypt(h, encrypted);
            Path plain = h.storage.resolve("secret.txt");

            // A sync right after decryption keeps the plain copy, because its modified time is
            // recent.
            h.completeSync();
            assertTrue(Files.exists(plain), "a fresh decrypted copy stays");

            // the copy was decrypted 31 minutes ago
            Date decrypted = new Date(System.currentTimeMillis() - 31 * 60 * 1000);
            // The file time on disk and the record's local modified date are both set back 31
            // minutes, which is past the 30-minute limit. The next sync should then remove only
            // the plain copy and leave the .sef and the server file byte for byte as they were.
            Files.setLastModifiedTime(plain, FileTime.fromMillis(decrypted.getTime()));
            DatabaseManagerImpl db = new DatabaseManagerImpl(h.account);
            // The record is read through a new DatabaseManagerImpl for the same account, looked up
            // by the local file's metadata, and written back with the older date.
            FileMetaData record = db.getFileRecord(h.context.getLocalFileSystem().getFileMetaData(h.context.getLocalFileSystem().tree().get("/secret.txt")));
            record.setLocalLastModifiedDate(decrypted);
            db.updateFile(record);

            h.completeSync();

            assertFalse(Files.exists(plain));
            assertArrayEquals(encrypted, Files.readAllBytes(h.storage.resolve("secret.txt.sef")));
            assertArrayEquals(encrypted, Files.readAllBytes(h.serverRoot.resolve("secret.txt")));
        }
    }

    @Test
    void corruptedHeaderOrWrongKeyIsAnErrorAndLeavesNoPlainFile() throws Exception {
        byte[] corrupted = encrypt(PLAIN, memberKey, sharingKey);
        // Bytes 24 to 31 hold the checksum, so flipping a bit in byte 30 breaks magic ^ id ^
        // length.
        corrupted[30] ^= 1; // inside the checksum
        // Wrapped with a fresh random sharing key while the decrypter gets the original one, so
        // the key it unwraps is wrong.
        byte[] wrongKey = encrypt(PLAIN, memberKey, randomG1());

        for (byte[] encrypted : new byte[][]{corrupted, wrongKey}) {
            // Both cases use the same source and target paths; each pass overwrites file.sef and
            // expects no target file afterwards.
            File src = Files.write(dir.resolve("file.sef"), encrypted).toFile();
            File target = dir.resolve("file").toFile();
            FileDecrypter decrypter = new FileDecrypter(InternalLoggerImpl.getImpl(),
                    new DomainMemberKey[]{new DomainMemberKey("M1", hex(memberKey))},
                    new SharingAttributeKey[]{new SharingAttributeKey(Long.toString(SHARING_ID), "M1", hex(sharingKey))});
            decrypter.setSrc(src);
            decrypter.setTarget(target);
            // The listener stores the result here, and an AtomicReference lets the anonymous class
            // set a value the test can read.
            AtomicReference<FileCompleteInfo> result = new AtomicReference<>();
            decrypter.addFileCompleteListener(new FileCompleteListener() {
                @Override
                public void onComplete(Object sender, FileCompleteInfo info) {
                    result.set(info);
                }
            });

            // The test reads the listener's result right after call returns, so the error must be
            // reported before then.
            decrypter.call();

            assertTrue(result.get().isError());
            assertFalse(target.exists());
        }
    }
}
