package net.fennetro.android.bluetooth.ble;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

import org.junit.Test;

public class DeCrypterTest {

    @Test
    public void decryptWithoutAKeyFailsWithTheKeyError() {
        Exception e = assertThrows(IllegalArgumentException.class, () -> new DeCrypter(null).decrypt(new byte[256], null));
        assertTrue(e.getCause() instanceof InvalidKeyException);
    }

    @Test
    public void decryptOfAMessageForAnotherKeyFailsInsteadOfReturningZeros() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE, generator.generateKeyPair().getPublic());
        byte[] message = cipher.doFinal("hello".getBytes(StandardCharsets.UTF_8));
        PrivateKey otherKey = generator.generateKeyPair().getPrivate();
        Exception e = assertThrows(IllegalArgumentException.class, () -> new DeCrypter(otherKey).decrypt(message, otherKey));
        assertTrue(e.getCause() instanceof BadPaddingException);
    }
}
