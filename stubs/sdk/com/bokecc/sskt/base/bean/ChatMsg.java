// Stand-in for the outside SDK's bean (not served by any registry): holds what is set.
package com.bokecc.sskt.base.bean;

public class ChatMsg {

    private String msg;
    private String time;
    /** 0 for text, 1 for an image. */
    private int type;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
