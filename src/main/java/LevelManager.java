import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/***
 * 关卡管理。
 */
public class LevelManager {
	
	/** 关卡地图主数据流 */
	public static DataInputStream mapMainStream;
	/** 瓦块数据流（out） */
	public static DataInputStream mapOutStream;
	/** 瓦块数据流（in） */
	public static DataInputStream mapInStream;

	public static int labelX = 12;
	public static int valueX = 60;
	public static int valueColumnX = 116;
	public static byte loadFlag; 
	public static int stepState = 100;
	public static int startTick = 0;

	/**
	 * Opens the three resources of a stage, e.g. stage 2 gives /map/lv2.stg, /map/lv2out.MAP and
	 * /map/lv2in.MAP, and arms advanceLoad at state 10.
	 */
	public static void loadLevel(int num) {
		String mainMapPath = "/map/lv" + String.valueOf(num) + ".stg";
		String outMapPath = "/map/lv" + String.valueOf(num) + "out" + ".MAP";
		String inMapPath = "/map/lv" + String.valueOf(num) + "in" + ".MAP";
		mapMainStream = new DataInputStream(mainMapPath.getClass()
				.getResourceAsStream(mainMapPath));
		mapOutStream = new DataInputStream(outMapPath.getClass()
				.getResourceAsStream(outMapPath));
		mapInStream = new DataInputStream(inMapPath.getClass()
				.getResourceAsStream(inMapPath));
		stepState = 10;
	}

