/*
 * Stand-in for the phone's built-in Nokia UI API (com.nokia.mid.sound.Sound). It keeps its data,
 * gain and state and tells its listener when the sound stops; there is no audio output, so a
 * sound plays until it is stopped.
 */
package com.nokia.mid.sound;

public class Sound {
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;
	public static final int SOUND_UNINITIALIZED = 3;

	private byte[] data;
	private int type;
	private int gain = 255;
	private int state = SOUND_UNINITIALIZED;
	private SoundListener listener;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		if (data == null) {
			throw new NullPointerException();
		}
		this.data = data;
		this.type = type;
		state = SOUND_STOPPED;
	}

	public void setSoundListener(SoundListener listener) {
		this.listener = listener;
	}

	public void setGain(int gain) {
		this.gain = Math.max(0, Math.min(255, gain));
	}

	public int getGain() {
		return gain;
	}

	public int getState() {
		return state;
	}

	/**
	 * loops is ignored here; in the Nokia API it sets how many times the sound plays.
	 */
	public void play(int loops) {
		if (state == SOUND_UNINITIALIZED) {
			throw new IllegalStateException();
		}
		state = SOUND_PLAYING;
	}

	public void stop() {
		if (state == SOUND_PLAYING) {
			state = SOUND_STOPPED;
			if (listener != null) {
				listener.soundStateChanged(this, SOUND_STOPPED);
			}
		}
	}

	public void release() {
		stop();
		data = null;
		state = SOUND_UNINITIALIZED;
	}
}
