/*
 * Runs one side of an Agora voice call inside a group chat, started either as the caller or as the
 * receiver of an invitation. The flow is onCreate → initView → permission check → startCall, which
 * builds the RtcEngine. The caller joins the channel at once, while the receiver joins only after
 * tapping answer. Engine callbacks, two TimerTasks on a shared Timer, and EventBus subscribers all
 * read and write the global CallState.isConnected flag to move between ringing, connected and
 * finished. Leaving the channel always ends in finishCall. When the activity is paused mid-call, a
 * draggable overlay window keeps the call visible outside the app.
 */
package com.garribex.chat.call

import android.Manifest
import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PixelFormat
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.os.Vibrator
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.blankj.utilcode.util.NetworkUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.garribex.chat.MyApplication
import com.garribex.chat.R
import com.garribex.chat.bean.message.ChatMessage
import com.garribex.chat.broadcast.MsgBroadcastSender
import com.garribex.chat.db.LocalizedStrings
import com.garribex.chat.db.dao.ChatMessageDao
import com.garribex.chat.db.dao.MucRoomManager
import com.garribex.chat.db.dao.UserAvatarDao
import com.garribex.chat.helper.AvatarHelper
import com.garribex.chat.ui.base.BaseActivity
import com.garribex.chat.util.ClickUtils
import com.garribex.chat.util.FloatPermissionUtils
import com.garribex.chat.util.StatusBarUtil
import com.garribex.chat.util.TimeUtils
import com.garribex.chat.util.ToastUtil
import com.garribex.chat.xmpp.helper.XmppClientUtil

import de.greenrobot.event.EventBus
import de.greenrobot.event.Subscribe
import de.greenrobot.event.ThreadMode

import io.agora.rtc.IAudioEffectManager
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

/**
 * Also acts as the single click listener for every call button; onClick branches on the view id.
 */
class ImGroupVoiceCallActivity : BaseActivity(), android.view.View.OnClickListener {

    /**
     * Intent extra keys shared by start() and readIntentExtras(); the two must stay in step, or
     * values silently fall back to their defaults.
     */
    companion object {
        private const val EXTRA_MY_UID = "myUid"
        private const val EXTRA_FRIEND_UID = "friendUid"
        private const val EXTRA_MY_NAME = "myName"
        private const val EXTRA_CHANNEL = "channel"
        private const val EXTRA_APP_ID = "appid"
        private const val EXTRA_TOKEN = "token"
        private const val EXTRA_CALL_OR_RECEIVE = "callOrReceive"
        private const val EXTRA_FRIEND_NAME = "friendName"
        private const val EXTRA_ROOM_ID = "roomId"

        private const val PERMISSION_REQUEST_CODE = 22
        /**
         * Delay before an unanswered outgoing call is dropped, 30000 ms = 30 s after the caller's
         * own join succeeds.
         */
        private const val NO_ANSWER_TIMEOUT_MS = 30000

        /**
         * Entry point for both directions: callOrReceive should be CallRecordHelper.TYPE_CALL or
         * TYPE_RECEIVE, and any other value leaves startCall showing neither UI.
         */
        fun start(
            context: Context,
            fromuserid: String,
            touserid: String,
            username: String,
            friendName: String,
            channel: String,
            appid: String,
            token: String,
            callOrReceive: Int,
            roomId: String
        ) {
            context.startActivity(
                Intent(context, ImGroupVoiceCallActivity::class.java).run {
                    // FLAG_ACTIVITY_NEW_TASK lets this be launched from a non-Activity context
                    // such as the application or a service.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    putExtra(EXTRA_MY_UID, fromuserid)
                    putExtra(EXTRA_FRIEND_UID, touserid)
                    putExtra(EXTRA_MY_NAME, username)
                    putExtra(EXTRA_FRIEND_NAME, friendName)
                    putExtra(EXTRA_CHANNEL, channel)
                    putExtra(EXTRA_APP_ID, appid)
                    putExtra(EXTRA_TOKEN, token)
                    putExtra(EXTRA_CALL_OR_RECEIVE, callOrReceive)
                    putExtra(EXTRA_ROOM_ID, roomId)
                }
            )
        }
    }

    private lateinit var nameView: TextView
    private lateinit var avatarView: ImageView
    private lateinit var muteButton: ImageView
    private lateinit var speakerButton: ImageView
    private lateinit var answerButton: ImageView
    private lateinit var refuseButton: ImageView
    private lateinit var endCallButton: ImageView
    private lateinit var floatButton: ImageView
    private lateinit var addButton: ImageView
    private lateinit var callingTimeView: TextView
    private lateinit var receiveLayout: LinearLayout
    private lateinit var callLayout: LinearLayout
    private lateinit var tipView: TextView
    private lateinit var singleLayout: View
    /**
     * Acquired in onResume and released in onPause, so the partial wake lock is held only while
     * the activity is in front.
     */
    var wakeLock: PowerManager.WakeLock? = null
    private var windowManager: WindowManager? = null
    private lateinit var layoutParams: WindowManager.LayoutParams
    private var floatRootView: View? = null
    private lateinit var smallSizePreview: View

