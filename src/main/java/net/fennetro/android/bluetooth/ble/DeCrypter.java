/*
 * Decrypts a byte array in a single RSA operation using a private key.
 */
package net.fennetro.android.bluetooth.ble;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class DeCrypter {

    /**
     * The constructor stores this key, but decrypt uses the key passed as its own parameter
     * instead.
     */
    private PrivateKey privateKey;

    public DeCrypter(PrivateKey key) {
        privateKey = key;
    }

    /**
     * Decrypt the encrypted bytes with the private key
     */
    public byte[] decrypt(byte[] encryptedData, PrivateKey privateKey) {

        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        try {
            // A key that does not fit the cipher is rethrown as IllegalArgumentException.
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
        } catch (InvalidKeyException e) {
            throw new IllegalArgumentException(e);
        }
        byte[] buffer;
        try {
            // The whole input is decrypted at once. Data of the wrong size or with bad padding is
            // also rethrown as IllegalArgumentException.
            buffer = cipher.doFinal(encryptedData);
        } catch (IllegalBlockSizeException e) {
            throw new IllegalArgumentException(e);
        } catch (BadPaddingException e) {
            throw new IllegalArgumentException(e);
        }

        return buffer;
    }
}
