/*
 * Checks ChatUtil's parsers on JSON built by two helpers: live() for live messages with lowercase
 * keys and history() for history entries with camelCase keys and a numeric role. The tests pin
 * down how role names and numbers map, which wrappers are stripped and when a message counts as an
 * image. They also fix the order of fallbacks in a failure message, and that a missing key or an
 * empty payload throws instead of giving a partial result.
 */
package com.example.ccchatlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.bokecc.sskt.base.bean.ChatMsgHistory;
import com.bokecc.sskt.base.bean.ChatPublic;
import com.bokecc.sskt.base.bean.PicToken;
import com.bokecc.sskt.base.exception.ApiException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatUtilTest {

    /**
     * Every live message comes from user u1, Ann, at 10:00; only the role name and the text vary.
     */
    private static String live(String role, String msg) throws JSONException {
        return new JSONObject().put("userid", "u1").put("username", "Ann").put("userrole", role)
                .put("useravatar", "a.png").put("msg", msg).put("time", "10:00").toString();
    }

    /**
     * Every entry comes from user u2, Bob, at 09:00; the numeric role is passed separately from
     * the role name.
     */
    private static JSONObject history(String userRole, int role, String content) throws JSONException {
        return new JSONObject().put("userId", "u2").put("userName", "Bob").put("userRole", userRole)
                .put("userAvatar", "b.png").put("role", role).put("content", content).put("time", "09:00");
    }

    @Test
    public void parseChatMsgUnwrapsALinkAndNamesTheSender() throws Exception {
        // Spaces around the wrapper are expected to be trimmed before it is unwrapped.
        ChatPublic chat = ChatUtil.parseChatMsg(live("talker", " [uri_https://x.example/a] "));
        assertEquals("https://x.example/a", chat.getMsg().getMsg());
        assertEquals("10:00", chat.getMsg().getTime());
        assertEquals(0, chat.getMsg().getType());
        assertEquals("u1", chat.getFrom().getUserId());
        assertEquals("Ann", chat.getFrom().getUserName());
        assertEquals("a.png", chat.getFrom().getUserAvatar());
        // talker maps to 1.
        assertEquals(1, chat.getFrom().getUserRole());
    }

    @Test
    public void parseChatImageMessageReadsTheNestedContent() throws Exception {
        // The msg value is a JSON object in string form; its content field becomes the message and
        // the type is 1, an image.
        ChatPublic chat = ChatUtil.parseChatImageMessage(live("presenter", "{\"content\":\"https://x.example/p.png\"}"));
        assertEquals("https://x.example/p.png", chat.getMsg().getMsg());
        assertEquals(1, chat.getMsg().getType());
        assertEquals(0, chat.getFrom().getUserRole());
    }

    @Test
    public void parseChatImageMessageNewUnwrapsTheImageOrGivesNull() throws Exception {
        ChatPublic chat = ChatUtil.parseChatImageMessageNew(live("assistant", "[img_https://x.example/p.png]"));
        assertEquals("https://x.example/p.png", chat.getMsg().getMsg());
        assertEquals(1, chat.getMsg().getType());
        assertEquals(4, chat.getFrom().getUserRole());
        // Without the leading [ here, or the closing ] below, the message is expected to be null,
        // whereas parseChatMsg keeps unmatched text as it is.
        assertNull(ChatUtil.parseChatImageMessageNew(live("student", "img_https://x.example/p.png]")).getMsg().getMsg());
        assertNull(ChatUtil.parseChatImageMessageNew(live("student", "[img_https://x.example/p.png")).getMsg().getMsg());
    }

    @Test
    public void parseChatMsgHistroyKeepsOrderAndTellsTextFromImages() throws Exception {
        // For the text entry the number decides the role, so presenter with 11 gives 1, not 0. For
        // the image entry the name decides, so assistant with 10 gives 4.
        JSONArray array = new JSONArray()
                .put(history("presenter", 11, "hello"))
                .put(history("assistant", 10, "[img_https://x.example/p.png]"));
        ChatMsgHistory history = ChatUtil.parseChatMsgHistroy(array);
        assertEquals(2, history.getChatHistoryData().size());
        ChatPublic text = history.getChatHistoryData().get(0);
        assertEquals("hello", text.getMsg().getMsg());
        assertEquals(0, text.getMsg().getType());
        assertEquals("09:00", text.getMsg().getTime());
        assertEquals("u2", text.getFrom().getUserId());
        assertEquals(1, text.getFrom().getUserRole());
        ChatPublic image = history.getChatHistoryData().get(1);
        assertEquals("https://x.example/p.png", image.getMsg().getMsg());
        assertEquals(1, image.getMsg().getType());
        assertEquals(4, image.getFrom().getUserRole());
    }

    @Test
    public void parseHistoryDataWritesTheStartTimeIntoTheObject() throws Exception {
        JSONObject json = new JSONObject();
        // The start time is both returned and stored under startLiveTime; a null time is expected
        // to throw.
        assertEquals("2026-12-16 10:00", ChatUtil.parseHistoryData(json, "2026-12-16 10:00"));
        assertEquals("2026-12-16 10:00", json.getString("startLiveTime"));
        assertThrows(JSONException.class, () -> ChatUtil.parseHistoryData(json, null));
    }

    @Test
    public void parsePicTokenReadsAllEightKeys() throws Exception {
        JSONObject json = new JSONObject().put("accessid", "id").put("callback", "cb").put("dir", "d/")
                .put("expire", "100").put("host", "h").put("policy", "p").put("signature", "s")
                .put("media_cdnurl", "m");
        PicToken token = ChatUtil.parsePicToken(json.toString());
        assertEquals("id", token.getAccessid());
        assertEquals("cb", token.getCallback());
        assertEquals("d/", token.getDir());
        assertEquals("100", token.getExpire());
        assertEquals("h", token.getHost());
        assertEquals("p", token.getPolicy());
        assertEquals("s", token.getSignature());
        assertEquals("m", token.getnMediaCDNUrl());
        // With one key gone, here media_cdnurl, the parse fails.
        json.remove("media_cdnurl");
        assertThrows(JSONException.class, () -> ChatUtil.parsePicToken(json.toString()));
    }

    @Test
    public void parseChatHistoryInfoReturnsMetaOrThrowsTheServersMsg() throws Exception {
        // On success the method returns datas.meta; success false throws ApiException carrying the
        // server's msg, and datas without meta throws JSONException.
        JSONObject meta = ChatUtil.parseChatHistoryInfo(
                "{\"success\":true,\"msg\":\"ok\",\"datas\":{\"meta\":{\"roomid\":\"r1\"}}}");
        assertEquals("r1", meta.getString("roomid"));
        ApiException refused = assertThrows(ApiException.class,
                () -> ChatUtil.parseChatHistoryInfo("{\"success\":false,\"msg\":\"bad key\"}"));
        assertEquals("bad key", refused.getMessage());
        assertThrows(JSONException.class, () -> ChatUtil.parseChatHistoryInfo("{\"success\":true,\"datas\":{}}"));
    }

    @Test
    public void roomUpdateResultsPassOnlyOk() throws Exception {
        // These pass by not throwing: each of the six parsers returns normally on result OK.
        String ok = "{\"result\":\"OK\"}";
        ChatUtil.parseRoomTemplateModeChangeResult(ok);
        ChatUtil.parseChangeRoomAudioStateResult(ok);
        ChatUtil.parseAllKickDownMaiResult(ok);
        ChatUtil.parseTalkerBitrateChangeResult(ok);
        ChatUtil.parsePresenterBitrateChangeResult(ok);
        ChatUtil.parseClassUpdateResult(ok);
        // A missing result throws JSONException; a result that is neither OK nor FAIL, like MAYBE,
        // gives the fixed message unknown error.
        assertThrows(JSONException.class, () -> ChatUtil.parseClassUpdateResult("{}"));
        assertEquals("unknown error", assertThrows(ApiException.class,
                () -> ChatUtil.parseClassUpdateResult("{\"result\":\"MAYBE\"}")).getMessage());
    }

    @Test
    public void failTakesErrorMsgThenStringThenReasonThenTheBody() {
        // errorMsg wins, an empty errorMsg falls through to string, then comes reason, and with
        // none of them the whole body becomes the message.
        assertEquals("e", failure("{\"result\":\"FAIL\",\"errorMsg\":\"e\",\"string\":\"s\",\"reason\":\"r\"}"));
        assertEquals("s", failure("{\"result\":\"FAIL\",\"errorMsg\":\"\",\"string\":\"s\",\"reason\":\"r\"}"));
        assertEquals("r", failure("{\"result\":\"FAIL\",\"reason\":\"r\"}"));
        assertEquals("{\"result\":\"FAIL\"}", failure("{\"result\":\"FAIL\"}"));
    }

    private static String failure(String json) {
        // Only parseTalkerBitrateChangeResult is exercised for this fallback order.
        return assertThrows(ApiException.class, () -> ChatUtil.parseTalkerBitrateChangeResult(json)).getMessage();
    }

    @Test
    public void roleNamesMapToRoleNumbers() throws Exception {
        // Live role names map as presenter 0, student 2 and assistant 4, with talker 1 checked
        // above.
        assertEquals(0, ChatUtil.parseChatMsg(live("presenter", "x")).getFrom().getUserRole());
        assertEquals(4, ChatUtil.parseChatMsg(live("assistant", "x")).getFrom().getUserRole());
        assertEquals(2, ChatUtil.parseChatMsg(live("student", "x")).getFrom().getUserRole());
    }

    @Test
    public void historyRoleNumbersTenToFourteenMapToZeroToFour() throws Exception {
        JSONArray array = new JSONArray();
        // Roles 10 to 14 on text entries come out as 0 to 4, the number minus 10.
        for (int role = 10; role <= 14; role++) {
            array.put(history("talker", role, "hi"));
        }
        ChatMsgHistory history = ChatUtil.parseChatMsgHistroy(array);
        for (int i = 0; i < 5; i++) {
            assertEquals(i, history.getChatHistoryData().get(i).getFrom().getUserRole());
        }
    }

    @Test
    public void onlyAWholeUriWrapperIsStripped() throws Exception {
        // Without a wrapper the text is only trimmed; a wrapper inside longer text, or one holding
        // a non-https link, stays untouched.
        assertEquals("plain text", ChatUtil.parseChatMsg(live("talker", "  plain text ")).getMsg().getMsg());
        assertEquals("see [uri_https://x.example]", ChatUtil.parseChatMsg(live("talker", "see [uri_https://x.example]")).getMsg().getMsg());
        assertEquals("[uri_ftp://x.example]", ChatUtil.parseChatMsg(live("talker", "[uri_ftp://x.example]")).getMsg().getMsg());
    }

    @Test
    public void historyTakesOnlyImgHttpsAsAnImage() throws Exception {
        // img_http is not img_https, so the entry stays text with its content unchanged, and role
        // 12 gives 2 from the number.
        ChatPublic entry = ChatUtil.parseChatMsgHistroy(new JSONArray()
                .put(history("talker", 12, "[img_http://x.example/p.png]"))).getChatHistoryData().get(0);
        assertEquals("[img_http://x.example/p.png]", entry.getMsg().getMsg());
        assertEquals(0, entry.getMsg().getType());
        assertEquals(2, entry.getFrom().getUserRole());
    }

    @Test
    public void aMissingKeyFailsTheWholeParse() throws Exception {
        // One bad entry fails the whole array, with no partial history returned; a text entry
        // needs userRole, an image entry needs role and a live message needs useravatar.
        JSONObject broken = history("talker", 11, "hi");
        broken.remove("userRole");
        JSONArray array = new JSONArray().put(history("talker", 11, "hi")).put(broken);
        assertThrows(JSONException.class, () -> ChatUtil.parseChatMsgHistroy(array));
        JSONObject image = history("talker", 11, "[img_https://x.example/p.png]");
        image.remove("role");
        assertThrows(JSONException.class, () -> ChatUtil.parseChatMsgHistroy(new JSONArray().put(image)));
        JSONObject live = new JSONObject(live("talker", "x"));
        live.remove("useravatar");
        assertThrows(JSONException.class, () -> ChatUtil.parseChatMsg(live.toString()));
    }

    @Test
    public void anEmptyPayloadIsRefused() {
        // Empty and null payloads throw JSONException instead of giving an empty result.
        assertThrows(JSONException.class, () -> ChatUtil.parseChatMsg(""));
        assertThrows(JSONException.class, () -> ChatUtil.parseChatImageMessage(null));
        assertThrows(JSONException.class, () -> ChatUtil.parseClassUpdateResult(""));
    }
}
