/*
 * Builds the JSON response strings that every handler returns, and encrypts or decrypts strings
 * with AES using the fixed KEY and IV. buildResponse always writes status first. encryptString
 * outputs hex and decryptString expects hex, and both rely on the same KEY and IV.
 */
package cn.com.broadlink.blletasync;

import cn.com.broadlink.base.BLCommonTools;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResponseHelper {

    // replace with the real IV
    final static byte[] IV = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    // replace with the real key
    final static byte[] KEY = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    public static String buildStatusResponse(int status) {
        return buildResponse(status, null);
    }

    /**
     * Body entries are written after status, so a body key named "status" replaces it; on
     * JSONException the partly filled object is still returned.
     */
    public static String buildResponse(int status, Map<String, Object> body) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", status);
            if (body != null) {
                for (Map.Entry<String, Object> entry : body.entrySet()) {
                    jsonObject.put(entry.getKey(), entry.getValue());
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public static String encryptString(String input) {
        return BLCommonTools.bytes2HexString(BLCommonTools.aesNoPadding(KEY, IV, input));
    }

    public static String decryptString(String input) {
        // The decoded bytes become a String in the platform default charset.
        return new String(BLCommonTools.aesZeroBytePaddingDecode(KEY, IV, BLCommonTools.parseStringToByte(input)));
    }
}
