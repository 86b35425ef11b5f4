/*
 * MIDlet entry: the constructor stores the instance, builds the GameCanvas and loads the dialog
 * config; start and pause go to the canvas, and destroy goes through quitApp.
 */
import com.vellavik.utils.KUtils60;

import javax.microedition.midlet.MIDlet;

/**
 * 游戏入口类
 */
public class GameMidlet extends MIDlet {
  public static GameCanvas game;
  public static GameMidlet instance = null;

  public GameMidlet() {
    instance = this;
    game = new GameCanvas();
    DowntimeSmsDialog.loadConfig();
  }

  public void startApp() {
    game.startGame();
  }

  public void pauseApp() {
    game.pauseGame();
  }

  public void destroyApp(boolean unconditional) {
    quitApp();
  }

  public void quitApp() {
    KUtils60.gotoURL(this);
  }
}
