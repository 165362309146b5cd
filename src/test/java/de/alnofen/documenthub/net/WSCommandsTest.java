/*
 * Checks WSCommands.getEncryptedPassword against the JCE RSA cipher. For five fresh 1024-bit key
 * pairs, the returned hex must decode to a block exactly as long as the modulus, and that block
 * must decrypt under PKCS#1 v1.5 padding to the challenge bytes followed by the password bytes.
 */
package de.alnofen.documenthub.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

import org.junit.Test;

import de.alnofen.documenthub.util.Converter;

public class WSCommandsTest {

    @Test
    public void passwordBlockDecryptsToChallengeAndPassword() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        byte[] challenge = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // Each round uses a new key pair and a different password, so the length and content
        // checks meet several moduli, not just one.
        for (int n = 0; n < 5; n++) {
            KeyPair pair = gen.generateKeyPair();
            RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
            byte[] password = ("secret-" + n).getBytes(StandardCharsets.UTF_8);

            // A copy of the password is passed, so the original bytes stay intact for building the
            // expected plain text whatever the method does with its argument.
            String hex = WSCommands.getEncryptedPassword(password.clone(), pub.getModulus(),
                    pub.getPublicExponent(), challenge);

            byte[] block = Converter.hexToByteArray(hex);
            // The block length is the modulus length in whole bytes: 1024 bits give (1024 + 7) / 8
            // = 128.
            assertEquals((pub.getModulus().bitLength() + 7) / 8, block.length);
            rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
            byte[] plain = rsa.doFinal(block);
            byte[] expected = new byte[challenge.length + password.length];
            System.arraycopy(challenge, 0, expected, 0, challenge.length);
            System.arraycopy(password, 0, expected, challenge.length, password.length);
            assertArrayEquals(expected, plain);
        }
    }
}
