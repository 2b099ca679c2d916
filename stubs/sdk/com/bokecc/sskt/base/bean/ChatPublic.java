// Stand-in for the outside SDK's bean (not served by any registry): holds what is set.
package com.bokecc.sskt.base.bean;

public class ChatPublic {

    private ChatMsg msg;
    private CCUser from;

    public ChatMsg getMsg() {
        return msg;
    }

    public void setMsg(ChatMsg msg) {
        this.msg = msg;
    }

    public CCUser getFrom() {
        return from;
    }

    public void setFrom(CCUser from) {
        this.from = from;
    }
}
