// Stand-in for the outside device SDK: named settings handed to the SDK.
package cn.com.broadlink.sdk.param.controller;

import java.util.HashMap;

public class BLConfigParam extends HashMap<String, String> {
}
