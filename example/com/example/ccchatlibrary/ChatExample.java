/*
 * Prints what the chat parsers make of three live messages and two history entries. It then makes
 * ten room calls against a local RoomServer and prints each answer. Each call takes its callback
 * from printed(), which clears the shared answered flag. Each call is followed by await(), which
 * spins the main looper until that callback sets the flag again, so the calls run strictly one
 * after another. A second call started before the first answer would clear the flag meant for the
 * first.
 */
package com.example.ccchatlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bokecc.sskt.base.bean.ChatPublic;
import com.bokecc.sskt.base.bean.PicToken;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roomserver.RoomServer;

/**
 * Runs every job of the library once against the room server stand-in and prints the results:
 * mvn -q test -Dtest=ChatExample
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {

    /**
     * Set by whichever callback printed() made last and read by await(); being static, it is
     * shared by every call in the run.
     */
    private static boolean answered;

    @Test
    public void run() throws Exception {
        // The whole message is one [uri_...] wrapper, which ChatUtilTest expects to come out as
        // the bare link, text type 0, with presenter as role 0.
        print(ChatUtil.parseChatMsg("{\"userid\":\"u1\",\"username\":\"Ann\",\"userrole\":\"presenter\","
                + "\"useravatar\":\"ann.png\",\"msg\":\"[uri_https://example.com/notes]\",\"time\":\"10:00\"}"));
        print(ChatUtil.parseChatImageMessage("{\"userid\":\"u2\",\"username\":\"Bob\",\"userrole\":\"talker\","
                + "\"useravatar\":\"bob.png\",\"msg\":\"{\\\"content\\\":\\\"https://example.com/a.png\\\"}\",\"time\":\"10:01\"}"));
        print(ChatUtil.parseChatImageMessageNew("{\"userid\":\"u3\",\"username\":\"Cy\",\"userrole\":\"student\","
                + "\"useravatar\":\"cy.png\",\"msg\":\"[img_https://example.com/b.png]\",\"time\":\"10:02\"}"));
        // History entries use camelCase keys and a numeric role from 10 to 14, unlike the
        // lowercase keys of live messages; the second entry's [img_https...] content makes it an
        // image.
        JSONArray history = new JSONArray("[{\"userId\":\"u1\",\"userName\":\"Ann\",\"userRole\":\"presenter\","
                + "\"userAvatar\":\"ann.png\",\"role\":10,\"content\":\"welcome\",\"time\":\"09:58\"},"
                + "{\"userId\":\"u4\",\"userName\":\"Di\",\"userRole\":\"assistant\",\"userAvatar\":\"di.png\","
                + "\"role\":14,\"content\":\"[img_https://example.com/c.png]\",\"time\":\"09:59\"}]");
        for (ChatPublic chat : ChatUtil.parseChatMsgHistroy(history).getChatHistoryData()) {
            print(chat);
        }

        RoomServer server = new RoomServer();
        server.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            // printed() is evaluated as an argument, so answered is cleared before the request is
            // sent; the callback later sets it on the main looper.
            RoomApi.getPicToken(context, "u1", "room1", printed("getPicToken"));
            await();
            RoomApi.setChatAllowed(context, "u1", "room1", true, printed("setChatAllowed"));
            await();
            RoomApi.setAudioAllowed(context, "u1", "room1", false, printed("setAudioAllowed"));
            await();
            RoomApi.kickAllFromMic(context, "u1", "room1", printed("kickAllFromMic"));
            await();
            RoomApi.setTalkerBitrate(context, "u1", "room1", 2, printed("setTalkerBitrate"));
            await();
            RoomApi.setPresenterBitrate(context, "u1", "room1", 3, printed("setPresenterBitrate"));
            await();
            RoomApi.setVideoMode(context, "u1", "room1", 0, printed("setVideoMode"));
            await();
            RoomApi.setClassType(context, "u1", "room1", 1, printed("setClassType"));
            await();
            RoomApi.getViewInfo(context, "u1", "room1", "session1", printed("getViewInfo"));
            await();
            // An empty room id makes the server answer result FAIL, so this prints the failure
            // line with the server's errorMsg.
            RoomApi.setChatAllowed(context, "u1", "", false, printed("setChatAllowed with no room id"));
            await();
        } finally {
            // In finally so port 443 is released even when a call or await throws.
            server.shutdown();
        }
    }

    private static void print(ChatPublic chat) {
        System.out.println(chat.getFrom().getUserName() + " (role " + chat.getFrom().getUserRole() + ", type "
                + chat.getMsg().getType() + "): " + chat.getMsg().getMsg());
    }

    private static <T> RoomApi.ResultCallback<T> printed(final String call) {
        answered = false;
        return new RoomApi.ResultCallback<T>() {
            @Override
            public void onSuccess(T result) {
                // Only getPicToken yields a PicToken, of which three fields are printed.
                if (result instanceof PicToken) {
                    PicToken token = (PicToken) result;
                    System.out.println(call + ": token for " + token.getDir() + " until " + token.getExpire()
                            + ", signature " + token.getSignature());
                } else {
                    // getViewInfo's JSONObject is printed whole; the update calls succeed with a
                    // null Void result, which is not a JSONObject, so they print just OK.
                    System.out.println(call + ": OK" + (result instanceof JSONObject ? " " + result : ""));
                }
                answered = true;
            }

            @Override
            public void onFailure(String errorMsg) {
                System.out.println(call + ": failed, " + errorMsg);
                answered = true;
            }
        };
    }

    /** Runs the main looper, where the answers are delivered, until one comes. */
    private static void await() throws InterruptedException {
        // There is no deadline: the loop ends only once a callback has set answered. idle() runs
        // what was posted to the main looper, and the short sleep gives the network thread time to
        // post.
        while (!answered) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
