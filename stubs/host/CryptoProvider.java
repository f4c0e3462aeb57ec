package host;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * Stand-in for the platform security provider "Crypto" that old Android hosts had and this host
 * lacks. Its SHA1PRNG, once seeded, yields the bytes its seed determines, so a key derived from the
 * same seed (crypto.AesCrypt, tsapp.AesDecryptUtil) decrypts what it encrypted. Registered by the
 * host side through {@link Device}, never by the app's own code.
 */
public final class CryptoProvider extends Provider {

    public CryptoProvider() {
        super("Crypto", 1.0, "SHA1PRNG stand-in for the host");
        put("SecureRandom.SHA1PRNG", Sha1Prng.class.getName());
    }

    /** Adds the provider once to this JVM. */
    public static synchronized void install() {
        if (Security.getProvider("Crypto") == null) {
            Security.addProvider(new CryptoProvider());
        }
    }

    /** Output block n is SHA-1(state || n); seeding folds the new seed into the state. */
    public static final class Sha1Prng extends SecureRandomSpi {
        private byte[] state = new byte[0];
        private long counter;
        private byte[] block = new byte[0];
        private int used;

        private static MessageDigest sha1() {
            try {
                return MessageDigest.getInstance("SHA-1");
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected void engineSetSeed(byte[] seed) {
            MessageDigest digest = sha1();
            digest.update(state);
            digest.update(seed);
            state = digest.digest();
            counter = 0;
            used = block.length;
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            for (int i = 0; i < bytes.length; i++) {
                if (used == block.length) {
                    MessageDigest digest = sha1();
                    digest.update(state);
                    for (int shift = 56; shift >= 0; shift -= 8) {
                        digest.update((byte) (counter >>> shift));
                    }
                    counter++;
                    block = digest.digest();
                    used = 0;
                }
                bytes[i] = block[used++];
            }
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            byte[] seed = new byte[numBytes];
            engineNextBytes(seed);
            return seed;
        }
    }
}
