/*
 * Encrypts and decrypts short strings with an RSA key pair kept in the Android KeyStore under the
 * alias AppHelper.appName. The constructor loads the keystore and creates the pair if the alias is
 * missing. encrypt uses the certificate's public key and decrypt the private key, both with
 * RSA/ECB/PKCS1Padding, and both exchange Base64 text. Failures are swallowed: encrypt and decrypt
 * return an empty string, and if the constructor fails, later calls return empty too.
 */
package ixnetra.net.serafah.util;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class RsaKeyStoreCipher {
    public KeyStore keyStore;
    public String alias;
    public Context context;


    public RsaKeyStoreCipher(Context context) {
        this.context = context;
        this.alias = AppHelper.appName;
        try {
            this.keyStore = KeyStore.getInstance("AndroidKeyStore");
            this.keyStore.load(null);
            createKey(this.alias);
        } catch (Exception e) {
        }

    }


    /**
     * Generates the pair only when the alias is absent. Its certificate has serial 1 and is valid
     * from now for one year.
     */
    public void createKey(String alias) {
        try {
            if (!this.keyStore.containsAlias(alias)) {
                // Create new key if needed
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 1);
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(this.context)
                        .setAlias(alias)
                        .setSubject(new X500Principal("CN=Sample Name, O=Android Authority"))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                kpg.initialize(spec);
                kpg.generateKeyPair();
            }
        } catch (Exception e) {
        }
    }


    /**
     * The whole input is encrypted as one RSA block, so its UTF-8 bytes must fit the PKCS#1 limit
     * of the key size in bytes minus 11. An empty input returns an empty string, the same as a
     * failure.
     */
    public String encrypt(String input) {
        try {
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) this.keyStore.getEntry(alias, null);
            RSAPublicKey publicKey = (RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey();
            if(input.isEmpty()){
                return "";
            }
            Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            inputCipher.init(Cipher.ENCRYPT_MODE, publicKey);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(
                    outputStream, inputCipher);
            cipherOutputStream.write(input.getBytes("UTF-8"));
            cipherOutputStream.close();
            byte[] vals = outputStream.toByteArray();
            return Base64.encodeToString(vals, Base64.DEFAULT);

        } catch (Exception e) {
            return "";
        }
    }


    /**
     * Reverses encrypt: Base64-decodes the text, decrypts it with the private key, gathers the
     * plaintext byte by byte and decodes it as UTF-8. Bad Base64, a wrong key or bad padding all
     * give an empty string.
     */
    public String decrypt(String cipherText) {
        try {
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) this.keyStore.getEntry(alias, null);
            Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
            CipherInputStream cipherInputStream = new CipherInputStream(
                    new ByteArrayInputStream(Base64.decode(cipherText, Base64.DEFAULT)), output);
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte) nextByte);
            }
            byte[] bytes = new byte[values.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i);
            }
            return new String(bytes, 0, bytes.length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

}
