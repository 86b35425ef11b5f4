import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * 音效播放器管理器。
 */
public class SoundPlayer {

	/** 音效播放器数组：0-2为MIDI音乐，3-6为WAV音效 */
	public static Player[] players = new Player[7];

	/**
	 * 加载指定编号的音效资源，初始化对应编号的播放器。
	 * 编号小于3的音效为MIDI格式，
	 * 编号大于等于3的音效为WAV格式，
	 * 加载完成后可通过播放器控制音效的播放。
	 *
	 * @param data 音效资源的输入流
	 * @param num 音效编号
	 */
	public static void loadSound(InputStream data, int num) {
		// If creation fails, the slot keeps its previous player.
		try {
			if (num < 3) {
				players[num] = Manager.createPlayer(data, "audio/midi");
			} else {
				players[num] = Manager.createPlayer(data, "audio/x-wav");
			}
			return;
		} catch (IOException ex) {
			return;
		} catch (MediaException ex) {
			return;
		} catch (IllegalArgumentException ex) {
			// No stream, or no audio line on this device for the format.
			return;
		}
	}

	/**
	 * 加载四个WAV音效 /3.wav 到 /6.wav，放入编号3到6。
	 */
	public static void loadWavs() {
		for (int i = 3; i < players.length; i++) {
			loadSound(SoundPlayer.class.getResourceAsStream("/" + i + ".wav"), i);
		}
	}

	/**
	 * 播放第index个WAV音效（编号3+index）；没有播放器或播放失败时不做任何事。
	 */
	public static void playWav(int index) {
		try {
			players[index + 3].start();
		} catch (Exception ex) {
		}
	}

	/**
	 * 释放处于预取状态（PREFETCHED）的音效播放器资源。
	 */
	public static void releaseStopped() {
		// Every slot must already hold a player, because each one's state is read.
		for (int i = 0; i < players.length; i++) {

			if (players[i].getState() == Player.PREFETCHED) {
				players[i].deallocate();
			}
		}
	}

}
