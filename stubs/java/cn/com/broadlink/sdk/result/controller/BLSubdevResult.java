// Stand-in for the outside device SDK: a gateway's answer to a sub-device change.
package cn.com.broadlink.sdk.result.controller;

import cn.com.broadlink.base.BLBaseResult;

public class BLSubdevResult extends BLBaseResult {
}
