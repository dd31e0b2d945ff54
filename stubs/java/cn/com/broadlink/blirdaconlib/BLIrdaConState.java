// Stand-in for the outside IR library: the air-conditioner state that a code is built for.
package cn.com.broadlink.blirdaconlib;

public class BLIrdaConState {
    public int status;
    public int temperature;
    public int mode;
    public int wind_speed;
    public int hour;
    public int minute;
}
