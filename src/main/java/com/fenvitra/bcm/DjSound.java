/*
 * Singleton that plays audio from file paths or URLs with one MediaPlayer per call, tracked in
 * mapPlayer under the string id that play returns. play registers the entry, sets the data source
 * and prepares asynchronously. The prepared listener then applies the start offset, starts
 * playback and honours a pause requested earlier, while the completion and error listeners release
 * the player. Every release goes through releaseMediaPlayer, which removes the map entry, so an id
 * missing from the map means the sound ended, failed or was stopped. Map access is guarded by one
 * reentrant lock.
 */
package com.fenvitra.bcm;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class DjSound implements IDjSdkBase {
    // region 入口
    static final String TAG = "DjSound";

    private static DjSound msInstance;
    private Activity mMainActivity = null;
    // 锁，避免冲突
    private final ReentrantLock lockMediaPlayer = new ReentrantLock();
    // 播放器列表
    private HashMap<String, CSoundInfo> mapPlayer = new HashMap<>();
    // 播放器ID生成器
    private int playerIdGen = 0;

    // 私有化构造
    private DjSound() {
    }

    public static DjSound getInstance() {
        if (msInstance == null) {
            msInstance = new DjSound();
        }
        return msInstance;
    }

    // 接口实现
    @Override
    public void initSdk(Activity activity, IOnInitSdkCallback callback) {
        mMainActivity = activity;

        callback.onSuccess();
    }
    // endregion

    // region 声音控制

    /**
     * 播放一个url
     *
     * @param url    音频地址
     * @param repeat 播放次数，0 为无限循环
     * @param tick   起始播放位置（毫秒）
     * @return 播放ID，失败返回null
     */
    public String play(String url, int repeat, int tick) {
        lockMediaPlayer.lock();
        final MediaPlayer mediaPlayer = new MediaPlayer();
        final CSoundInfo soundInfo = new CSoundInfo(mediaPlayer);
        // repeat counts total plays: 1 plays once, 3 plays three times via the completion
        // listener, 0 turns on native looping below, and values below 0 play once.
        soundInfo.loopCount = repeat;
        // 生成唯一ID
        final String playerId = System.currentTimeMillis() + "_" + playerIdGen;
        // Advancing the counter after building the id keeps ids from the same millisecond
        // distinct, e.g. <millis>_0 and then <millis>_1.
        playerIdGen++;
        // The entry is registered before the data source is set, so releaseMediaPlayer on the
        // failure path finds and removes it again.
        mapPlayer.put(playerId, soundInfo);
        // 设置
        boolean isSetDS = false;
        try {
            // 可以是文件路径或 URL
            Uri uri = Uri.parse(url);
            mediaPlayer.setDataSource(uri.toString());
            isSetDS = true;
        } catch (IOException | RuntimeException e) {
            // The lock is dropped before releasing; releaseMediaPlayer takes it again itself.
            lockMediaPlayer.unlock();
            Log.e(TAG, "设置数据源时出现 IO 异常: " + e.getMessage());
            releaseMediaPlayer(mediaPlayer);
            return null;
        }
        if (isSetDS) {
            mediaPlayer.setLooping(repeat == 0);
            // 设置监听器
            _setListener(mediaPlayer, playerId, tick);
            // 准备播放器
            mediaPlayer.prepareAsync();
        }
        lockMediaPlayer.unlock();
        // ok
        return isSetDS ? playerId : null;
    }

    /**
     * 设置监听器
     */
    private void _setListener(MediaPlayer player, String playerId, int tick) {
        // 准备完成监听器
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // 播放新音频
                lockMediaPlayer.lock();
                final CSoundInfo soundInfo = mapPlayer.get(playerId);
                if (soundInfo != null) {
                    // Marks the player ready so later pause and resume calls act on it directly
                    // instead of only setting flags.
                    soundInfo.isPrepared = true;
                    // 设置播放位置
                    if (tick > 0)
                        mp.seekTo(tick);
                    mp.start();
                    // pause can arrive before preparation finishes and then only sets isPaused, so
                    // the player is started here and paused straight away.
                    if (soundInfo.isPaused) {
                        if (mp.isPlaying()) {
                            mp.pause();
                        }
                    }
                }
                lockMediaPlayer.unlock();
            }
        });

        // 设置播放完成监听器
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // 播放完成时释放资源
                lockMediaPlayer.lock();
                final CSoundInfo soundInfo = mapPlayer.get(playerId);
                // With loopCount 3, the first two completions raise the count to 1 and 2 and
                // restart playback; the third reaches 3, falls through and releases the player.
                // With loopCount 0 (native looping) or below, any completion releases at once.
                if (soundInfo != null && soundInfo.isPrepared && soundInfo.loopCount > 0) {
                    soundInfo.completionCount++;
                    if (soundInfo.completionCount < soundInfo.loopCount) {
                        mp.start();
                        // The lock must be dropped on this early return too, since no finally
                        // block does it.
                        lockMediaPlayer.unlock();
                        return;
                    }
                }
                // 播放结束
                lockMediaPlayer.unlock();
                releaseMediaPlayer(mp);
            }
        });

        // 设置错误监听器
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // 播放错误处理
                Log.e(TAG, "播放错误: what=" + what + ", extra=" + extra);
                releaseMediaPlayer(mp);
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
    }

    /**
     * 停止声音
     *
     * @param playerId 播放ID
     */
    public void stop(String playerId) {
        lockMediaPlayer.lock();
        final CSoundInfo soundInfo = mapPlayer.get(playerId);
        if (soundInfo != null) {
            releaseMediaPlayer(soundInfo.mediaPlayer);
        }
        lockMediaPlayer.unlock();
    }

    /**
     * 恢复播放
     *
     * @param playerId 播放ID
     */
    public void resume(String playerId) {
        lockMediaPlayer.lock();
        final CSoundInfo soundInfo = mapPlayer.get(playerId);
        // resume before preparation only clears the flag; the prepared listener then starts
        // playback normally.
        if (soundInfo != null && soundInfo.isPaused) {
            soundInfo.isPaused = false;
            if (soundInfo.isPrepared) {
                soundInfo.mediaPlayer.start();
            }
        }
        lockMediaPlayer.unlock();
    }

    /**
     * 暂停播放
     *
     * @param playerId 播放ID
     */
    public void pause(String playerId) {
        lockMediaPlayer.lock();
        final CSoundInfo soundInfo = mapPlayer.get(playerId);
        if (soundInfo != null && !soundInfo.isPaused) {
            soundInfo.isPaused = true;
            if (soundInfo.isPrepared) {
                soundInfo.mediaPlayer.pause();
            }
        }
        lockMediaPlayer.unlock();
    }

    /**
     * 检测声音是否停止播放，没有播放返回true，否则返回false
     *
     * @param playerId 播放ID
     * @return true:没有播放；false:正在播放
     */
    public boolean checkIsStop(String playerId) {
        lockMediaPlayer.lock();
        final CSoundInfo soundInfo = mapPlayer.get(playerId);
        lockMediaPlayer.unlock();
        // True for a stopped, finished or failed sound and for an unknown id; a paused sound still
        // counts as not stopped.
        return soundInfo == null;
    }

    /**
     * 设置音量
     *
     * @param playerId 播放ID
     * @param volume   音量：0 ~ 100000
     */
    public void setVolume(String playerId, int volume) {
        lockMediaPlayer.lock();
        final CSoundInfo soundInfo = mapPlayer.get(playerId);
        if (soundInfo != null) {
            // Scales 0..100000 to the player's 0.0..1.0 range, so 50000 becomes 0.5 for both
            // channels.
            soundInfo.volume = 1.0f * volume / 100000;
            soundInfo.mediaPlayer.setVolume(soundInfo.volume, soundInfo.volume);
        }
        lockMediaPlayer.unlock();
    }

    /**
     * 获取音量
     *
     * @param playerId 播放ID
     * @return 音量：0 ~ 100000
     */
    public int getVolume(String playerId) {
        lockMediaPlayer.lock();
        final CSoundInfo soundInfo = mapPlayer.get(playerId);
        lockMediaPlayer.unlock();
        // Unknown ids report 100000, the default full volume; a stored 0.5 reads back as 50000.
        return (int) ((soundInfo != null ? soundInfo.volume : 1.0f) * 100000);
    }

    /**
     * 释放播放器资源
     */
    public void releaseMediaPlayer(MediaPlayer player) {
        // stop calls this with the lock already held; the reentrant lock lets the same thread lock
        // again without blocking.
        if (player != null) {
            lockMediaPlayer.lock();
            // Removes the first entry holding this player; breaking right after remove avoids
            // continuing iteration over a modified HashMap, which would throw
            // ConcurrentModificationException.
            for (Map.Entry<String, CSoundInfo> it : mapPlayer.entrySet()) {
                if (it.getValue().mediaPlayer == player) {
                    mapPlayer.remove(it.getKey());
                    break;
                }
            }
            // 停止播放
            if (player.isPlaying()) {
                player.stop();
            }
            // 释放播放器资源
            player.release();
            lockMediaPlayer.unlock();
        }
    }
    // endregion

    private class CSoundInfo {
        public boolean isPrepared = false;
        public boolean isPaused = false;
        public final MediaPlayer mediaPlayer;
        public int completionCount = 0; // 完成次数计数器
        /**
         * Total number of plays requested; 0 means native looping.
         */
        public int loopCount = 1; // 循环播放次数
        /**
         * Last volume set through setVolume, in the 0.0..1.0 range.
         */
        public float volume = 1.0f; // 默认音量为1.0

        public CSoundInfo(MediaPlayer player) {
            mediaPlayer = player;
        }
    }
}
