/*
 * Receives messages and invoke callbacks from the native player core and turns them into
 * controller events. handleMessage first drops any message whose sender address differs from the
 * controller's current core address, then maps each message kind to an event key and bundle. Some
 * events are sent at once on the calling thread and others are queued to the controller's worker
 * through postToCore, so the two groups can reach listeners in a different order than the native
 * messages arrived. onNativeInvoke answers synchronous queries by writing results back into the
 * given bundle.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.handler;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.media.tronplayer.IMediaPlayer;
import com.media.tronplayer.IMessenger;
import com.media.tronplayer.TronMediaPlayer;
import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pddplayerkit.playerchecker.PlayerController;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.BundlePool;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.EventMapper;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerReporter;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

/**
 * 主要用于处理native发过来的事件
 */
public class NativeMessageHandler extends BaseHandler implements IMessenger {

    private boolean filterDiffCoreMessage;

    public NativeMessageHandler(PlayerController player) {
        super(player);
        filterDiffCoreMessage = InnerPlayerGreyUtil.isABWithMemCache("ab_filter_diff_core_message_0675", false);
    }

    /**
     * Drops the task when the controller is gone; otherwise it runs later on the controller's
     * worker, not on the caller's thread.
     */
    private void postToCore(Runnable action) {
        PlayerController player = getPlayer();
        if (player == null) return;
        player.postToWorker(action);
    }

    /**
     * Used only to label log lines; any code outside the seven listed info kinds returns null and
     * is not logged by name.
     */
    private String getMessageName(int what) {
        switch (what) {
            case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                return "MEDIA_INFO_BUFFERING_START";
            case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                return "MEDIA_INFO_BUFFERING_END";
            case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                return "MEDIA_INFO_VIDEO_RENDERING_START";
            case IMediaPlayer.MEDIA_INFO_VIDEO_FIRST_START:
                return "MEDIA_INFO_VIDEO_FIRST_START";
            case IMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED:
                return "MEDIA_INFO_VIDEO_ROTATION_CHANGED";
            case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                return "MEDIA_INFO_AUDIO_RENDERING_START";
            case IMediaPlayer.MEDIA_INFO_AUDIO_DECODED_START:
                return "MEDIA_INFO_AUDIO_DECODED_START";
        }
        return null;
    }

    private void onExtraData(Bundle updateData) {
        notifyEvent(-99099, updateData);
    }

    /**
     * PCM and YUV bundles go out as data events with a null byte array, so only the bundle carries
     * content.
     */
    private void onPcmData(Bundle info) {
        notifyEventWithData(IMediaPlayer.MEDIA_DATA_PCM, null, info);
    }

    private void onYuvData(Bundle info) {
        notifyEventWithData(IMediaPlayer.MEDIA_DATA_YUV, null, info);
    }

    private void onGearChanged(Bundle bundle) {
        notifyEvent(-99119, bundle);
    }

    /**
     * Runs on the worker: updates latency from the payload and the audio cache duration read from
     * the player's parameter 1005, then forwards the same bytes as SEI data with no bundle.
     */
    private void reportAudioLatency(PlayerReporter reporter, byte[] data, PlayerController controller) {
        reporter.updateLatency(data, controller.getParameter(1005).getInt64("int64_audio_cache_dur"));
        notifyEventWithData(IMediaPlayer.MEDIA_DATA_SEI, data, null);
    }

    private void onSeekComplete() {
        notifyEvent(-99014, null);
    }

    private void onBufferingPosition(Bundle bundle) {
        notifyEvent(-99098, bundle);
    }

    private void onPlaybackComplete() {
        notifyEvent(-99016, null);
    }

    /**
     * EventMapper chooses the event key and bundle, and a null mapping means this info kind
     * produces no event here.
     */
    private void onInfoEvent(int what, int extra, Object obj) {
        Pair<Integer, Bundle> eventData = EventMapper.mapEvent(what, extra, obj);
        if (eventData != null) {
            notifyEvent(UnboxGuard.unboxInteger(eventData.first), eventData.second);
        }
    }