    /**
     * Set just before finish(), so onPause, which runs during finishing, does not try to move the
     * call into a floating window.
     */
    private var isCallFinished = false

    /**
     * Touch bookkeeping for FloatTouchListener: the raw fields track screen coordinates for
     * dragging, and the touchDown/touchUp fields track view-local coordinates used to tell a drag
     * from a tap.
     */
    private var downRawX = 0
    private var downRawY = 0
    private var moveRawX = 0
    private var moveRawY = 0
    private var touchDownX = 0
    private var touchDownY = 0
    private var touchUpX = 0
    private var touchUpY = 0
    private var isMoved = false

    /**
     * Seconds shown on the connected call clock; callTimerTask increments it once per tick,
     * starting from 0.
     */
    private var elapsedSeconds = 0
    private var rtcEngine: RtcEngine? = null
    private var audioEffectManager: IAudioEffectManager? = null
    private var vibrator: Vibrator? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Wall-clock milliseconds set when the connected UI appears (start) and when the end button is
     * pressed (end); postEndEvent divides their difference into whole seconds.
     */
    private var startTime: Long = 0
    private var endTime: Long = 0

    /**
     * The defaults are replaced by readIntentExtras, which uses an empty string for any missing
     * extra, so a launch without myUid ends up with "" rather than "0".
     */
    private var myUid = "0"
    private var friendUid = "0"
    private var myName = ""
    private var friendName = ""
    private var channel = ""
    private var appId = ""
    private var token = ""
    /**
     * Decides the whole flow: TYPE_CALL joins immediately and waits for a remote user, and
     * TYPE_RECEIVE rings and joins only on answer.
     */
    private var callType = CallRecordHelper.TYPE_CALL

    private var roomId = ""
    /**
     * Only assigned its initial value here; nothing in this class reads it.
     */
    private var isFirstLaunch = true

    /**
     * Receives RtcEngine callbacks; the methods that change the UI go through runOnUiThread,
     * either directly or via showConnectedUi.
     */
    private val engineEventHandler: IRtcEngineEventHandler = object : IRtcEngineEventHandler() {
        // Losing the connection leaves the channel, which in turn triggers onLeaveChannel and
        // therefore finishCall.
        override fun onConnectionLost() {
            super.onConnectionLost()
            ToastUtil.showToast(this@ImGroupVoiceCallActivity, "网络不可用")
            rtcEngine?.leaveChannel()
        }

        // Fires for our own join, so its meaning differs by direction: for the receiver, joining
        // means the call is answered; for the caller, it only means ringing has started.
        override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
            super.onJoinChannelSuccess(channel, uid, elapsed)
            // The receiver joins only after answering, so success here is treated as connected,
            // and message type 102 is sent to the channel right away.
            if (callType == CallRecordHelper.TYPE_RECEIVE) {
                CallState.isConnected = true
                showConnectedUi()
                sendJoinedMessage()
            } else {
                // The caller arms the 30 s timeout and saves a waiting-for-answer record;
                // connection is signalled later by onUserJoined or by a CallEvent.
                scheduleNoAnswerTimeout()
                showWaitingNotice()
            }
            // Asks the engine for speaker volume reports every 1000 ms with a smoothing factor of
            // 3.
            rtcEngine?.enableAudioVolumeIndication(1000, 3, true)
        }

        // Every path that leaves the channel (hang-up, timeout, connection loss) converges here,
        // so this is where the activity closes.
        override fun onLeaveChannel(stats: IRtcEngineEventHandler.RtcStats?) {
            super.onLeaveChannel(stats)
            CallState.isConnected = false
            finishCall()
        }

