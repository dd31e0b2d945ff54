// Stand-in for the outside device SDK: AES and hex helpers and logging.
package cn.com.broadlink.base;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class BLCommonTools {
    private static final String TAG = "BLLet";

    private BLCommonTools() {
    }

    /** AES/CBC over the text's UTF-8 bytes, zero-padded to a multiple of 16. */
    public static byte[] aesNoPadding(byte[] key, byte[] iv, String text) {
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        return aes(Cipher.ENCRYPT_MODE, key, iv, Arrays.copyOf(plain, (plain.length + 15) / 16 * 16));
    }

    /** Inverse of aesNoPadding: decrypts and drops the trailing zero bytes. */
    public static byte[] aesZeroBytePaddingDecode(byte[] key, byte[] iv, byte[] data) {
        byte[] plain = aes(Cipher.DECRYPT_MODE, key, iv, data);
        int end = plain.length;
        while (end > 0 && plain[end - 1] == 0) {
            end--;
        }
        return Arrays.copyOf(plain, end);
    }

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String bytes2HexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static byte[] parseStringToByte(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static void handleError(Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }
}
