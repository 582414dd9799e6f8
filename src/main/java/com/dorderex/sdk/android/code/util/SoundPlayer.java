/*
 * Plays a fixed set of short sound effects through one shared SoundPool: the constructor loads
 * five raw resources and records, under the SOUND_* keys, the sample ids the pool returns, and
 * play looks a key up and plays that sample at the current volume.
 */
package com.dorderex.sdk.android.code.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.dorderex.sdk.android.code.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 点击按钮的声音
 * 
 */

public final class SoundPlayer implements SoundPool.OnLoadCompleteListener {

	private static SoundPlayer instance = null;

	private int volume = 1;

	private SoundPool soundPool;

	private Map<Integer, Integer> soundIds = null;

	public final static int SOUND_COIN = 0;

	public final static int SOUND_SHAKE = 1;

	public final static int SOUND_OPEN = 2;

	public final static int SOUND_CLOSE = 3;

	public final static int SOUND_BTN = 4;

	private SoundPlayer(Context context) {
		super();
		// At most 5 streams may sound at once, all on the music audio stream.
		soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		this.soundIds = new HashMap<Integer, Integer>();
		loadSounds(context);
	}

	/**
	 * 获取SoundPlayer实例
	 * 
	 * @param context
	 * @return
	 */
	public static SoundPlayer getInstance(Context context) {

		if (SoundPlayer.instance == null) {
			// Only the context passed on the first call is used to load the sounds; later calls
			// return the existing player.
			SoundPlayer.instance = new SoundPlayer(context);
		}
		return SoundPlayer.instance;

	}

	private void loadSounds(Context context) {
		soundPool.setOnLoadCompleteListener(this);
		soundIds.put(SOUND_COIN,
				soundPool.load(context, R.raw.dorderex_sdk_coin, 1));
		soundIds.put(SOUND_SHAKE,
				soundPool.load(context, R.raw.dorderex_sdk_shake, 1));
		soundIds.put(SOUND_OPEN,
				soundPool.load(context, R.raw.dorderex_sdk_open, 2));
		soundIds.put(SOUND_CLOSE,
				soundPool.load(context, R.raw.dorderex_sdk_close, 2));
		soundIds.put(SOUND_BTN,
				soundPool.load(context, R.raw.dorderex_sdk_btn, 1));

	}

	public void play(int soundId) {
		// A key other than SOUND_COIN through SOUND_BTN yields null from the map, and unboxing it
		// throws NullPointerException; the trailing arguments mean priority 0, no looping and
		// normal playback rate.
		soundPool.play(soundIds.get(soundId), volume, volume, 0, 0, 1.0f);
	}

	/**
	 * @return the volume
	 */
	public int getVolume() {
		return volume;
	}

	/**
	 * @param volume
	 *            the volume to set
	 */
	public void setVolume(int volume) {
		this.volume = volume;
	}

	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
	}
}
