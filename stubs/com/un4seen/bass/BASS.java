/*
 * Small working replacement for the BASS audio library, whose native code cannot be had here. Only
 * the members the app calls are present. It really decodes RIFF/WAV 16-bit PCM data and pulls
 * playing channels through their data (a STREAMPROC or a sample) at playback pace on a thread of
 * their own. The output device is a stand-in: the pulled sound goes nowhere, and nothing is pulled
 * while output is stopped.
 */
package com.un4seen.bass;

import android.content.res.AssetManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class BASS {
	public static final int BASS_STREAM_AUTOFREE = 0x40000;
	public static final int BASS_STREAM_DECODE = 0x200000;
	/** Returned by a STREAMPROC, alone or with the count of its last bytes, at the end of data. */
	public static final int BASS_STREAMPROC_END = 0x80000000;
	public static final int BASS_ATTRIB_NOBUFFER = 5;
	public static final int BASS_ACTIVE_STOPPED = 0;
	public static final int BASS_ACTIVE_PLAYING = 1;

	/** Each pull asks for this much playing time. */
	private static final int CHUNK_MS = 50;

	public interface STREAMPROC {
		int STREAMPROC(int handle, ByteBuffer buffer, int length, Object user);
	}

	public static class BASS_CHANNELINFO {
		public int freq;
		public int chans;
	}

	/** Names a file among an app's assets. */
	public static class Asset {
		public AssetManager manager;
		public String file;

		public Asset(AssetManager manager, String file) {
			this.manager = manager;
			this.file = file;
		}
	}

	/** 16-bit PCM data and its format. */
	private static class Pcm {
		final int freq;
		final int chans;
		final byte[] data;

		Pcm(int freq, int chans, byte[] data) {
			this.freq = freq;
			this.chans = chans;
			this.data = data;
		}
	}

	private abstract static class Channel {
		final int freq;
		final int chans;
		final boolean autoFree;
		final boolean decode;
		volatile boolean playing;
		int handle;

		Channel(int freq, int chans, int flags) {
			this.freq = freq;
			this.chans = chans;
			this.autoFree = (flags & BASS_STREAM_AUTOFREE) != 0;
			this.decode = (flags & BASS_STREAM_DECODE) != 0;
		}

		/** Fills buffer from its start; returns the count, or has BASS_STREAMPROC_END set at the end. */
		abstract int pull(ByteBuffer buffer, int length);

		void restart() {}
	}

	/** Reads through PCM data from a position. */
	private static class PcmChannel extends Channel {
		final Pcm pcm;
		volatile int position;

		PcmChannel(Pcm pcm, int flags) {
			super(pcm.freq, pcm.chans, flags);
			this.pcm = pcm;
		}

		@Override
		int pull(ByteBuffer buffer, int length) {
			int start = position;
			int count = Math.min(Math.min(length, buffer.capacity()), pcm.data.length - start);
			if (count <= 0) {
				return BASS_STREAMPROC_END;
			}
			ByteBuffer target = buffer.duplicate();
			target.clear();
			target.put(pcm.data, start, count);
			position = start + count;
			return count;
		}

		@Override
		void restart() {
			position = 0;
		}
	}

	private static class ProcChannel extends Channel {
		final STREAMPROC proc;
		final Object user;

		ProcChannel(int freq, int chans, int flags, STREAMPROC proc, Object user) {
			super(freq, chans, flags);
			this.proc = proc;
			this.user = user;
		}

		@Override
		int pull(ByteBuffer buffer, int length) {
			return proc.STREAMPROC(handle, buffer, length, user);
		}
	}

	private static class Sample {
		final Pcm pcm;
		final int max;
		final List<PcmChannel> channels = new ArrayList<>();

		Sample(Pcm pcm, int max) {
			this.pcm = pcm;
			this.max = max;
		}
	}

	private static final AtomicInteger nextHandle = new AtomicInteger(1);
	private static final Map<Integer, Channel> channels = new ConcurrentHashMap<>();
	private static final Map<Integer, Sample> samples = new ConcurrentHashMap<>();
	private static final Object output = new Object();
	private static boolean outputStarted;

	public static boolean BASS_Init(int device, int freq, int flags) {
		return BASS_Start();
	}

	public static boolean BASS_Start() {
		synchronized (output) {
			outputStarted = true;
			output.notifyAll();
		}
		return true;
	}

	public static boolean BASS_Stop() {
		synchronized (output) {
			outputStarted = false;
		}
		return true;
	}

	public static boolean BASS_Free() {
		BASS_Stop();
		for (Channel channel : channels.values()) {
			channel.playing = false;
		}
		channels.clear();
		samples.clear();
		synchronized (output) {
			output.notifyAll();
		}
		return true;
	}

	public static int BASS_StreamCreate(int freq, int chans, int flags, STREAMPROC proc, Object user) {
		if (freq <= 0 || chans <= 0 || proc == null) {
			return 0;
		}
		return register(new ProcChannel(freq, chans, flags, proc, user));
	}

	public static int BASS_StreamCreateFile(String file, long offset, long length, int flags) {
		try {
			byte[] bytes = Files.readAllBytes(Paths.get(file));
			return BASS_StreamCreateFile(ByteBuffer.wrap(bytes), offset, length, flags);
		} catch (IOException | RuntimeException e) {
			return 0;
		}
	}

	public static int BASS_StreamCreateFile(ByteBuffer file, long offset, long length, int flags) {
		Pcm pcm = parseWav(file, offset, length);
		return pcm == null ? 0 : register(new PcmChannel(pcm, flags));
	}

	public static boolean BASS_StreamFree(int handle) {
		Channel channel = channels.remove(handle);
		if (channel == null) {
			return false;
		}
		channel.playing = false;
		return true;
	}

	public static boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
		Channel channel = channels.get(handle);
		if (channel == null) {
			return false;
		}
		info.freq = channel.freq;
		info.chans = channel.chans;
		return true;
	}

	/**
	 * Copies up to length bytes of a decode channel's PCM into buffer from its start, leaving the
	 * buffer's position as it was. Returns the count, or -1 at the end or for a bad handle.
	 */
	public static int BASS_ChannelGetData(int handle, ByteBuffer buffer, int length) {
		Channel channel = channels.get(handle);
		if (!(channel instanceof PcmChannel)) {
			return -1;
		}
		int count = channel.pull(buffer, length);
		return (count & BASS_STREAMPROC_END) != 0 ? -1 : count;
	}

	/** The stand-in device has no buffer or volume to set; the attribute is accepted for a live channel. */
	public static boolean BASS_ChannelSetAttribute(int handle, int attrib, float value) {
		return channels.containsKey(handle);
	}

	public static boolean BASS_ChannelPlay(int handle, boolean restart) {
		Channel channel = channels.get(handle);
		// Decode channels are read with BASS_ChannelGetData, never played.
		if (channel == null || channel.decode) {
			return false;
		}
		synchronized (channel) {
			if (restart) {
				channel.restart();
			}
			if (!channel.playing) {
				channel.playing = true;
				startPlayer(channel);
			}
		}
		return true;
	}

	public static int BASS_ChannelIsActive(int handle) {
		Channel channel = channels.get(handle);
		return channel != null && channel.playing ? BASS_ACTIVE_PLAYING : BASS_ACTIVE_STOPPED;
	}

	public static int BASS_SampleLoad(ByteBuffer file, long offset, int length, int max, int flags) {
		Pcm pcm = parseWav(file, offset, length);
		if (pcm == null || max < 1) {
			return 0;
		}
		int handle = nextHandle.getAndIncrement();
		samples.put(handle, new Sample(pcm, max));
		return handle;
	}

	/**
	 * Gives a channel of the sample that is not playing, a new one while fewer than its maximum
	 * exist, or else (unless onlynew) the one that was handed out longest ago.
	 */
	public static int BASS_SampleGetChannel(int handle, boolean onlynew) {
		Sample sample = samples.get(handle);
		if (sample == null) {
			return 0;
		}
		synchronized (sample) {
			PcmChannel chosen = null;
			for (PcmChannel channel : sample.channels) {
				if (!channel.playing && channels.containsKey(channel.handle)) {
					chosen = channel;
					break;
				}
			}
			if (chosen == null && sample.channels.size() < sample.max) {
				chosen = new PcmChannel(sample.pcm, 0);
				register(chosen);
			} else if (chosen == null) {
				if (onlynew) {
					return 0;
				}
				chosen = sample.channels.get(0);
			}
			sample.channels.remove(chosen);
			sample.channels.add(chosen);
			return chosen.handle;
		}
	}

	public static boolean BASS_SampleFree(int handle) {
		Sample sample = samples.remove(handle);
		if (sample == null) {
			return false;
		}
		for (PcmChannel channel : sample.channels) {
			BASS_StreamFree(channel.handle);
		}
		return true;
	}

	private static int register(Channel channel) {
		channel.handle = nextHandle.getAndIncrement();
		channels.put(channel.handle, channel);
		return channel.handle;
	}

	/** Pulls the channel in chunks, each taking as long to pull as it takes to play. */
	private static void startPlayer(final Channel channel) {
		final int bytesPerSecond = channel.freq * channel.chans * 2;
		final int chunk = Math.max(2, bytesPerSecond * CHUNK_MS / 1000 / 2 * 2);
		Thread player = new Thread("BASS channel " + channel.handle) {
			@Override
			public void run() {
				ByteBuffer buffer = ByteBuffer.allocateDirect(chunk);
				try {
					while (awaitOutput(channel)) {
						buffer.clear();
						int result = channel.pull(buffer, chunk);
						boolean end = (result & BASS_STREAMPROC_END) != 0;
						int count = result == -1 ? 0 : result & ~BASS_STREAMPROC_END;
						long nanos = count * 1_000_000_000L / bytesPerSecond;
						Thread.sleep(nanos / 1_000_000L, (int) (nanos % 1_000_000L));
						if (end) {
							break;
						}
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				channel.playing = false;
				if (channel.autoFree) {
					BASS_StreamFree(channel.handle);
				}
			}
		};
		player.setDaemon(true);
		player.start();
	}

	/** Waits while output is stopped; false once the channel no longer plays. */
	private static boolean awaitOutput(Channel channel) throws InterruptedException {
		synchronized (output) {
			while (!outputStarted && channel.playing) {
				output.wait(100);
			}
		}
		return channel.playing && channels.containsKey(channel.handle);
	}

	/** Reads RIFF/WAV 16-bit PCM; null for anything else. length 0 means up to the end. */
	private static Pcm parseWav(ByteBuffer file, long offset, long length) {
		int start = (int) offset;
		int end = length == 0 ? file.capacity() : (int) Math.min(file.capacity(), offset + length);
		if (start < 0 || end - start < 12) {
			return null;
		}
		ByteBuffer wav = file.duplicate();
		wav.clear();
		wav.position(start).limit(end);
		wav = wav.slice().order(ByteOrder.LITTLE_ENDIAN);
		if (wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) { // "RIFF", "WAVE"
			return null;
		}
		int freq = 0;
		int chans = 0;
		int bits = 0;
		int position = 12;
		while (position + 8 <= wav.limit()) {
			int id = wav.getInt(position);
			int size = wav.getInt(position + 4);
			int body = position + 8;
			if (size < 0 || body + size > wav.limit()) {
				size = wav.limit() - body;
			}
			if (id == 0x20746d66 && size >= 16) { // "fmt "
				if (wav.getShort(body) != 1) {
					return null;
				}
				chans = wav.getShort(body + 2);
				freq = wav.getInt(body + 4);
				bits = wav.getShort(body + 14);
			} else if (id == 0x61746164) { // "data"
				if (freq <= 0 || chans <= 0 || bits != 16) {
					return null;
				}
				byte[] data = new byte[size / 2 * 2];
				wav.position(body);
				wav.get(data);
				return new Pcm(freq, chans, data);
			}
			position = body + size + (size & 1);
		}
		return null;
	}
}