	/**
	 * Runs one load step per call (10, 40, 80, 90, then 100) so the screen can update between
	 * steps. On an exception the trace is printed and stepState stays as it was.
	 */
	public static void advanceLoad(int state) {
		try {
			switch (state) {
			case 10:
				System.gc();
				startTick = GameCanvas.frameCount;
				MapData.loadStage(mapMainStream);
				stepState = 40;
				break;
			case 40:
				MapData.loadTiles(mapOutStream, mapInStream);
				stepState = 80;
				break;
			case 80:
				// The streams are closed only here, after both the stage file and the tile files
				// are parsed.
				mapMainStream.close();
				mapOutStream.close();
				mapInStream.close();

				GameCanvas.spriteSheets[0] = new SpriteSheet("/player.png");
				GameCanvas.spriteSheets[0].load("/a.bin".getClass().getResourceAsStream(
						"/a.bin"));

				GameCanvas.spriteSheets[1] = new SpriteSheet("/enemies.png");
				GameCanvas.spriteSheets[1].load("/b.bin".getClass().getResourceAsStream(
						"/b.bin"));
				// initGame later re-inits the player at the stage start.
				GameCanvas.player = new Actor();

				GameCanvas.player.init(15, 200, 0, 0, 0, false, false);
				for (int i = 0; i < GameCanvas.enemies.length; i++) {
					GameCanvas.enemies[i] = new Actor();
					GameCanvas.enemies[i].init(0, 0, 0, 0, 0, false, false);
				}

				stepState = 90;
				break;
			case 90:
				// Holds until more than 20 ticks have passed since step 10. Stage 1 uses bg1.png
				// and every other stage uses bg2.png.
				if (GameCanvas.frameCount - startTick > 20) {
					stepState = 100;
					String imagePath;
					if (loadFlag == 1) {
						imagePath = "/map/bg1.png";
					} else {
						imagePath = "/map/bg2.png";
					}
					GameField.loadTileImage(imagePath);
				}
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void finishLoad() {
		GameField.clearLevelTiles();
		MapData.clearAll();
		GameCanvas.resetStats();
	}

	/**
	 * tileCoords holds world, x and y. The map origin snaps to the 11 by 12 tile screens that
	 * GameCanvas.wrapPosition scrolls, so start column 37, row 25 give origin 33, 24.
	 */
	public static void initGame() {
		GameCanvas.tileCoords[0] = MapData.worldId;
		GameCanvas.tileCoords[1] = MapData.startX;
		GameCanvas.tileCoords[2] = MapData.startY;
		int[] screenPos = null;
		int col = MapData.startX / GameField.tileWidth;
		int row = MapData.startY / GameField.tileHeight;
		GameField.mapOrigin[0] = col - col % 11;
		GameField.mapOrigin[1] = row - row % 12;
		screenPos = GameField.worldToScreen(MapData.startX, MapData.startY);
		GameCanvas.player.init(screenPos[0], screenPos[1], 0, 0, 0, false,
				false);
		GameField.resetLevel();
		System.out.println("Stage started, player:" + GameCanvas.tileCoords[1]
				+ ":" + GameCanvas.tileCoords[2]);
	}

	/**
	 * Acts only while the player is on the exit's cell. Until every page is collected, a message
	 * shows at the exit. After that, stages below 5 go to the results screen and later ones go to
	 * the ending.
	 */
	public static void checkGoal() {
		if (matchesCell(GameCanvas.tileCoords, MapData.exitX,
				MapData.exitY, MapData.exitWorld)) {

			if (GameCanvas.pagesCollected < MapData.pageData.length) {

				String[] lines = { "\u8fd8\u6709\u6b8b\u9875\u5c1a\u672a\u6536\u96c6" };
				 GameCanvas.showMessage(GameField.worldToScreen(MapData.exitX, MapData.exitY)[0], GameField.worldToScreen(MapData.exitX, MapData.exitY)[1], lines, 0, 1);
				System.out.println("Book number: "+GameCanvas.pagesCollected+":"+MapData.pageData.length);
			} else {
				if (loadFlag < 5) {
					computeScore();
					GameCanvas.screenState = 38;
					GameCanvas.purchasePending = true;
				} else {
					GameCanvas.storyView.loadStage(1);
					GameCanvas.screenState = 61;
				}
			}
		}
	}

	/**
	 * pos is {world, x, y}, and pos[0] must equal world before the position is tested.
	 */
	public static boolean matchesCell(int[] pos, int x, int y,
			int world) {
		if ((pos[0] == world)
				&& (GameCanvas.isNear(pos[1], pos[2], x, y, 4, 15))) {
			return true;
		}
		return false;
	}

	/**
	 * Time score is (3600 - seconds played) * 2 / 10, so 5:00 gives 660, and it drops to 0 past an
	 * hour. Each lollipop gives 25. Each of n enemies is worth 900 / n; a freed one earns a fifth and
	 * a trapped one a third, so n=3 gives 60, 100 and 300. n must be nonzero. rank keeps its
	 * old value when none of the three cases holds.
	 */
	public static void computeScore() {
		for (int i = 0; i < GameCanvas.shownScoreParts.length; i++) {
			GameCanvas.shownScoreParts[i] = 0;
		}
		GameCanvas.scoreParts[0] = (3600 - (GameCanvas.elapsedMinutes * 60 + GameCanvas.elapsedSeconds)) * 2 / 10;
		if (GameCanvas.scoreParts[0] < 0){
			GameCanvas.scoreParts[0] = 0;
		}
		GameCanvas.scoreParts[1] = GameCanvas.lollipopsCollected * 25;
		GameCanvas.scoreParts[2] = GameCanvas.enemiesDefeated * (900 / MapData.spawnData.length / 5) + GameCanvas.enemiesCaught * (900 / MapData.spawnData.length / 3) + (MapData.spawnData.length - (GameCanvas.enemiesDefeated + GameCanvas.enemiesCaught)) * (900 / MapData.spawnData.length);

		if (GameCanvas.enemiesDefeated >= MapData.spawnData.length) {
			GameCanvas.rank = 1;
		} else if (GameCanvas.enemiesCaught >= MapData.spawnData.length){
			GameCanvas.rank = 2;
		} else if ((GameCanvas.enemiesCaught == 0) && (GameCanvas.enemiesDefeated == 0)) {
			GameCanvas.rank = 3;
		}
	}

	/**
	 * Each value counts up by 10 per call, and once it reaches or passes its target it is set to
	 * the target. Returns true only when all three match; the total, the rating textStrings[78 +
	 * rank] and the soft keys then show, and the right one shows only while loadFlag is
	 * below 4.
	 */
	public static boolean drawResults(Graphics g) {
		g.setColor(0, 0, 0);
		g.setClip(0, 0, 176, 208);
		g.fillRect(0, 0, 176, 208);
		g.setColor(16776960);
		g.drawString(GameCanvas.textStrings[27], labelX, 3, Graphics.LEFT | Graphics.TOP);
		// Pads the seconds to two digits, e.g. 3:05.
		if (GameCanvas.elapsedSeconds > 9) {
			g.drawString(""+GameCanvas.elapsedMinutes+":"+GameCanvas.elapsedSeconds, valueX, 3, Graphics.LEFT | Graphics.TOP);
		} else {
			g.drawString(""+GameCanvas.elapsedMinutes+":0"+GameCanvas.elapsedSeconds, valueX, 3, Graphics.LEFT | Graphics.TOP);
		}

		g.drawString(GameCanvas.textStrings[28], labelX, 24, Graphics.LEFT | Graphics.TOP);
		String str = "x" + GameCanvas.lollipopsCollected;
		g.drawString(str, valueX, 24, Graphics.LEFT | Graphics.TOP);
		g.drawString(GameCanvas.textStrings[29], labelX, 45, Graphics.LEFT | Graphics.TOP);

		for (int i = 0; i < GameCanvas.shownScoreParts.length; i++) {
			if (GameCanvas.shownScoreParts[i] < GameCanvas.scoreParts[i]) {
				GameCanvas.shownScoreParts[i] += 10;
			} else{
				GameCanvas.shownScoreParts[i] = GameCanvas.scoreParts[i];
			}
			str = ""+GameCanvas.shownScoreParts[i];
			g.drawString(str, valueColumnX, 3 + 21 * i, Graphics.RIGHT | Graphics.TOP);
		}
		if ((GameCanvas.shownScoreParts[0] == GameCanvas.scoreParts[0])&& (GameCanvas.shownScoreParts[1] == GameCanvas.scoreParts[1])&& (GameCanvas.shownScoreParts[2] == GameCanvas.scoreParts[2])) {
			g.drawString(GameCanvas.textStrings[30], labelX, 66, Graphics.LEFT | Graphics.TOP);
			int i;
			i = GameCanvas.scoreParts[0] + GameCanvas.scoreParts[1] + GameCanvas.scoreParts[2];
			g.drawString(""+i, valueColumnX, 66, Graphics.RIGHT | Graphics.TOP);
			g.drawString(GameCanvas.textStrings[31], labelX, 87, Graphics.LEFT | Graphics.TOP);
			g.drawString(GameCanvas.textStrings[(78 + GameCanvas.rank)], valueColumnX, 87, Graphics.RIGHT | Graphics.TOP);

			MenuScreens.paintLeftSoftKey(g);

			if(loadFlag < 4) {
				MenuScreens.paintRightSoftKey(g);
			}

			return true;
		} 
		// Key input is dropped while the totals are still counting.
		GameCanvas.pendingKey = -99;
		return false;
	}
}
