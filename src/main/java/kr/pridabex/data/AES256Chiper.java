/*
 * Plain stand-in: the app keeps its mail account as hidden (encrypted) strings, and they stay
 * hidden. This class decodes nothing: AES_Decode always refuses, so RadiationReport runs without
 * an account and its mail jobs answer "check settings".
 */
package kr.pridabex.data;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class AES256Chiper {
    public enum KeySize { KEYSIZE16 }

    public AES256Chiper(String key, KeySize keySize, byte[] scrambles) {
    }

    public String AES_Decode(String str) throws UnsupportedEncodingException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {
        throw new InvalidKeyException("stand-in: hidden strings are not decoded");
    }
}
