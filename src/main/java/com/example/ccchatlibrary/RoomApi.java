/*
 * Issues the room's HTTP requests: an upload token for chat images, view info for a session, and
 * room-setting changes through one shared update endpoint. Each method builds a parameter map and
 * sends it with OKHttpUtil.accessNetwork using method 1. Its listener parses the body with a
 * ChatUtil parser and then reports through a ResultCallback. All setters go through updateRoom,
 * which adds the user and room ids to the caller's map and posts under CCAtlasClient's domain URL.
 * getViewInfo uses a fixed host instead, and every method accepts a null callBack, in which case
 * nothing is reported.
 */
package com.example.ccchatlibrary;

import android.content.Context;

import com.bokecc.sskt.base.CCAtlasClient;
import com.bokecc.sskt.base.bean.PicToken;
import com.bokecc.sskt.base.exception.ApiException;
import com.example.ccchatlibrary.net.OKHttpOptions;
import com.example.ccchatlibrary.net.OKHttpStatusListener;
import com.example.ccchatlibrary.net.OKHttpUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class RoomApi {

    /**
     * Result is PicToken for getPicToken and JSONObject for getViewInfo. The room setters use Void
     * and pass null to onSuccess.
     */
    interface ResultCallback<Result> {

        /**
         * 请求成功
         *
         * @param result 结果
         */
        void onSuccess(Result result);

        /**
         * 请求失败
         *
         * @param errorMsg 失败原因
         */
        void onFailure(String errorMsg);
    }

    /**
     * 获取聊天图片上传token
     *
     * @param roomid    房间号
     * @param userid    用户id
     * @param callBack  PicToken
     */
    static void getPicToken(final Context context, final String userid, final String roomid, final ResultCallback<PicToken> callBack) {
        // type is fixed to "chatimg". Network failures pass the listener's errorMsg straight
        // through, and the code argument is dropped.
        Map<String, Object> params = new HashMap<>();
        params.put("roomid", roomid);
        params.put("userid", userid);
        params.put("type", "chatimg");
        // The path is joined to the domain URL without a separator, so the domain URL must already
        // end with "/".
        OKHttpOptions options = new OKHttpOptions.OKHttpOptionsBuilder().method(1).url(CCAtlasClient.getInstance().getDomainUrl() + "api/oss/token").params(params).build();
        OKHttpUtil.accessNetwork(context, options, new OKHttpStatusListener() {
            @Override
            public void onFailed(int code, String errorMsg) {
                if (callBack != null) {
                    callBack.onFailure(errorMsg);
                }
            }

            @Override
            public void onSuccessed(String result) {
                // Parsing runs only when callBack is non-null. A JSONException, including the
                // empty-body error from checkJsonData, becomes onFailure with its message.
                try {
                    if (callBack != null) {
                        callBack.onSuccess(ChatUtil.parsePicToken(result));
                    }
                } catch (JSONException e) {
                    if (callBack != null) {
                        callBack.onFailure(e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * sessionid is sent under the key "key". Unlike getPicToken, the body is parsed even when
     * callBack is null. A success=false reply (ApiException with the server msg) and a malformed
     * reply (JSONException) both end in onFailure.
     */
    static void getViewInfo(final Context context, final String userid, final String roomid, final String sessionid, final ResultCallback<JSONObject> callBack) {
        Map<String, Object> params = new HashMap<>();
        params.put("roomid", roomid);
        params.put("userid", userid);
        params.put("key", sessionid);
        OKHttpOptions options = new OKHttpOptions.OKHttpOptionsBuilder().method(1).url("https://view.liveservice.example/api/view/info").params(params).build();
        OKHttpUtil.accessNetwork(context, options, new OKHttpStatusListener() {
            @Override
            public void onFailed(int code, String errorMsg) {
                if (callBack != null) {
                    callBack.onFailure(errorMsg);
                }
            }

            @Override
            public void onSuccessed(String result) {
                try {
                    JSONObject object = ChatUtil.parseChatHistoryInfo(result);
                    if (callBack != null) {
                        callBack.onSuccess(object);
                    }
                } catch (JSONException | ApiException e) {
                    if (callBack != null) {
                        callBack.onFailure(e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * isAllowChat is sent as allow_chat exactly as given, so true becomes "true".
     */
    static void setChatAllowed(Context context, String userId, String roomId, final boolean isAllowChat, final ResultCallback<Void> callBack) {
        // This map is handed down, and updateRoom adds userid and live_roomid to it.
        // ConcurrentHashMap rejects null values, so a null userId or roomId throws
        // NullPointerException there before any request is sent.
        Map<String, Object> params = new ConcurrentHashMap<>();
        params.put("allow_chat", String.valueOf(isAllowChat));
        updateRoom(context, userId, roomId, params, new OKHttpStatusListener() {
            @Override
            public void onFailed(int code, String errorMsg) {
                if (callBack != null) {
                    callBack.onFailure(errorMsg);
                }
            }

            @Override
            public void onSuccessed(String result) {
                if (callBack != null) {
                    try {
                        // Only a result of "OK" reaches onSuccess(null), and a FAIL body reaches
                        // onFailure with the server's error text. Any other Exception is only
                        // printed, and then neither callback method runs.
                        ChatUtil.parseRoomTemplateModeChangeResult(result);
                        callBack.onSuccess(null);
                    } catch (JSONException | ApiException e) {
                        callBack.onFailure(e.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Adds userid and live_roomid to the caller's map, replacing any same-named entries, and posts
     * to own/api/room/update. The listener gets the raw outcome, so each setter parses the result
     * itself.
     */
    private static void updateRoom(Context context, String userId, String roomId, Map<String, Object> params, OKHttpStatusListener okHttpStatusListener) {
        params.put("userid", userId);
        params.put("live_roomid", roomId);

        OKHttpOptions options = new OKHttpOptions.OKHttpOptionsBuilder().method(1).params(params).url(CCAtlasClient.getInstance().getDomainUrl() + "own/api/room/update").build();
        OKHttpUtil.accessNetwork(context, options, okHttpStatusListener);
    }

    static void setAudioAllowed(Context context, String userId, String roomId, final boolean isAllowMic, final ResultCallback<Void> callBack) {
        Map<String, Object> params = new ConcurrentHashMap<>();
        // Sends "true" or "false" as text. The reply goes through the same OK/FAIL check, with the
        // null-callBack test done by early return.
        params.put("allow_audio", String.valueOf(isAllowMic));
        updateRoom(context, userId, roomId, params, new OKHttpStatusListener() {
            @Override
            public void onFailed(int code, String errorMsg) {
                if (callBack == null) return;
                callBack.onFailure(errorMsg);
            }

            @Override
            public void onSuccessed(String result) {
                if (callBack == null) return;
                try {
                    ChatUtil.parseChangeRoomAudioStateResult(result);
                    callBack.onSuccess(null);
                } catch (JSONException | ApiException e) {
                    callBack.onFailure(e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    static void kickAllFromMic(Context context, String userId, String roomId, final ResultCallback<Void> callBack) {
        Map<String, Object> params = new ConcurrentHashMap<>();
        // This setter has no flag parameter, so allow_speak is always sent as "false".
        params.put("allow_speak", String.valueOf(false));
        updateRoom(context, userId, roomId, params, new OKHttpStatusListener() {
            @Override
            public void onFailed(int code, String errorMsg) {
                if (callBack == null) return;
                callBack.onFailure(errorMsg);
            }

            @Override
            public void onSuccessed(String result) {
                if (callBack == null) return;
                try {
                    ChatUtil.parseAllKickDownMaiResult(result);
                    callBack.onSuccess(null);
                } catch (JSONException | ApiException e) {
                    callBack.onFailure(e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    static void setTalkerBitrate(Context context, String userId, String roomId, int level, final ResultCallback<Void> callBack) {
        Map<String, Object> params = new ConcurrentHashMap<>();
        // level goes out as decimal text, so 500 becomes "500". There is no range check, so any
        // rejection comes back through the OK/FAIL result.
        params.put("talker_bitrate", String.valueOf(level));
        updateRoom(context, userId, roomId, params, new OKHttpStatusListener() {
            @Override
            public void onFailed(int code, String errorMsg) {
                if (callBack != null) {
                    callBack.onFailure(errorMsg);
                }
            }

            @Override
            public void onSuccessed(String result) {
                if (callBack != null) {
                    try {
                        ChatUtil.parseTalkerBitrateChangeResult(result);
                        callBack.onSuccess(null);
                    } catch (JSONException | ApiException e) {
                        callBack.onFailure(e.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    static void setPresenterBitrate(Context context, String userId, String roomId, int level, final ResultCallback<Void> callBack) {
        Map<String, Object> params = new ConcurrentHashMap<>();
        // Sent under publisher_bitrate and validated by its own OK/FAIL parser. Otherwise it
        // behaves like setTalkerBitrate.
        params.put("publisher_bitrate", String.valueOf(level));
        updateRoom(context, userId, roomId, params, new OKHttpStatusListener() {
            @Override
            public void onFailed(int code, String errorMsg) {
                if (callBack != null) {
                    callBack.onFailure(errorMsg);
                }
            }

            @Override
            public void onSuccessed(String result) {
                if (callBack != null) {
                    try {
                        ChatUtil.parsePresenterBitrateChangeResult(result);
                        callBack.onSuccess(null);
                    } catch (JSONException | ApiException e) {
                        callBack.onFailure(e.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 切换媒体模式
     *
     * @param mediaMode 0 对应 video_mode="2"，其他对应 video_mode="1"
     */
    static void setVideoMode(Context context, String userId, String roomId, int mediaMode, final ResultCallback<Void> callBack) {
        Map<String, Object> params = new ConcurrentHashMap<>();
        // Negative values also count as non-zero: 0 sends "2", while 1, 7 and -1 all send "1".
        params.put("video_mode",
                mediaMode == 0 ? "2" : "1");
        updateRoom(context, userId, roomId, params, new OKHttpStatusListener() {
            @Override
            public void onFailed(int code, String errorMsg) {
                if (callBack == null) return;
                callBack.onFailure(errorMsg);
            }

            @Override
            public void onSuccessed(String result) {
                // The reply is validated with the same parser setClassType uses, so both report
                // success only for result "OK".
                if (callBack == null) return;
                try {
                    ChatUtil.parseClassUpdateResult(result);
                    callBack.onSuccess(null);
                } catch (JSONException | ApiException e) {
                    callBack.onFailure(e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 切换连麦模式
     *
     * @param lianmaiMode 0 对应 classtype="2"，1 对应 classtype="1"，其他对应 classtype="3"
     */
    static void setClassType(Context context, String userId, String roomId, int lianmaiMode, final ResultCallback<Void> callBack) {

        Map<String, Object> params = new ConcurrentHashMap<>();
        // 2, -1 and any value other than 0 or 1 all send "3".
        params.put("classtype", lianmaiMode == 0 ? "2" : lianmaiMode == 1 ? "1" : "3");
        updateRoom(context, userId, roomId, params, new OKHttpStatusListener() {
            @Override
            public void onFailed(int code, String errorMsg) {
                if (callBack == null) return;
                callBack.onFailure(errorMsg);
            }

            @Override
            public void onSuccessed(String result) {
                if (callBack == null) return;
                try {
                    ChatUtil.parseClassUpdateResult(result);
                    callBack.onSuccess(null);
                } catch (JSONException | ApiException e) {
                    callBack.onFailure(e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
