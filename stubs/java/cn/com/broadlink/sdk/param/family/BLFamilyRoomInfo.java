// Stand-in for the outside device SDK: a room of a family, and the change asked for it.
package cn.com.broadlink.sdk.param.family;

public class BLFamilyRoomInfo {
    private String roomId;
    private String name;
    private int type;
    private String action;

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
