// Stand-in for the outside SDK's bean (not served by any registry): holds what is set.
package com.bokecc.sskt.base.bean;

import java.util.ArrayList;

public class ChatMsgHistory {

    private ArrayList<ChatPublic> chatHistoryData;

    public ArrayList<ChatPublic> getChatHistoryData() {
        return chatHistoryData;
    }

    public void setChatHistoryData(ArrayList<ChatPublic> chatHistoryData) {
        this.chatHistoryData = chatHistoryData;
    }
}
