package com.lge.media.musicflow.onlineservice.embedded.juke.common;

import android.util.Base64;

import com.lge.media.musicflow.crypto.MultiroomCipher;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Juke String Encrypt/Decrypt Class.
 * Currently AES CBC encryption is currently used.
 */
public class JukeStringSecurity {

    /**
     * Decrypts a {@code String}.
     * @param strToDecrypt String to decrypt.
     * @return Decrypted {@code String}.
     *
     * @throws InvalidAlgorithmParameterException if an invalid parameter is used.
     * @throws InvalidKeyException                if the given key is inappropriate for initializing this cipher.
     * @throws NoSuchAlgorithmException           if no Provider supports a CipherSpi implementation for the specified algorithm.
     * @throws BadPaddingException                if the last block of data doesn't have the proper padding.
     * @throws IllegalBlockSizeException          if using a cipher that does not support padding, and the total input length isn't a multiple of the block size.
     * @throws NoSuchPaddingException             if padding is requested, but not available.
     */
    public static String decrypt(final String strToDecrypt)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Key and IV both come from MultiroomCipher, so decrypt only reverses strings produced by
        // encrypt with the same key and IV.
        MultiroomCipher cse = new MultiroomCipher();

        // getBytes() uses the default charset. The key must give 16, 24 or 32 bytes and the IV 16
        // bytes, or init throws InvalidKeyException or InvalidAlgorithmParameterException.
        IvParameterSpec iv = new IvParameterSpec(cse.getIV().getBytes());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec skeySpec = new SecretKeySpec(cse.getKey().getBytes(), "AES");

        cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

        // Base64.DEFAULT accepts the line breaks encrypt adds. A null input throws
        // NullPointerException, which initLoginProcess catches in its general handler. The bytes
        // are decoded with the default charset, which on Android is UTF-8, matching encrypt.
        return new String(cipher.doFinal(Base64.decode(strToDecrypt, Base64.DEFAULT)));
    }

    /**
     * Encrypts a {@code String}.
     * @param strToEncrypt String to encrypt
     * @return Encrypted {@code String}
     *
     * @throws UnsupportedEncodingException       if the named charset is not supported.
     * @throws NoSuchPaddingException             if padding is requested, but not available.
     * @throws InvalidAlgorithmParameterException if an invalid parameter is used.
     * @throws InvalidKeyException                if the given key is inappropriate for initializing this cipher.
     * @throws NoSuchAlgorithmException           if no Provider supports a CipherSpi implementation for the specified algorithm.
     * @throws BadPaddingException                if the last block of data doesn't have the proper padding.
     * @throws IllegalBlockSizeException          if using a cipher that does not support padding, and the total input length isn't a multiple of the block size.
     */
    public static String encrypt(final String strToEncrypt)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        MultiroomCipher cse = new MultiroomCipher();

        IvParameterSpec iv = new IvParameterSpec(cse.getIV().getBytes());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec skeySpec = new SecretKeySpec(cse.getKey().getBytes(), "AES");

        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

        // Base64.DEFAULT wraps lines every 76 characters and ends with a newline. The stored
        // string keeps them, and decrypt accepts them.
        return Base64.encodeToString(cipher.doFinal(strToEncrypt.getBytes("UTF-8")), Base64.DEFAULT);
    }
}
