/*
 * Encrypts and decrypts strings with AES in CBC mode, using a fixed key and IV, and exchanges the
 * ciphertext as Base64 text. Because the cipher runs without padding, encrypt pads the text's
 * default-charset bytes with zeros to a whole number of 16-byte blocks. decrypt reverses the steps
 * and trims the zeros off. Both methods log the exception and return null on any failure.
 */
package com.telvolia.bleepaper.utils.encrypt;

import android.util.Base64;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEncryption {
    private static final String key = "AES_KEY_16_BYTES";
    private static final String iv = "AES_IV_16_BYTES_";  // 128 bit =16 bytes, 1 byte=8 bits

    private static final String TAG = "AESEncryption";

    /*
      AES加密对要加密的数据有一定的长度要求，要求加密的数据的长度必须要是16的倍数（以字节为单位）
      如果要加密的字节长度不为16的倍数，则需要将其填充为16的倍数
    */

    public static String encrypt(String text){
        String encryptString;
        int contentLen;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            int blockSize = cipher.getBlockSize();
            byte[] byteContent = text.getBytes();
            contentLen = byteContent.length;
            if(contentLen % blockSize != 0){
                // Rounds up to the next block multiple: 20 bytes become 20 + (16 - 4) = 32, and
                // the new array's tail stays zero.
                contentLen = contentLen + (blockSize - (contentLen % blockSize));
            }
            byte[] finalByteContent = new byte[contentLen];
            System.arraycopy(byteContent, 0, finalByteContent, 0,  byteContent.length);
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES" );
            IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes());
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            encryptString =Base64.encodeToString(cipher.doFinal( finalByteContent), Base64.DEFAULT); // バイナリーデータを文字列データに変える
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
        return encryptString;
    }

    public static String decrypt(String encryptString){
        try {
            byte[] byteContent = Base64.decode(encryptString,Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES" );
            IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            byte[] decrypted = cipher.doFinal(byteContent);
            // trim strips the zero padding, and it also removes any leading or trailing whitespace
            // from the original text.
            return new String(decrypted).trim();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }



}
