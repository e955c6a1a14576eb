// Stand-in for Agora's voice SDK (io.agora.rtc, not served by Maven Central): a plain in-process
// engine without audio. Joining a channel reports the own join, and the join to every other engine
// of this process in that channel (and theirs to it); leaving reports the leave, and the peers see
// the user go offline. Callbacks come on the main thread after the call, as the SDK's come later
// on its own thread. destroy() releases the engines; they report nothing after it.
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RtcEngine {
    private static final Map<String, List<RtcEngine>> channels = new HashMap<>();
    private static final List<RtcEngine> engines = new ArrayList<>();
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final IAudioEffectManager audioEffectManager = new IAudioEffectManager() {
    };

    private final IRtcEngineEventHandler eventHandler;
    private String channel;
    private int uid;
    private long joinTime;
    private boolean destroyed;
    public boolean muted;
    public boolean speakerphone;

    private RtcEngine(IRtcEngineEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        if (appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("appId is empty");
        }
        RtcEngine engine = new RtcEngine(handler);
        engines.add(engine);
        return engine;
    }

    /** Releases the engines: they leave their channels without reporting it. */
    public static synchronized void destroy() {
        for (RtcEngine engine : engines) {
            engine.destroyed = true;
            engine.removeFromChannel();
        }
        engines.clear();
    }

    public synchronized int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        if (channel != null) {
            return -17;
        }
        channel = channelName;
        uid = optionalUid;
        joinTime = SystemClock.elapsedRealtime();
        List<RtcEngine> members = channels.get(channelName);
        if (members == null) {
            members = new ArrayList<>();
            channels.put(channelName, members);
        }
        report(() -> eventHandler.onJoinChannelSuccess(channelName, optionalUid, 0));
        for (RtcEngine peer : members) {
            int peerUid = peer.uid;
            peer.report(() -> peer.eventHandler.onUserJoined(optionalUid, 0));
            report(() -> eventHandler.onUserJoined(peerUid, 0));
        }
        members.add(this);
        return 0;
    }

    public synchronized int leaveChannel() {
        if (channel == null) {
            return 0;
        }
        removeFromChannel();
        report(() -> eventHandler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats()));
        return 0;
    }

    private void removeFromChannel() {
        if (channel == null) {
            return;
        }
        List<RtcEngine> members = channels.get(channel);
        members.remove(this);
        for (RtcEngine peer : members) {
            peer.report(() -> peer.eventHandler.onUserOffline(uid, 0));
        }
        channel = null;
    }

    private void report(Runnable callback) {
        handler.post(() -> {
            if (!destroyed) {
                callback.run();
            }
        });
    }

    public int setChannelProfile(int profile) {
        return 0;
    }

    public IAudioEffectManager getAudioEffectManager() {
        return audioEffectManager;
    }

    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        speakerphone = defaultToSpeaker;
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        speakerphone = enabled;
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        this.muted = muted;
        return 0;
    }

    public int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
        return 0;
    }
}
