// Stand-in for the outside device SDK: the IR library that builds air-conditioner codes from a script.
package cn.com.broadlink.blirdaconlib;

import cn.com.broadlink.base.BLFileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLIrdaConLib {

    /**
     * Null when the script is missing or unreadable. Otherwise the script's "head" bytes, the
     * carrier frequency in kHz, the six state values and a one-byte sum of all that came before.
     */
    public byte[] irda_low_data_output(String scriptPath, int timeType, int frequency, BLIrdaConState state) {
        String script = BLFileUtils.readTextFileContent(scriptPath);
        if (script == null) {
            return null;
        }
        try {
            JSONArray head = new JSONObject(script).getJSONArray("head");
            int[] values = {frequency, state.status, state.temperature, state.mode, state.wind_speed, state.hour, state.minute};
            byte[] code = new byte[head.length() + values.length + 1];
            int sum = 0;
            for (int i = 0; i < code.length - 1; i++) {
                int value = i < head.length() ? head.getInt(i) : values[i - head.length()];
                code[i] = (byte) value;
                sum += value;
            }
            code[code.length - 1] = (byte) sum;
            return code;
        } catch (JSONException e) {
            return null;
        }
    }
}
