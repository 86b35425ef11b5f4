/*
 * Runs the end credits. start resets lineY, sets scrolling and shows text 38 or 53, and only the
 * second mode may play music track 1. Each frame drawAndFinish calls scrollLines, which paints
 * every line on black and moves them up one pixel. Once scrolling ends, drawAndFinish sets
 * GameCanvas.nextState to 10.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 片尾字幕滚屏界面类
 * 字幕内容来源于GameCanvas.creditLines数组，从屏幕底部向上滚动至顶部消失，靠近屏幕上下边缘时淡入淡出。
 * 滚屏过程中可通过按键跳过。
 */
public class CreditsScreen {
    /** 当前是否正在滚屏 */
	public boolean scrolling = false;
	/** 第一行字幕的Y坐标（像素），从屏幕底部向上递减 */
	public int lineY = GameCanvas.canvasHeight / 3 * 2;
	/** 每行字幕的垂直间距（像素） */
	public int lineHeight = 21;
	 /** 滚屏模式：小于1时不播放音乐 */
	public int backSound;

	public CreditsScreen() {
		int[] cornerX = new int[] {0, 176, 176, 0};
		int[] cornerY = new int[] {0, 0, 208, 208};
	}

	public void start(int backSound) {
		this.backSound = backSound;
		// Starting 20 pixels above the bottom makes the bottom fade (canvasHeight - lineY - 20) *
		// 11 equal 0, so the first line rises out of black.
		lineY = GameCanvas.canvasHeight - 20;
		if (backSound < 1) {
			this.scrolling = true;
			GameCanvas.phase = 0;
			GameCanvas.msgIndex = 0;
			GameCanvas.showMessage(GameCanvas.texts, 38, 1, 118);
		} else {
			this.scrolling = true;
			GameCanvas.phase = 0;
			GameCanvas.msgIndex = 0;
			GameCanvas.showMessage(GameCanvas.texts, 53, 1, 118);
			System.out.println("isSound = " + ScreenRenderer.musicOn);
			if (ScreenRenderer.musicOn) {
				try {
					int trackIndex = 1;
					System.out.println("Sound is start");
					SoundPlayer.releaseStopped();
					// A loop count of 1 plays the track once; any exception from the player is
					// swallowed and the credits still scroll.
					SoundPlayer.players[trackIndex].setLoopCount(1);
					SoundPlayer.players[trackIndex].start();
					System.out.println("Sound is over");
				} catch (Exception ex) {
				}
			}
		}
	}
	  /**
	   * 滚动字幕，绘制每一行字幕并更新Y坐标。
	   * 字幕从屏幕底部向上滚动，靠近屏幕上下边缘时按位置调整灰度，实现淡入淡出效果。
	   * 字幕全部滚出屏幕顶部，或按下软键、确认键、数字键5时停止滚屏。
	   *
	   * @param g 画笔对象
	   */
	  public void scrollLines(Graphics g) {
		  int zero = 0;
		  g.setFont(ScreenRenderer.smallFont);
	    if (scrolling) {
	      g.setColor(zero, zero, zero);
	      g.fillRect(zero, zero, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
	      for (int i = 0; i < GameCanvas.creditLines[0].length; ++i) {
	          int alpha;
	          // Within 20 pixels of the top the brightness is y * 11, so y = 10 gives 110; below
	          // 120 it grows by 11 per pixel above canvasHeight - 20; both are clamped to 0..255.
	          if (this.lineY + i * this.lineHeight < 20) {
	            alpha = (this.lineY + i * this.lineHeight) * 11;
	          } else if (this.lineY + i * this.lineHeight > 120) {
	            alpha = (GameCanvas.canvasHeight - this.lineY - i * this.lineHeight - 20) * 11;
	          } else {
	            alpha = 255;
	          }
	          if (alpha < 0) {
	            alpha = 0;
	          }
	          if (alpha > 255) {
	            alpha = 255;
	          }
	          g.setColor(alpha, alpha, alpha);
	          g.drawString(GameCanvas.creditLines[0][i], 10, this.lineY + i * this.lineHeight, 20);
	        }
	        this.lineY--;
	        // Ends once the block's bottom passes y 10: with 10 lines of 21 pixels, that is when
	        // lineY drops below -200.
	        if (this.lineY + this.lineHeight * GameCanvas.creditLines[0].length < 10) {
	          this.scrolling = false;
	        }
	       if ((GameCanvas.pendingAction == -21) || (GameCanvas.pendingAction == -22) || (GameCanvas.pendingAction == -20)
	          || (GameCanvas.pendingAction == 53))
	        {
	          try {
	            int trackIndex = 1;
	            SoundPlayer.players[trackIndex].stop();
	          } catch (Exception ex) {
	            ex.printStackTrace();
	          }
	          this.scrolling = false;
	        }
	       // Reset every frame, so any other key pressed now is dropped, not kept for later
	       // frames.
	       GameCanvas.pendingAction = -99;
	    }
	  }

	  /**
	   * Returns true on the first call after scrolling stops, and also at once if start was never
	   * called, since scrolling then is still false.
	   */
	  public boolean drawAndFinish(Graphics g) {
		  int zero = 0;
		  scrollLines(g);
	    if (!this.scrolling) {
	      GameCanvas.nextState = 10;
	      g.setColor(zero, zero, zero);
	      g.fillRect(zero, zero, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
	      return true;
	    }
	    return false;
	  }
}