        override fun onRejoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
            super.onRejoinChannelSuccess(channel, uid, elapsed)
        }

        // For the caller, the first remote user to join marks the call as connected; on the
        // receiver side, connection was already set in onJoinChannelSuccess.
        override fun onUserJoined(uid: Int, elapsed: Int) {
            super.onUserJoined(uid, elapsed)
            if (callType == CallRecordHelper.TYPE_CALL) {
                CallState.isConnected = true
                showConnectedUi()
            }
        }

        override fun onUserMuteAudio(uid: Int, muted: Boolean) {
        }

        override fun onUserOffline(uid: Int, reason: Int) {
        }

        override fun onAudioVolumeIndication(
            speakers: Array<IRtcEngineEventHandler.AudioVolumeInfo>?,
            totalVolume: Int
        ) {
        }
    }


    /**
     * One-shot task scheduled by scheduleNoAnswerTimeout. If CallState.isConnected is still false
     * when it runs, it leaves the channel, and onLeaveChannel then finishes the activity.
     * showConnectedUi, cancelCall and the end button cancel it.
     */
    private var noAnswerTask =  object: TimerTask() {
        override fun run() {
            runOnUiThread {
                // The check runs on the UI thread so it sees the flag as last set by the connect
                // handlers.
                if (!CallState.isConnected) {
                    rtcEngine?.leaveChannel()
                    ToastUtil.showToast(this@ImGroupVoiceCallActivity, "无人应答")
                }
            }
        }
    }
    /**
     * Single Timer shared by both tasks; a TimerTask can be scheduled only once, so each task
     * object is good for one call.
     */
    private var timer = Timer()
    /**
     * Runs every 1000 ms once scheduled by showConnectedUi. Ticks before the call is connected do
     * nothing, and each connected tick updates the clock label.
     */
    private var callTimerTask = object : TimerTask(){

        override fun run() {
            if (CallState.isConnected) {
                runOnUiThread {
                    // Saves a call record with the current duration every fifth tick: at
                    // elapsedSeconds 0, 5, 10, and so on, with the text formatted as 00:00, 00:05,
                    // 00:10.
                    if (elapsedSeconds % 5 == 0) {
                        CallRecordHelper.saveRecord(
                            MyApplication.getInstance(), myUid, friendUid, myName, friendName,
                            channel, appId, token, callType,
                            formatDuration(elapsedSeconds.toLong() * 1000),
                            null, false
                        )
                    }
                    callingTimeView.text = formatDuration(elapsedSeconds.toLong() * 1000)
                    // Incremented after display, so the first connected tick shows 00:00 and the
                    // tick 65 seconds later shows 01:05.
                    elapsedSeconds++
                }
            }
        }
    }


    /**
     * Used by the receiver after tapping answer. myUid must parse as a decimal int, otherwise
     * Integer.parseInt throws NumberFormatException.
     */
    private fun joinChannelOnAnswer() {
        rtcEngine?.joinChannel(
            token,
            channel,
            "Extra Optional Data",
            Integer.parseInt(myUid)
        )
    }

    /**
     * Same join as joinChannelOnAnswer, used by the caller straight from startCall before any
     * remote user is present.
     */
    private fun joinChannelOnCall() {
        rtcEngine?.joinChannel(
            token,
            channel,
            "Extra Optional Data",
            Integer.parseInt(myUid)
        )
    }

    /**
     * Marks the call finished before finish() so the onPause that follows skips the
     * floating-window logic.
     */
    private fun finishCall() {
        isCallFinished = true
        finish()
    }

    /**
     * Used for refusing or for answering without network: it stops the pending timeout, tells the
     * peer with message type 103, then closes.
     */
    private fun cancelCall() {
        noAnswerTask.cancel()
        sendCancelMessage()
        finishCall()
    }


    /**
     * Sends message type 102 with empty content to the channel address to announce that this side
     * has joined.
     */
    private fun sendJoinedMessage() {
        val message = ChatMessage()
        message.setType(102)
        message.setContent("")
        message.fromUserId = myUid
        message.toUserId = friendUid
        // A random UUID without its four dashes, giving a 32-character hex packet id.
        message.packetId =
            UUID.randomUUID().toString().replace("-".toRegex(), "")
        message.fromUserName = myName
        message.timeSend = TimeUtils.currentTime()
        XmppClientUtil.sendMessage(
            channel,
            message
        )
    }

    /**
     * Only the caller records this waiting state; the receiver records its own invitation text in
     * showIncomingUi.
     */
    private fun showWaitingNotice() {
        if (callType == CallRecordHelper.TYPE_CALL) {
            CallRecordHelper.saveRecord(
                MyApplication.getInstance(),
                myUid,
                friendUid,
                myName,
                friendName,
                channel,
                appId,
                token,
                CallRecordHelper.TYPE_CALL,
                "等待对方接听",
                null,
                false
            )
        }
    }

    /**
     * Builds a type 103 message from this user to the friend, stores it locally, sends it over
     * XMPP to the channel, and then broadcasts a UI refresh.
     */
    private fun sendCancelMessage() {
        val message = ChatMessage()
        message.type = 103
        message.isMySend = true
        message.fromUserId = myUid
        message.fromUserName = myName
        message.toUserId = friendUid
        message.packetId =
            UUID.randomUUID().toString().replace("-".toRegex(), "")
        message.timeSend = TimeUtils.currentTime()
        // The call summary, made of the two localized strings joined by a space, is saved only
        // when the local insert reports success; the XMPP send below happens either way.
        if (ChatMessageDao.getInstance()
                .insertMessage(myUid, friendUid, message)
        ) {
            MucRoomManager.getInstance().saveCallMessage(
                myUid, friendUid,
                (LocalizedStrings.getString("JXSip_Canceled").toString() + " " + LocalizedStrings.getString(
                    "JX_VoiceChat")), 103, TimeUtils.currentTime()
            )
        }
        XmppClientUtil.sendMessage(
            channel,
            message
        )
        MsgBroadcastSender.sendMsgUiUpdate(this@ImGroupVoiceCallActivity)
    }

    /**
     * Shows the overlay window, ignoring any failure to add it, and always shows the
     * overlay-permission hint. Only the explicit button path (isAutoIntoBack false) sends the task
     * to the back itself.
     */
    private fun moveToBackground(isAutoIntoBack: Boolean) {
        try {
            addFloatWindow()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        ToastUtil.showToast(this, "如果未显示悬浮窗，请前往设置中开启悬浮窗权限")
        // The flag makes the onPause caused by moveTaskToBack skip a second moveToBackground call;
        // onPause then clears it.
        if (!isAutoIntoBack) {
            isMovedToBackground = true
            moveTaskToBack(true)
        }
    }

    /**
     * Posts a CallEndEvent of type 103 with duration 0 for a call that never connected, and resets
     * the shared connected flag.
     */
    private fun postCancelEvent() {
        EventBus.getDefault().post(
            CallEndEvent(
                103,
                friendUid,
                "${LocalizedStrings.getString("JXSip_Canceled")} ${LocalizedStrings.getString("JX_VoiceChat")}",
                0
            )
        )
        CallState.isConnected =false
    }

    /**
     * The duration is whole seconds, truncated: for example, startTime 1,000 and endTime 96,400
     * give 95,400 ms, which becomes 95.
     */
    private fun postEndEvent() {
        val duration = (endTime - startTime).toInt() / 1000
        EventBus.getDefault().post(
            CallEndEvent(
                104,
                friendUid,
                "${LocalizedStrings.getString("JXSip_Canceled")} ${LocalizedStrings.getString("JX_VoiceChat")}",
                duration
            )
        )
        CallState.isConnected =false
    }
    /**
     * Reached from onJoinChannelSuccess (receiver), onUserJoined (caller) and onRemoteAccepted, so
     * it can run more than once per call.
     */
    private fun showConnectedUi() {
        runOnUiThread {
            // A second schedule of the same TimerTask throws IllegalStateException; the empty
            // catch swallows it, so repeat calls do not restart the clock.
            try {
                timer.schedule(
                    callTimerTask,
                    0,
                    1000
                )
            } catch (e: Exception) {
            }
            // Each call resets startTime even when the clock was not rescheduled, so the reported
            // duration counts from the last time the connected UI was shown.
            startTime = System.currentTimeMillis()
            stopRingtone()
            receiveLayout.visibility = View.GONE
            callLayout.visibility = View.VISIBLE
            tipView.visibility = View.GONE
            callingTimeView.visibility = View.VISIBLE
            // Connecting cancels the no-answer timeout so it cannot leave the channel 30 s later.
            noAnswerTask.cancel()
            floatButton.visibility = View.VISIBLE
        }
    }

    /**
     * Schedules noAnswerTask once, NO_ANSWER_TIMEOUT_MS after the call; the task cannot be
     * scheduled again after this.
     */
    private fun scheduleNoAnswerTimeout() {
        timer.schedule(noAnswerTask, NO_ANSWER_TIMEOUT_MS.toLong())
    }

    /**
     * Receiver state before answering: answer/refuse controls are visible, the ringtone plays, and
     * a TYPE_RECEIVE invitation record is saved.
     */
    private fun showIncomingUi() {
        runOnUiThread {
            receiveLayout.visibility = View.VISIBLE
            callLayout.visibility = View.GONE
            tipView.visibility = View.VISIBLE
            callingTimeView.visibility = View.GONE
            tipView.text = "邀请你进行语音通话..."
            playRingtone()
            CallRecordHelper.saveRecord(
                MyApplication.getInstance(), myUid, friendUid, myName, friendName,
                channel, appId, token, CallRecordHelper.TYPE_RECEIVE, "邀请你进行语音通话...", null, false
            )
        }
    }

    /**
     * Caller state while waiting: call controls are visible, the timer text is hidden, and the
     * ringtone loops.
     */
    private fun showOutgoingUi() {
        runOnUiThread {
            receiveLayout.visibility = View.GONE
            callLayout.visibility = View.VISIBLE
            tipView.visibility = View.VISIBLE
            callingTimeView.visibility = View.GONE
            tipView.text = "正在呼叫中..."
            playRingtone()
        }
    }

    /**
     * Loops the bundled call sound for both directions. Only the receiver also vibrates, with the
     * repeating pattern below, until stopRingtone cancels it.
     */
    private fun playRingtone() {
        runOnUiThread {
            // A new MediaPlayer is created on every call to this method and replaces the previous
            // reference.
            mediaPlayer = MediaPlayer.create(this, R.raw.call)
            mediaPlayer!!.isLooping = true
            mediaPlayer!!.start()
            if (callType == CallRecordHelper.TYPE_RECEIVE) {
                vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
                val pattern = longArrayOf(
                    1000,
                    100,
                    1000,
                    100,
                    1000,
                    100
                ) //等待1000ms，震动100ms，等待1000ms，震动100ms，等待1000ms，震动100ms
                val repeat = 0 //从下标0开始循环
                vibrator?.vibrate(pattern, repeat)
            }
        }
    }

    /**
     * Stops the sound only if it is playing, releases the player and cancels any vibration; any
     * exception is caught and printed so teardown in onDestroy can continue.
     */
    private fun stopRingtone() {
        runOnUiThread {
            try {
                mediaPlayer?.let {
                    if(it.isPlaying){
                        it.stop()
                    }
                    it.release()
                }
                mediaPlayer = null
                vibrator?.let {
                    it.cancel()
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * True between the float button's moveTaskToBack and the onPause it causes.
     */
    private var isMovedToBackground = false
    /**
     * Binding with BIND_AUTO_CREATE creates FloatVideoWindowService if it is not running; the
     * FloatServiceConnection passed in ignores both callbacks, so the binder is not kept.
     */
    fun bindFloatService() {
        bindService(
            Intent(
                this,
                FloatVideoWindowService::class.java
            ), FloatServiceConnection(), BIND_AUTO_CREATE
        )
    }

    /**
     * Adds the small overlay that stands for the call while the app is in the background.
     * onRestart and onDestroy remove it.
     */
    private fun addFloatWindow() {
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        // A view that already has a parent is still attached, so a second add is skipped; that
        // would otherwise throw from WindowManager.
        if (floatRootView?.parent != null) {
            return
        }
        layoutParams = createLayoutParams()

        layoutParams.let {
            it.gravity = Gravity.TOP or Gravity.LEFT
            // The window starts 70 px from the left edge and 210 px from the top, measured from
            // the TOP|LEFT gravity anchor.
            it.x = 70
            it.y = 210
            it.format = PixelFormat.TRANSLUCENT
            floatRootView = LayoutInflater.from(this).inflate(
                R.layout.alert_float_voice_group_layout, null
            )
            // The empty click listener makes the preview clickable; FloatTouchListener returns
            // true after a drag so no click is delivered then.
            smallSizePreview = floatRootView?.findViewById<View>(R.id.small_size_preview)!!
            smallSizePreview.setOnClickListener { }
            smallSizePreview.setOnTouchListener(FloatTouchListener())
            windowManager!!.addView(
                floatRootView,
                layoutParams
            )
        }
    }


    // Drags the floating window; a drag consumes the touch so no click follows
    private inner class FloatTouchListener : View.OnTouchListener {
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            when (event.action) {
                // Records both the screen position, which is the baseline for dragging, and the
                // view-local position, which is used to detect movement on release.
                MotionEvent.ACTION_DOWN -> {
                    isMoved = false
                    downRawX = event.rawX.toInt()
                    downRawY = event.rawY.toInt()
                    touchDownX = event.x.toInt()
                    touchDownY = event.y.toInt()
                }
                MotionEvent.ACTION_MOVE -> {
                    moveRawX = event.rawX.toInt()
                    moveRawY = event.rawY.toInt()
                    // Moves the window by the screen delta since the last event: for example, rawX
                    // going from 300 to 320 adds 20 px to layoutParams.x.
                    layoutParams.x += moveRawX - downRawX
                    layoutParams.y += moveRawY - downRawY
                    windowManager!!.updateViewLayout(
                        floatRootView, layoutParams
                    )
                    // Re-basing on the latest position keeps each move incremental instead of
                    // adding up from the initial press.
                    downRawX = moveRawX
                    downRawY = moveRawY
                }
                MotionEvent.ACTION_UP -> {
                    touchUpX = event.x.toInt()
                    touchUpY = event.y.toInt()
                    // Any shift of at least 1 px between the view-local down and up positions
                    // counts as a drag.
                    if (Math.abs(touchDownX - touchUpX) >= 1 || Math.abs(
                            (touchDownY
                                    - touchUpY)
                        ) >= 1
                    ) {
                        isMoved = true
                    }
                }
            }
            // Down always returns false after the reset, and moves return the value from the last
            // down. Only an up after a real shift returns true and consumes the gesture.
            return isMoved
        }
    }

    // Connection used when binding the floating window service
    class FloatServiceConnection : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        }

        override fun onServiceDisconnected(name: ComponentName?) {
        }
    }

    /**
     * Non-focusable and not touch-modal, so touches outside the small window reach whatever is
     * underneath while the call runs.
     */
    private fun createLayoutParams(): WindowManager.LayoutParams {
        layoutParams = WindowManager.LayoutParams()
        layoutParams.let {
            // Before API 26 the window type is TYPE_PHONE; from API 26 on, it is
            // TYPE_APPLICATION_OVERLAY.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                it.type = WindowManager.LayoutParams.TYPE_PHONE
            } else {
                it.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            }
            // Combined flags: no input focus, outside touches pass through, layout uses the full
            // screen, and outside touches are reported.
            it.flags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    or WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                    or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH)
            it.width = WindowManager.LayoutParams.WRAP_CONTENT
            it.height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        return layoutParams
    }

    /**
     * Copies the launch extras into fields, using empty strings for missing values. Without a
     * Bundle, every field keeps its initial default.
     */
    private fun readIntentExtras() {
        val b = intent.extras
        if (b != null) {
            try {
                myUid = b.getString(EXTRA_MY_UID) ?: ""
                friendUid = b.getString(EXTRA_FRIEND_UID) ?: ""
                myName = b.getString(EXTRA_MY_NAME) ?: ""
                friendName = b.getString(EXTRA_FRIEND_NAME) ?: ""
                channel = b.getString(EXTRA_CHANNEL) ?: ""
                appId = b.getString(EXTRA_APP_ID) ?: ""
                token = b.getString(EXTRA_TOKEN) ?: ""
                // A missing call type means outgoing.
                callType = b.getInt(EXTRA_CALL_OR_RECEIVE, CallRecordHelper.TYPE_CALL)
                roomId = b.getString(EXTRA_ROOM_ID) ?: ""
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Order matters: views first, then the extras that the avatar and name need, then the
     * permission check that may start the call at once, and finally EventBus registration and
     * click wiring.
     */
    fun initView() {
        nameView = findViewById(R.id.tv_name)
        avatarView = findViewById(R.id.img_portrait)
        muteButton = findViewById(R.id.img_mute)
        answerButton = findViewById(R.id.img_answer)
        speakerButton = findViewById(R.id.img_speaker)
        refuseButton = findViewById(R.id.img_refuse)
        endCallButton = findViewById(R.id.img_end_call)
        floatButton = findViewById(R.id.iv_float)
        addButton = findViewById(R.id.iv_add)
        callingTimeView = findViewById(R.id.tv_calling_time)
        receiveLayout = findViewById(R.id.lin_receive)
        callLayout = findViewById(R.id.lin_call)
        tipView = findViewById(R.id.tv_tip)
        singleLayout = findViewById(R.id.ll_single)

        readIntentExtras()
        displayAvatar(
            friendUid,
            avatarView, true
        )
        nameView.text = friendName

        // If RECORD_AUDIO is already granted the call starts here; otherwise
        // onRequestPermissionsResult starts or abandons it.
        if (checkPermission(
                Manifest.permission.RECORD_AUDIO,
                PERMISSION_REQUEST_CODE
            )
        ) {
            startCall()
        }

        // Registered on every create; onDestroy unregisters it.
        EventBus.getDefault().register(this)
        bindClickListeners()
    }

    /**
     * Without an appId no engine is created and the activity closes; onDestroy's matching check
     * then skips engine cleanup.
     */
    private fun startCall() {
        if (TextUtils.isEmpty(appId)) {
            finishCall()
            return
        }
        initRtcEngine()
        // The caller joins right away, while the receiver only rings, and its join waits for the
        // answer button.
        if (callType == CallRecordHelper.TYPE_CALL) {
            showOutgoingUi()
            joinChannelOnCall()
        } else if (callType == CallRecordHelper.TYPE_RECEIVE) {
            showIncomingUi()
        }
    }

    /**
     * Returns true when the permission is already held. Otherwise it starts the system request and
     * returns false, and the answer arrives in onRequestPermissionsResult with reqCode.
     */
    private fun checkPermission(permission: String, reqCode: Int): Boolean {
        com.cjt2325.cameralibrary.f.g_2.e("checkSelfPermission " + permission + " " + reqCode)
        if (ContextCompat.checkSelfPermission(
                this,
                permission
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(permission),
                reqCode
            )
            return false
        }
        return true
    }

    /**
     * Handles only PERMISSION_REQUEST_CODE. A denied or empty result (for example, a cancelled
     * dialog) shows a toast and closes without starting the call.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        com.cjt2325.cameralibrary.f.g_2.e(
            "onRequestPermissionsResult " + (if (grantResults.isNotEmpty()) grantResults[0] else "") + " " + requestCode
        )
        if (requestCode == PERMISSION_REQUEST_CODE) {

            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // Permission Granted
                startCall()
            } else {
                ToastUtil.showToast(
                    this@ImGroupVoiceCallActivity,
                    "No permission for " + Manifest.permission.RECORD_AUDIO
                )
                finishCall()
            }
        }
    }

    /**
     * Creates the engine bound to engineEventHandler, sets profile 0, and sets audio to default
     * away from the speakerphone. Any creation failure is rethrown as a RuntimeException carrying
     * the stack trace, which crashes the activity.
     */
    private fun initRtcEngine() {
        val sb = StringBuilder()
        sb.append("RtcEngine initializeAgoraEngine- ")
        sb.append(" appId:")
        sb.append(appId)
        com.cjt2325.cameralibrary.f.g_2.e(sb.toString())
        try {
            rtcEngine =
                RtcEngine.create(
                    this,
                    appId,
                    engineEventHandler
                )
            rtcEngine?.setChannelProfile(0)
            audioEffectManager =
                rtcEngine?.audioEffectManager
            rtcEngine?.setDefaultAudioRoutetoSpeakerphone(
                false
            )
        } catch (e: Exception) {
            throw RuntimeException(
                "NEED TO check rtc sdk createFriendInfoManager fatal error\n" + Log.getStackTraceString(e)
            )
        }
    }

    /**
     * Every button is routed to onClick; ClickUtils.isFastClick there filters repeated taps.
     */
    fun bindClickListeners() {
        answerButton.setOnClickListener(this)
        refuseButton.setOnClickListener(this)
        muteButton.setOnClickListener(this)
        speakerButton.setOnClickListener(this)
        endCallButton.setOnClickListener(this)
        floatButton.setOnClickListener(this)
        addButton.setOnClickListener(this)
    }

    /**
     * Back is swallowed with a toast, so the call can be left only through the refuse, end or
     * float buttons.
     */
    override fun onBackPressed() {
        ToastUtil.showToast(this, "正在通话中，请先停止通话")
    }

    /**
     * Quick repeat taps are dropped before the id dispatch.
     */
    override fun onClick(v: View?) {
        if (ClickUtils.isFastClick()) {
            return
        }
        val id = v?.id
        // Answering joins only when the network check passes; otherwise the call is cancelled as
        // if refused.
        if (id == R.id.img_answer) {
            if (NetworkUtils.isConnected()) {
                joinChannelOnAnswer()
            } else {
                ToastUtil.showToast(this, "网络不可用")
                cancelCall()
            }
        } else if (id == R.id.img_refuse) {
            cancelCall()
        } else if (id == R.id.img_mute) {
            // The selected state is the single source of truth for mute: it is flipped, the icon
            // follows it, and the engine is told the new value.
            when {
                muteButton.isSelected -> {
                    muteButton.isSelected = false
                    muteButton.setImageResource(R.drawable.ic__call_mute)
                }
                else -> {
                    muteButton.isSelected  = true
                    muteButton.setImageResource(R.drawable.ic__call_mute_open)
                }
            }
            // true stops sending local audio and false resumes it.
            rtcEngine?.muteLocalAudioStream(muteButton.isSelected)
        } else if (id == R.id.img_speaker) {
            when {
                speakerButton.isSelected -> {
                    speakerButton.isSelected = false
                    speakerButton.setImageResource(R.drawable.ic_call_speaker)
                }
                else -> {
                    speakerButton.isSelected = true
                    speakerButton.setImageResource(R.drawable.ic_call_speaker_open)
                }
            }
            // Routes audio to the speakerphone when selected and back to the default route
            // otherwise.
            rtcEngine?.setEnableSpeakerphone(speakerButton.isSelected)
        } else if (id == R.id.img_end_call) {
            // Both timer tasks are cancelled first so neither fires during teardown.
            noAnswerTask.cancel()
            callTimerTask.cancel()
            endTime = System.currentTimeMillis()
            // Ending a connected call posts a type 104 event with the duration; ending before
            // connection posts a type 103 cancel event.
            if(CallState.isConnected){
                postEndEvent()
            }else{
                postCancelEvent()
            }
            // leaveChannel will also lead to onLeaveChannel → finishCall; finishCall is called
            // directly as well.
            rtcEngine?.leaveChannel()
            finishCall()
        } else if (id == R.id.iv_float) {
            when {
                // With overlay permission the call goes to the background immediately. Otherwise
                // permission is requested, and the move happens only if everything asked for is
                // granted.
                FloatPermissionUtils.hasOverlayPermission(this) -> {
                    moveToBackground(false)
                }
                else -> {
                    ToastUtil.showToast(this, "悬浮框未开启")
                    XXPermissions.with(this)
                        .permission(Manifest.permission.SYSTEM_ALERT_WINDOW)
                        .request(object : OnPermissionCallback {
                            override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                                if (all) {
                                    moveToBackground(false)
                                }
                            }
                        })
                }
            }
        } else if (id == R.id.iv_add) {
            // Opens the group member picker in audio-conference mode, passing the current channel
            // and roomId so chosen members can be invited into this call.
            val intent =
                Intent(this, GroupSelectActivity::class.java)
            intent.putExtra("is_audio_conference", true)
            intent.putExtra("voicejid", channel)
            intent.putExtra("roomid", roomId)
            startActivity(intent)
        }
    }

    /**
     * The wake lock is created here but acquired only in onResume.
     */
    @SuppressLint("InvalidWakeLockTag")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtil.setStatusBarColor(
            this, Color.BLACK
        )
        setContentView(R.layout.activity_voice_group_call)
        initView()
        supportActionBar?.hide()
        // getSystemService with POWER_SERVICE returns the PowerManager used to create the lock.
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        if (null != pm) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLock")
        }
    }

    /**
     * Tears down the overlay, engine, timeout, clock and ringtone, but only when appId was present,
     * because otherwise startCall never created them.
     */
    override fun onDestroy() {
        if (!TextUtils.isEmpty(appId)) {
            if (null != windowManager) {
                try {
                    windowManager!!.removeView(floatRootView)
                } catch (e: Exception) {
                }
                windowManager = null
            }
            // RtcEngine.destroy releases the engine singleton, so rtcEngine is cleared right after
            // to drop the stale reference.
            RtcEngine.destroy()
            rtcEngine = null
            noAnswerTask.cancel()
            // Ends the clock and the timer's thread, however the call ended.
            timer.cancel()
            elapsedSeconds = 0
            stopRingtone()
        }
        // Always unregisters, pairing with the unconditional register in initView.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Leaving the screen during a live, unfinished call shows the floating window instead. Before
     * API 26 this happens only with overlay permission; from API 26 on, it is always attempted.
     */
    override fun onPause() {
        if (!isCallFinished && !isMovedToBackground) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if (FloatPermissionUtils.hasOverlayPermission(
                        this
                    )
                ) {
                    moveToBackground(true)
                } else {
                    ToastUtil.showToast(this, "悬浮框未开启")
                }
            } else {
                moveToBackground(true)
            }
        }
        // Cleared on every pause, so only the one pause caused by the float button is skipped.
        isMovedToBackground = false
        super.onPause()
        if (null != wakeLock) {
            wakeLock!!.release()
        }
    }

    /**
     * Coming back to the foreground removes the overlay. windowManager is set to null so onDestroy
     * does not remove it again, and the next pause can add a fresh one.
     */
    override fun onRestart() {
        super.onRestart()
        if (null != windowManager) {
            try {
                windowManager!!.removeView(floatRootView)
            } catch (e: Exception) {
            }
            windowManager = null
        }
    }

    /**
     * Paired with the release in onPause.
     */
    override fun onResume() {
        super.onResume()
        wakeLock?.acquire()
    }




    
    /**
     * Fixed ids and device-type names map to bundled drawables; any other id loads its avatar URL
     * through Glide and returns early if there is no URL.
     */
    fun displayAvatar(userId: String, imageView: ImageView, isThumb: Boolean) {
        if ("10000" == userId) {
            imageView.setImageResource(R.drawable.im_notice)
        } else if ("10001" == userId) {
            imageView.setImageResource(R.drawable.im_new_friends)
        } else if ("android" == userId || "ios" == userId) {
            imageView.setImageResource(R.drawable.fdy)
        } else if ("pc" == userId || "mac" == userId || "web" == userId) {
            imageView.setImageResource(R.drawable.feb)
        } else {
            val avatarUrl = AvatarHelper.getAvatarUrl(userId, isThumb)
            if (TextUtils.isEmpty(avatarUrl)) return
            val updateTime = UserAvatarDao.getInstance().getUpdateTime(userId)
            // Using the stored update time as the cache signature means a changed avatar gets a
            // new cache key, while an unchanged one is served from cache.
            Glide.with(MyApplication.getContext())
                .load(avatarUrl)
                .placeholder(R.drawable.avatar_normal)
                .signature(ObjectKey(updateTime))
                .dontAnimate()
                .error(R.drawable.avatar_normal)
                .into(imageView)
        }
    }
    
    /**
     * The input is milliseconds, and only minutes and seconds are shown: 65,000 becomes 01:05, and
     * 3,725,000 (1 h 2 min 5 s) becomes 02:05.
     */
    fun formatDuration(time: Long): String { //时间转字符串mm:ss
        val formatter = SimpleDateFormat("mm:ss")
        // UTC keeps the epoch-based Date from picking up the device's time-zone offset, which
        // would otherwise shift the minutes.
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(Date(time))
    }

    /**
     * A CallEvent means the other side accepted, so the caller switches to the connected UI and
     * starts the clock.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    fun onRemoteAccepted(message: CallEvent) {
        showConnectedUi()
    }

    /**
     * Closes the call for any ChatMessageEvent whose message comes from the friend or from this
     * user's own id; other senders are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    fun onRemoteHangup(message: ChatMessageEvent) {
        if (message.chatMessage.fromUserId == friendUid || message.chatMessage.fromUserId == myUid) {
            CallState.isConnected = false
            this.finishCall()
        }
    }
}
