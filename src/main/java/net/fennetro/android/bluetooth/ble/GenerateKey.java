package net.fennetro.android.bluetooth.ble;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Loads the private key from the raw resource rsa_2048_private_key when constructed.
 */
public class GenerateKey {
    private PrivateKey privateKey;

    public GenerateKey(Context context) {
        generatePrivate(context);
    }

    private void generatePrivate(Context context) {

        InputStream inputStreamPrivateKey = context.getResources().openRawResource(context.getResources().getIdentifier("rsa_2048_private_key", "raw", context.getPackageName()));
        // The resource is read to its end in 2000-byte chunks, and exactly the bytes read
        // are passed as the PKCS#8 encoding.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] myBytes = new byte[2000];
        try {
            int n;
            while ((n = inputStreamPrivateKey.read(myBytes)) != -1) {
                buffer.write(myBytes, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            inputStreamPrivateKey.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        KeyFactory keyFactory = null;
        try {
            keyFactory = KeyFactory.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(buffer.toByteArray());
        try {
            privateKey = keyFactory.generatePrivate(pkcs8EncodedKeySpec);
        } catch (InvalidKeySpecException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The key read from the resource; construction fails when the resource does not parse as a key.
     */
    public PrivateKey getPrivate() {
        return privateKey;
    }
}