    /**
     * Uses a pooled bundle, unlike the immediate size event sent from handleMessage, which gets a
     * fresh one.
     */
    private void onVideoSizeChanged(int width, int height) {
        Bundle size = BundlePool.obtain();
        size.putInt("int_arg1", width);
        size.putInt("int_arg2", height);
        notifyEvent(-99017, size);
    }

    private static void reportFilterDiff(PlayerReporter reporter) {
        reporter.setFloatReportData("filter_core_diff_callback", 1);
    }

    @Override
    public void handleMessage(Message msg, String addr) {
        PlayerController player = getPlayer();
        if (player == null) return;
        final PlayerReporter reporter = player.getReporter();
        String coreAddr = player.getCoreAddress();
        // Messages from any other core address are only logged and counted through the reporter
        // via postToUi, producing no event; TextUtils.equals treats two null addresses as equal.
        if (!TextUtils.equals(addr, coreAddr)) {
            PlayerLogger.i("NativeMessageHandler", tag, "core addr not equal, message what: "
                    + msg.what + " arg1: " + msg.arg1 + " arg2: " + msg.arg2 + " core: " + addr + " cur: " + coreAddr
            );
            post(() -> reportFilterDiff(reporter));
            return;
        }
        Object obj;
        switch (msg.what) {
            case TronMediaPlayer.MEDIA_PREPARED:
                PlayerLogger.i("NativeMessageHandler", tag, "MEDIA_PREPARED");
                // Sent immediately on the calling thread rather than queued to the worker.
                notifyEvent(-99086, null);
                break;
            case TronMediaPlayer.MEDIA_PLAYBACK_COMPLETE:
                PlayerLogger.i("NativeMessageHandler", tag, "MEDIA_PLAYBACK_COMPLETE");
                // Playback complete and seek complete carry no bundle and are both queued to the
                // worker.
                postToCore(this::onPlaybackComplete);
                break;
            case TronMediaPlayer.MEDIA_BUFFERING_UPDATE:
                Bundle bundle = new Bundle();
                bundle.putInt("buffering_pos", msg.arg1);
                // A buffering update only reports the buffering position; it does not trigger the
                // seek-complete notification.
                postToCore(() -> onBufferingPosition(bundle));
                // does not fall through: a buffering update does not notify seek complete
                break;
            case TronMediaPlayer.MEDIA_SEEK_COMPLETE:
                postToCore(this::onSeekComplete);
                break;
            case TronMediaPlayer.MEDIA_INFO:
                int extra = msg.arg2;
                final int what = msg.arg1;
                final Object infoObj = msg.obj;
                String name = getMessageName(what);
                if (name != null) {
                    PlayerLogger.i("NativeMessageHandler", tag, name + " extra: " + extra);
                }
                // Rendering start and rotation change notify their own events at once, and every
                // info message, those two included, is then also forwarded through onInfoEvent on
                // the worker.
                if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    notifyEvent(-99072, null);
                }
                if (what == IMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED) {
                    Bundle info = new Bundle();
                    // The rotation value arrives in arg2 and is passed under int_data.
                    info.putInt("int_data", extra);
                    notifyEvent(-99074, info);
                }
                postToCore(() -> onInfoEvent(what, extra, infoObj));
                break;
            case TronMediaPlayer.MEDIA_SET_VIDEO_SIZE:
                int width = msg.arg1;
                int height = msg.arg2;
                PlayerLogger.i("NativeMessageHandler", tag, "MEDIA_SET_VIDEO_SIZE, w: " + width + " h: " + height);
                Bundle size = new Bundle();
                size.putInt("int_arg1", width);
                size.putInt("int_arg2", height);
                // Size is reported twice: once now with a fresh bundle under this key, and once
                // from the worker under another key.
                notifyEvent(-99073, size);
                postToCore(() -> onVideoSizeChanged(width, height));
                break;
            case TronMediaPlayer.MEDIA_ERROR:
                PlayerLogger.i("NativeMessageHandler", tag, "MEDIA_ERROR: " + msg.arg1 + " " + msg.arg2);
                // Error and exception both pass arg1 and arg2 unchanged as int_arg1 and int_arg2,
                // under different event keys.
                Bundle errInfo = new Bundle();
                errInfo.putInt("int_arg1", msg.arg1);
                errInfo.putInt("int_arg2", msg.arg2);
                notifyEvent(-99087, errInfo);
                break;
            case TronMediaPlayer.MEDIA_EXCEPTION:
                PlayerLogger.i("NativeMessageHandler", tag, "MEDIA_EXCEPTION: " + msg.arg1 + " " + msg.arg2);
                Bundle exeInfo = new Bundle();
                exeInfo.putInt("int_arg1", msg.arg1);
                exeInfo.putInt("int_arg2", msg.arg2);
                notifyEvent(-99088, exeInfo);
                break;
            case TronMediaPlayer.MEDIA_USER_DEFINED_DATA:
                obj = msg.obj;
                if (obj != null) {
                    try {
                        // The string form of obj is Base64-decoded with default flags; malformed
                        // input throws IllegalArgumentException, which is caught below so the
                        // message is dropped after a stack trace.
                        byte[] bytes = Base64.decode(String.valueOf(obj), 0);
                        // Clears the payload on the message once it is decoded; the worker task
                        // captures only the decoded bytes, the reporter and the controller.
                        msg.obj = null;
                        postToCore(() -> reportAudioLatency(reporter, bytes, player));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            case TronMediaPlayer.MEDIA_PROGRESS: {
                Object payload = msg.obj;
                if (payload instanceof Bundle) {
                    Bundle progress = (Bundle) payload;
                    // Copies the bundle so later changes to the message's bundle do not reach the
                    // queued task; the YUV and PCM data cases pass theirs without copying.
                    Bundle updateData = new Bundle(progress);
                    postToCore(() -> onExtraData(updateData));
                }
            }
            break;
            case TronMediaPlayer.MEDIA_YUV_DATA: {
                Object payload = msg.obj;
                if (payload instanceof Bundle) {
                    final Bundle yuvData = (Bundle) payload;
                    postToCore(() -> onYuvData(yuvData));
                }
            }
            break;
            case TronMediaPlayer.MEDIA_PCM_DATA: {
                Object payload = msg.obj;
                if (payload instanceof Bundle) {
                    final Bundle pcmData = (Bundle) payload;
                    postToCore(() -> onPcmData(pcmData));
                }
            }
            break;
            case TronMediaPlayer.MEDIA_STREAM_GEAR: {
                // A null payload sends no gear event; otherwise its string form is stored under
                // gear.
                if (msg.obj != null) {
                    String gear = null;
                    try {
                        gear = String.valueOf(msg.obj);
                        Bundle gearInfo = new Bundle();
                        gearInfo.putString("gear", gear);
                        msg.obj = null;
                        postToCore(() -> onGearChanged(gearInfo));
                    } catch (Exception e) {
                        PlayerLogger.e("NativeMessageHandler", tag, NullSafeOps.getStackTraceString(e));
                    }
                }
            }
            break;
            default:
                // Unknown kinds produce no event.
                PlayerLogger.e("NativeMessageHandler", tag, "Unknown message type " + msg.what);
        }
    }

    @Override
    public boolean onNativeInvoke(int what, Bundle args) {
        PlayerLogger.d("NativeMessageHandler", tag, "onNativeInvoke:" + what);

        // False is returned only when the controller is gone; every other case, including unknown
        // kinds and a null bundle, returns true.
        if (getPlayer() == null) return false;

        switch (what) {
            case TronMediaPlayer.OnNativeInvokeListener.SELECT_CODEC: {
                if (args == null) break;
                // Reads the codec request from args, asks the default codec selector with a null
                // player argument, and writes the chosen name back into the same bundle under
                // codec_name for the caller to read.
                String mimeType = args.getString("mime_type");
                int profile = args.getInt("profile");
                int level = args.getInt("level");
                String codecName = TronMediaPlayer.DefaultMediaCodecSelector
                        .sInstance.onMediaCodecSelect(null, mimeType, profile, level);
                args.putString("codec_name", codecName);
            }
            break;
            default:
                break;
        }
        return true;
    }
}
