/*
 * Converts JSON text from chat signalling messages, chat history and room-setting HTTP responses
 * into chat beans or into a plain success/failure outcome. Each parser that takes a raw string
 * first runs checkJsonData, which rejects null or empty input and logs the payload. The
 * result-only parsers then pass the body to getJsonObj, which returns on result "OK" and throws
 * ApiException otherwise. Each chat message becomes a ChatPublic that pairs a CCUser sender with a
 * ChatMsg of type 0 for text or 1 for image. The sender's role string or code is mapped to one of
 * the integers 0, 1, 2, 3 or 4.
 */
package com.example.ccchatlibrary;

import android.text.TextUtils;

import com.bokecc.sskt.base.bean.CCUser;
import com.bokecc.sskt.base.bean.ChatMsg;
import com.bokecc.sskt.base.bean.ChatMsgHistory;
import com.bokecc.sskt.base.bean.ChatPublic;
import com.bokecc.sskt.base.bean.PicToken;
import com.bokecc.sskt.base.exception.ApiException;
import com.bokecc.sskt.base.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatUtil {

    private static final String TAG = ChatUtil.class.getSimpleName();

    /**
     * All members are static; the constructor throws, so even a reflective call cannot create an
     * instance.
     */
    private ChatUtil() {
        throw new UnsupportedOperationException();
    }

    /**
     * json判空
     *
     * @param method
     *            方法名
     * @param json
     *            字符串json数据
     * @param isLog
     *            是否打印json数据
     */
    private static void checkJsonData(String method, String json, boolean isLog) throws JSONException {
        // TextUtils.isEmpty treats both null and "" as empty, so callers get a JSONException
        // naming the calling method instead of a failure from the JSONObject constructor.
        if (TextUtils.isEmpty(json)) {
            throw new JSONException("[ " + method + " ] json data is empty");
        }
        // Every caller in this class passes true, so each raw payload is logged under TAG at info
        // level before it is parsed.
        if (isLog) {
            LogUtil.i(TAG, json);
        }
    }


    /**
     * Returns the parsed response only when its result field is "OK". A missing result makes
     * getString throw JSONException, "FAIL" throws ApiException with the best error text found,
     * and any other value throws ApiException("unknown error").
     */
    private static JSONObject getJsonObj(String data) throws Exception {
        if (TextUtils.isEmpty(data)) {
            throw new JSONException("[ " + data + " ] json data is empty");
        }
        JSONObject obj = new JSONObject(data);

        String result = obj.getString("result");
        // The comparison is case-sensitive, so "ok" or "Ok" falls to the default branch and throws
        // ApiException("unknown error").
        switch (result) {
            case "OK":
                return obj;
            case "FAIL":
                // optString returns "" for a missing key, which lets the chain fall through
                // errorMsg, then string, then reason until one is non-empty.
                String errorMsg = obj.optString("errorMsg") ;
                if(TextUtils.isEmpty(errorMsg)){
                    errorMsg = obj.optString("string");
                }
                if(TextUtils.isEmpty(errorMsg)){
                    errorMsg = obj.optString("reason");
                }
                if(TextUtils.isEmpty(errorMsg)){
                    // The last resort is the raw body, which the check at the top has already
                    // proven non-empty, so the ApiException always carries a message.
                    errorMsg = data ;
                }
                throw new ApiException(errorMsg) ;
            default:
                throw new ApiException("unknown error");
        }
    }


    /**
     * 写入并返回直播开始时间
     */
    public static String parseHistoryData(JSONObject json, String time) throws JSONException, ApiException {
        // Mutates the caller's object by storing time under startLiveTime, then reads it back.
        // With org.json a null time removes the key, so getString then throws JSONException.
        json.put("startLiveTime", time);
        return json.getString("startLiveTime");
    }

    /**
     * 解析历史记录消息
     */
    public static ChatMsgHistory parseChatMsgHistroy(JSONArray ArrayJson) throws JSONException {
        // Each array element becomes one ChatPublic, kept in array order. A missing required field
        // in any element throws JSONException and abandons the whole list.
        ChatPublic mChatPublic = null ;
        ArrayList<ChatPublic> mChatPublics = new ArrayList<>();
        for (int i = 0 ; i < ArrayJson.length() ; i++){
            // The test runs on the whole serialized element, not just content. Any field
            // containing "[img_https" therefore routes the entry to the image parser.
            if (ArrayJson.getJSONObject(i).toString().contains("[img_https")){
                mChatPublic = parseImageHistoryMsg(ArrayJson.getJSONObject(i)) ;
            }else{
                mChatPublic = parseTextHistoryMsg(ArrayJson.getJSONObject(i)) ;
            }
            mChatPublics.add(mChatPublic) ;
        }

        ChatMsgHistory mChatMsgHistory = new ChatMsgHistory() ;
        mChatMsgHistory.setChatHistoryData(mChatPublics);

        return mChatMsgHistory ;
    }


    /**
     * Builds a text (type 0) entry from the camelCase history keys. Content is stored as-is,
     * without parseUriMsg unwrapping, and the integer role field alone decides the sender role.
     */
    private static ChatPublic parseTextHistoryMsg(JSONObject obj) throws JSONException{
        String userId = obj.getString("userId");
        String userName = obj.getString("userName");
        obj.getString("userRole");
        String userAvatar = obj.getString("userAvatar");
        int mRole = obj.getInt("role");
        String msg = obj.getString("content");
        String time = obj.getString("time");
        CCUser from = new CCUser();
        from.setUserId(userId);
        from.setUserName(userName);
        // Codes 10 to 14 map to 0 to 4, so role 12 gives 2. A code such as 9 or 15 matches no
        // branch, setUserRole is never called, and the CCUser keeps the role it was created with.
        if(mRole == 10)
            from.setUserRole(0);
        else if(mRole == 11)
            from.setUserRole(1);
        else if(mRole == 12)
            from.setUserRole(2);
        else if(mRole == 13)
            from.setUserRole(3);
        else if(mRole == 14)
            from.setUserRole(4);
        from.setUserAvatar(userAvatar);
        ChatMsg chatMsg = new ChatMsg();
        chatMsg.setMsg(msg);
        chatMsg.setTime(time);
        chatMsg.setType(0);
        ChatPublic chatPublic = new ChatPublic();
        chatPublic.setMsg(chatMsg);
        chatPublic.setFrom(from);

        return chatPublic ;
    }

    /**
     * Builds an image (type 1) entry. Unlike the text path, the role comes from the userRole
     * string, and content is unwrapped by transformPicMsg. A content not shaped like [img_...]
     * therefore yields a null message text.
     */
    private static ChatPublic parseImageHistoryMsg(JSONObject obj) throws JSONException{
        String userId = obj.getString("userId");
        String userName = obj.getString("userName");
        String userRole = obj.getString("userRole");
        String userAvatar = obj.getString("userAvatar");
        obj.getInt("role");
        String msg = obj.getString("content");
        String url = transformPicMsg(msg);
        String time = obj.getString("time");
        CCUser from = new CCUser();
        from.setUserId(userId);
        from.setUserName(userName);
        // Matching is exact and case-sensitive: "Presenter" or an empty string falls to the final
        // branch and becomes role 2.
        if (userRole.equals("presenter")) {
            from.setUserRole(0);
        } else if (userRole.equals("talker")) {
            from.setUserRole(1);
        } else if (userRole.equals("assistant")) {
            from.setUserRole(4);
        } else {
            from.setUserRole(2);
        }
        from.setUserAvatar(userAvatar);
        ChatMsg chatMsg = new ChatMsg();
        chatMsg.setMsg(url);
        chatMsg.setTime(time);
        chatMsg.setType(1);
        ChatPublic chatPublic = new ChatPublic();
        chatPublic.setMsg(chatMsg);
        chatPublic.setFrom(from);
        return chatPublic ;
    }


    /**
     * 解析接收到的信令文本消息
     */
    public static ChatPublic parseChatMsg(String json) throws JSONException {
        // Live signalling messages use all-lowercase keys (userid, username, userrole,
        // useravatar), unlike the camelCase history keys.
        checkJsonData("parseChatMsg", json, true);

        JSONObject obj = new JSONObject(json);
        String userId = obj.getString("userid");
        String userName = obj.getString("username");
        String userRole = obj.getString("userrole");
        String userAvatar = obj.getString("useravatar");
        // The text is trimmed and unwrapped when it is a link wrapper. For example, " [uri_http_a]
        // " becomes "http_a", while plain text only loses its surrounding whitespace.
        String msg = parseUriMsg(obj.getString("msg"));
        String time = obj.getString("time");
        CCUser from = new CCUser();
        from.setUserId(userId);
        from.setUserName(userName);
        if (userRole.equals("presenter")) {
            from.setUserRole(0);
        } else if (userRole.equals("talker")) {
            from.setUserRole(1);
        } else if (userRole.equals("assistant")) {
            from.setUserRole(4);
        } else {
            from.setUserRole(2);
        }
        from.setUserAvatar(userAvatar);
        ChatMsg chatMsg = new ChatMsg();
        chatMsg.setMsg(msg);
        chatMsg.setTime(time);
        chatMsg.setType(0);
        ChatPublic chatPublic = new ChatPublic();
        chatPublic.setMsg(chatMsg);
        chatPublic.setFrom(from);

        return chatPublic;
    }

    /**
     * 解析图片消息
     */
    public static ChatPublic parseChatImageMessage(String json) throws JSONException {
        // Here msg is itself a JSON string, and its content field is stored verbatim with no
        // [img_] unwrapping. A msg that is not valid JSON throws JSONException.
        checkJsonData("parseChatImageMessage", json, true);
        JSONObject obj = new JSONObject(json);
        String userId = obj.getString("userid");
        String userName = obj.getString("username");
        String userRole = obj.getString("userrole");
        String userAvatar = obj.getString("useravatar");
        String time = obj.getString("time");
        JSONObject msgObj = new JSONObject(obj.getString("msg"));
        String msg = msgObj.getString("content");

        CCUser from = new CCUser();
        from.setUserId(userId);
        from.setUserName(userName);
        if (userRole.equals("presenter")) {
            from.setUserRole(0);
        } else if (userRole.equals("talker")) {
            from.setUserRole(1);
        } else if (userRole.equals("assistant")) {
            from.setUserRole(4);
        } else {
            from.setUserRole(2);
        }
        from.setUserAvatar(userAvatar);
        ChatMsg chatMsg = new ChatMsg();
        chatMsg.setMsg(msg);
        chatMsg.setTime(time);

        chatMsg.setType(1);
        ChatPublic chatPublic = new ChatPublic();
        chatPublic.setMsg(chatMsg);
        chatPublic.setFrom(from);
        return chatPublic;
    }

    /**
     * Takes the same sender fields as parseChatImageMessage, but msg is a plain [img_...] wrapper
     * unwrapped by transformPicMsg. It logs under the same label, so logs and empty-input errors
     * do not tell the two parsers apart.
     */
    public static ChatPublic parseChatImageMessageNew(String json) throws JSONException {
        checkJsonData("parseChatImageMessage", json, true);
        JSONObject obj = new JSONObject(json);
        String userId = obj.getString("userid");
        String userName = obj.getString("username");
        String userRole = obj.getString("userrole");
        String userAvatar = obj.getString("useravatar");
        String time = obj.getString("time");
        String msg = obj.getString("msg");
        String url = transformPicMsg(msg);

        CCUser from = new CCUser();
        from.setUserId(userId);
        from.setUserName(userName);
        if (userRole.equals("presenter")) {
            from.setUserRole(0);
        } else if (userRole.equals("talker")) {
            from.setUserRole(1);
        } else if (userRole.equals("assistant")) {
            from.setUserRole(4);
        } else {
            from.setUserRole(2);
        }
        from.setUserAvatar(userAvatar);
        ChatMsg chatMsg = new ChatMsg();
        chatMsg.setMsg(url);
        chatMsg.setTime(time);
        chatMsg.setType(1);
        ChatPublic chatPublic = new ChatPublic();
        chatPublic.setMsg(chatMsg);
        chatPublic.setFrom(from);
        return chatPublic;
    }

    /**
     * 最终转出的url
     * @param msg 形如 [img_xxx] 的消息
     */
    private static String transformPicMsg(String msg){
        // Returns the text between the "[img_" prefix and the trailing "]", or null if either is
        // missing. "[img_abc]" has length 9, so substring(5, 8) gives "abc", and "[img_]" gives
        // "".
        String url = null ;
        String prefix = "[img_" ;
        String suffix = "]" ;
        if (msg.startsWith(prefix) && msg.endsWith(suffix )){
            url = msg.substring(prefix.length() , msg.length() - suffix.length()) ;
        }
        return url ;
    }


    /**
     * 解析聊天中的链接消息 Uri = [uri_http]
     */
    private static String parseUriMsg(String msg) {
        // Unwrapping needs all three conditions: the marker "[uri_http" anywhere, a leading
        // "[uri_" and a trailing "]". "see [uri_http_x]" contains the marker but does not start
        // with the prefix, so it is returned whole.
        String url = msg.trim() ;
        if(url != null && url.contains("[uri_http")){
            String prefix = "[uri_" ;
            String suffix = "]" ;
            if(url.startsWith(prefix) && url.endsWith(suffix)){
                url = url.substring(prefix.length(), url.length() - suffix.length()) ;
            }
        }

        return url ;
    }

    /**
     * Copies eight required fields into a PicToken, and any missing key throws JSONException.
     * getString also accepts numeric JSON values such as expire by converting them to text.
     */
    public static PicToken parsePicToken(String json) throws JSONException {
        checkJsonData("parsePicToken", json, true);
        JSONObject tokenObj = new JSONObject(json);
        String mAccessid = tokenObj.getString("accessid");
        String mCallback = tokenObj.getString("callback");
        String mDir = tokenObj.getString("dir");
        String mExpire = tokenObj.getString("expire");
        String mHost = tokenObj.getString("host");
        String mPolicy = tokenObj.getString("policy");
        String mSignature = tokenObj.getString("signature");
        String mMediaCDNUrl = tokenObj.getString("media_cdnurl");
        PicToken picToken = new PicToken();
        picToken.setAccessid(mAccessid);
        picToken.setCallback(mCallback);
        picToken.setDir(mDir);
        picToken.setExpire(mExpire);
        picToken.setHost(mHost);
        picToken.setPolicy(mPolicy);
        picToken.setSignature(mSignature);
        picToken.setnMediaCDNUrl(mMediaCDNUrl);
        return picToken;
    }

    /**
     * Checks a boolean success instead of the result field used by getJsonObj. msg must exist even
     * on success, and when success is false, ApiException carries msg. On success it returns
     * datas.meta, throwing JSONException if either level is absent.
     */
    public static JSONObject parseChatHistoryInfo(String json) throws JSONException, ApiException {
        checkJsonData("parseDocHistoryInfo", json, true);
        JSONObject historyJsonObject = new JSONObject(json);
        boolean isSuccess = historyJsonObject.getBoolean("success");
        String msg = historyJsonObject.getString("msg");
        if (!isSuccess) {
            throw new ApiException(msg);
        }
        JSONObject datas = historyJsonObject.getJSONObject("datas");
        return datas.getJSONObject("meta");
    }

    /**
     * Validation only: the method returns normally when result is "OK" and otherwise propagates
     * getJsonObj's exception; the parsed body is discarded.
     */
    public static void parseRoomTemplateModeChangeResult(String json) throws Exception {
        checkJsonData("parseRoomTemplateModeChangeResult", json, true);
        getJsonObj(json) ;
    }

    /**
     * Performs the same OK/FAIL check; only the label used in the empty-input error differs.
     */
    public static void parseChangeRoomAudioStateResult(String json) throws Exception {
        checkJsonData("parseChangeRoomAudioStateResult", json, true);
        getJsonObj(json) ;
    }

    public static void parseAllKickDownMaiResult(String json) throws Exception {
        checkJsonData("parseAllKickDownMaiResult", json, true);
        getJsonObj(json) ;

    }

    /**
     * Performs the same OK/FAIL check, used for the talker bitrate update.
     */
    public static void parseTalkerBitrateChangeResult(String json) throws Exception {
        checkJsonData("parseTalkerBitrateChangeResult", json, true);
        getJsonObj(json) ;

    }

    public static void parsePresenterBitrateChangeResult(String json) throws Exception {
        checkJsonData("parsePresenterBitrateChangeResult", json, true);
        getJsonObj(json) ;

    }

    /**
     * RoomApi uses this check for both the video-mode and class-type updates.
     */
    public static void parseClassUpdateResult(String json) throws Exception {
        checkJsonData("parseClassUpdateResult", json, true);
        getJsonObj(json) ;
    }
}
