/*
 * Exercises each RoomApi call against one RoomServer shared by the whole class, checking both the
 * callback's result and the form the server received. Callbacks arrive on the main looper, so
 * Result.await() idles that looper until the one callback lands. The server queues every request
 * it gets. Each test takes exactly the requests it caused, in order, so that no leftover request
 * turns up in a later test's takeRequest.
 */
package com.example.ccchatlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bokecc.sskt.base.bean.PicToken;

import java.util.Map;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roomserver.RoomServer;

@RunWith(RobolectricTestRunner.class)
public class RoomApiTest {

    /**
     * Started once in startServer and shared by every test, so its room settings and request queue
     * outlive any one test.
     */
    private static RoomServer server;

    /** Records the one call a request gets; await() runs the main looper until it comes. */
    private static final class Result<T> implements RoomApi.ResultCallback<T> {
        /**
         * Tells a success with a null value, which every Result<Void> gets, apart from no callback
         * yet.
         */
        boolean done;
        T value;
        String failure;

        @Override
        public void onSuccess(T result) {
            done = true;
            value = result;
        }

        @Override
        public void onFailure(String errorMsg) {
            done = true;
            failure = errorMsg;
        }

        Result<T> await() throws InterruptedException {
            // Ten seconds at most; after that the assertion below fails with no callback.
            long end = System.currentTimeMillis() + 10_000;
            while (!done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            assertTrue("no callback", done);
            return this;
        }

        /**
         * Also requires that onFailure was not the callback.
         */
        Result<T> succeeded() throws InterruptedException {
            await();
            assertNull(failure);
            return this;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = new RoomServer();
        server.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdown();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The form of the next update call, after checking its path and ids. */
    private static Map<String, String> updated(String roomId) throws InterruptedException {
        // Waits up to five seconds and gives null if nothing came, which fails here.
        RecordedRequest request = server.takeRequest();
        assertEquals("/own/api/room/update", request.getPath());
        Map<String, String> form = RoomServer.form(request);
        assertEquals("u1", form.get("userid"));
        assertEquals(roomId, form.get("live_roomid"));
        return form;
    }

    @Test
    public void getPicTokenReturnsATokenForTheRoomAndUser() throws Exception {
        Result<PicToken> result = new Result<>();
        RoomApi.getPicToken(context(), "u1", "r1", result);
        PicToken token = result.succeeded().value;
        // dir is type/room/user/: chatimg, r1 and u1 give chatimg/r1/u1/.
        assertEquals("chatimg/r1/u1/", token.getDir());
        assertFalse(token.getSignature().isEmpty());
        // Taken after the callback, so this is the request that produced the token.
        RecordedRequest request = server.takeRequest();
        assertEquals("/api/oss/token", request.getPath());
        assertEquals(Map.of("roomid", "r1", "userid", "u1", "type", "chatimg"), RoomServer.form(request));
    }

    @Test
    public void getViewInfoReturnsWhatTheServerKnowsOfTheRoom() throws Exception {
        // Stores allow_audio=true for room view first, so getViewInfo has a setting to return.
        Result<Void> audio = new Result<>();
        RoomApi.setAudioAllowed(context(), "u1", "view", true, audio);
        audio.succeeded();
        Result<JSONObject> result = new Result<>();
        RoomApi.getViewInfo(context(), "u1", "view", "s1", result);
        JSONObject meta = result.succeeded().value;
        assertEquals("view", meta.getString("roomid"));
        // Settings come back as the strings the form carried.
        assertEquals("true", meta.getString("allow_audio"));
        // Consumes the update request first, since the queue holds requests in arrival order.
        updated("view");
        RecordedRequest request = server.takeRequest();
        // The view call is expected at the fixed host view.liveservice.example, not the host in
        // cc.domain.url.
        assertEquals("view.liveservice.example", request.getHeader(":authority"));
        assertEquals("/api/view/info", request.getPath());
        assertEquals(Map.of("roomid", "view", "userid", "u1", "key", "s1"), RoomServer.form(request));
    }

    @Test
    public void setChatAllowedSendsAllowChat() throws Exception {
        Result<Void> result = new Result<>();
        RoomApi.setChatAllowed(context(), "u1", "r1", true, result);
        result.succeeded();
        assertEquals("true", updated("r1").get("allow_chat"));
    }

    @Test
    public void setAudioAllowedSendsAllowAudio() throws Exception {
        Result<Void> result = new Result<>();
        RoomApi.setAudioAllowed(context(), "u1", "r1", false, result);
        result.succeeded();
        assertEquals("false", updated("r1").get("allow_audio"));
    }

    @Test
    public void kickAllFromMicSendsAllowSpeakFalse() throws Exception {
        Result<Void> result = new Result<>();
        RoomApi.kickAllFromMic(context(), "u1", "r1", result);
        result.succeeded();
        assertEquals("false", updated("r1").get("allow_speak"));
    }

    @Test
    public void setTalkerBitrateSendsTalkerBitrate() throws Exception {
        Result<Void> result = new Result<>();
        RoomApi.setTalkerBitrate(context(), "u1", "r1", 3, result);
        result.succeeded();
        assertEquals("3", updated("r1").get("talker_bitrate"));
    }

    @Test
    public void setPresenterBitrateSendsPublisherBitrate() throws Exception {
        Result<Void> result = new Result<>();
        RoomApi.setPresenterBitrate(context(), "u1", "r1", 5, result);
        result.succeeded();
        assertEquals("5", updated("r1").get("publisher_bitrate"));
    }

    @Test
    public void setVideoModeSendsTwoForZeroAndOneOtherwise() throws Exception {
        Result<Void> video = new Result<>();
        RoomApi.setVideoMode(context(), "u1", "r1", 0, video);
        video.succeeded();
        // Mode 0 is sent as video_mode 2 and mode 1 as 1.
        assertEquals("2", updated("r1").get("video_mode"));
        Result<Void> audio = new Result<>();
        RoomApi.setVideoMode(context(), "u1", "r1", 1, audio);
        audio.succeeded();
        assertEquals("1", updated("r1").get("video_mode"));
    }

    @Test
    public void setClassTypeSendsTwoOneOrThree() throws Exception {
        // Mode 0 sends classtype 2, 1 sends 1 and 2 sends 3.
        int[] modes = {0, 1, 2};
        String[] classTypes = {"2", "1", "3"};
        for (int i = 0; i < modes.length; i++) {
            Result<Void> result = new Result<>();
            RoomApi.setClassType(context(), "u1", "r1", modes[i], result);
            result.succeeded();
            assertEquals(classTypes[i], updated("r1").get("classtype"));
        }
    }

    @Test
    public void refusalsReachOnFailureWithTheServersReason() throws Exception {
        Result<Void> update = new Result<>();
        RoomApi.setChatAllowed(context(), "u1", "", false, update);
        // Each endpoint refuses differently: update answers result FAIL, view info success false,
        // and the token endpoint HTTP 400; all three reach onFailure with the server's text.
        assertEquals("userid and live_roomid are required", update.await().failure);
        Result<JSONObject> view = new Result<>();
        RoomApi.getViewInfo(context(), "u1", "r1", "", view);
        assertEquals("roomid, userid and key are required", view.await().failure);
        Result<PicToken> token = new Result<>();
        RoomApi.getPicToken(context(), "u1", "", token);
        assertEquals("roomid and userid are required", token.await().failure);
        // The three refused requests still reached the server; draining them keeps later tests'
        // queues in step.
        for (int i = 0; i < 3; i++) {
            assertNotNull(server.takeRequest());
        }
    }

    @Test
    public void aServerThatIsNotThereReachesOnFailure() throws Exception {
        // Nothing listens on port 1, so the call gets no response and onFailure must still be
        // called with some reason.
        System.setProperty("cc.domain.url", "https://localhost:1/");
        try {
            Result<Void> result = new Result<>();
            RoomApi.kickAllFromMic(context(), "u1", "r1", result);
            assertNotNull(result.await().failure);
        } finally {
            // Restored to the server's URL in finally so later tests reach it again.
            System.setProperty("cc.domain.url", RoomServer.DOMAIN_URL);
        }
    }
}
