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
	public static byte stageIndex; 
	public static int loadState = 100;
	public static int startTick = 0;

	/**
	 * Opens the three resources of a stage, e.g. stage 2 gives /map/lv2.stg, /map/lv2out.MAP and
	 * /map/lv2in.MAP, and arms stepLoad at state 10.
	 */
	public static void loadStage(int num) {
		String mainMapPath = "/map/lv" + String.valueOf(num) + ".stg";
		String outMapPath = "/map/lv" + String.valueOf(num) + "out" + ".MAP";
		String inMapPath = "/map/lv" + String.valueOf(num) + "in" + ".MAP";
		mapMainStream = new DataInputStream(mainMapPath.getClass()
				.getResourceAsStream(mainMapPath));
		mapOutStream = new DataInputStream(outMapPath.getClass()
				.getResourceAsStream(outMapPath));
		mapInStream = new DataInputStream(inMapPath.getClass()
				.getResourceAsStream(inMapPath));
		loadState = 10;
	}

	/**
	 * Runs one load step per call (10, 40, 80, 90, then 100) so the screen can update between
	 * steps. On an exception the trace is printed and loadState stays as it was.
	 */
	public static void stepLoad(int state) {
		try {
			switch (state) {
			case 10:
				System.gc();
				startTick = GameCanvas.tick;
				GameCanvas.setPhase(stageIndex);
				MapData.loadStage(mapMainStream);
				loadState = 40;
				break;
			case 40:
				MapData.loadTiles(mapOutStream, mapInStream);
				loadState = 80;
				break;
			case 80:
				// The streams are closed only here, after both the stage file and the tile files
				// are parsed.
				mapMainStream.close();
				mapOutStream.close();
				mapInStream.close();

				GameCanvas.sheets[0] = new SpriteSheet("/player.png");
				GameCanvas.sheets[0].load("/a.bin".getClass().getResourceAsStream(
						"/a.bin"));

				GameCanvas.sheets[1] = new SpriteSheet("/enemies.png");
				GameCanvas.sheets[1].load("/b.bin".getClass().getResourceAsStream(
						"/b.bin"));
				// beginStage later re-inits the player at the stage start.
				GameCanvas.player = new Entity();

				GameCanvas.player.init(15, 200, 0, 0, 0, false, false);
				for (int i = 0; i < GameCanvas.enemies.length; i++) {
					GameCanvas.enemies[i] = new Entity();
					GameCanvas.enemies[i].init(0, 0, 0, 0, 0, false, false);
				}

				loadState = 90;
				break;
			case 90:
				// Holds until more than 20 ticks have passed since step 10. Stage 1 uses bg1.png
				// and every other stage uses bg2.png.
				if (GameCanvas.tick - startTick > 20) {
					loadState = 100;
					String imagePath;
					if (stageIndex == 1) {
						imagePath = "/map/bg1.png";
					} else {
						imagePath = "/map/bg2.png";
					}
					GameLevel.loadTileImage(imagePath);
				}
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			String msg = "7 " + ex.getMessage() + ex.toString();
		}
	}

	public static void initGame() {
		GameLevel.clearLevel();
		MapData.clearAll();
		GameCanvas.loadGame();
	}

	/**
	 * playerPos holds world, x and y. The tile offset snaps to a 16 by 12 tile screen, so start
	 * column 37, row 25 give offset 32, 24.
	 */
	public static void beginStage() {
		GameCanvas.playerPos[0] = MapData.worldId;
		GameCanvas.playerPos[1] = MapData.startX;
		GameCanvas.playerPos[2] = MapData.startY;
		int[] screenPos = null;
		int col = MapData.startX / GameLevel.tileWidth;
		int row = MapData.startY / GameLevel.tileHeight;
		GameLevel.tileOffset[0] = col - col % 16;
		GameLevel.tileOffset[1] = row - row % 12;
		screenPos = GameLevel.worldToScreen(MapData.startX, MapData.startY);
		GameCanvas.player.init(screenPos[0], screenPos[1], 0, 0, 0, false,
				false);
		GameLevel.resetLevel();
		System.out.println("Stage started, player:" + GameCanvas.playerPos[1]
				+ ":" + GameCanvas.playerPos[2]);
	}

	/**
	 * Acts only while bookState is 0 and the player is on the book's cell. Until every page is
	 * collected, a message shows at the book. After that, stages below 5 go to the results screen
	 * and later ones go to the credits with music.
	 */
	public static void checkBookPickup() {
		if (matchesCell(GameCanvas.playerPos, MapData.bookX,
				MapData.bookY, MapData.bookType)) {
			if (GameCanvas.bookState == 0) {

				if (GameCanvas.bookNumber < MapData.pages.length) {

					String[] lines = { "\u8fd8\u6709\u6b8b\u9875\u5c1a\u672a\u6536\u96c6" };
					 GameCanvas.showMessage(GameLevel.worldToScreen(MapData.bookX, MapData.bookY)[0], GameLevel.worldToScreen(MapData.bookX, MapData.bookY)[1], lines, 0, 1);
					System.out.println("Book number: "+GameCanvas.bookNumber+":"+MapData.pages.length);
				} else {
					GameCanvas.setPhase(0);
					if (stageIndex < 5) {
						computeScore();
						GameCanvas.gameState = 38;
						GameCanvas.inResults = true;
					} else {
						GameCanvas.resultScreen = new CreditsScreen();
						GameCanvas.resultScreen.start2(1);
						GameCanvas.gameState = 61;
					}
				}
			}
		}
	}

	/**
	 * pos is {world, x, y}, and the world must equal type before the position is tested.
	 */
	public static boolean matchesCell(int[] pos, int x, int y,
			int type) {
		if ((pos[0] == type)
				&& (GameCanvas.overlaps(pos[1], pos[2], x, y, 4, 15))) {
			return true;
		}
		return false;
	}

	/**
	 * Time score is (3600 - seconds played) * 2 / 10, so 5:00 gives 660, and it drops to 0 past an
	 * hour. Each coin gives 25. Each of n enemies is worth 900 / n; a freed one earns a fifth and
	 * a trapped one a third, so n=3 gives 60, 100 and 300. n must be nonzero. resultCode keeps its
	 * old value when none of the three cases holds.
	 */
	public static void computeScore() {
		for (int i = 0; i < GameCanvas.statValues.length; i++) {
			GameCanvas.statValues[i] = 0;
		}
		GameCanvas.statTargets[0] = (3600 - (GameCanvas.minutes * 60 + GameCanvas.seconds)) * 2 / 10;
		if (GameCanvas.statTargets[0] < 0){
			GameCanvas.statTargets[0] = 0;
		}
		GameCanvas.statTargets[1] = GameCanvas.coinCount * 25;
		GameCanvas.statTargets[2] = GameCanvas.freedCount * (900 / MapData.enemies.length / 5) + GameCanvas.trappedCount * (900 / MapData.enemies.length / 3) + (MapData.enemies.length - (GameCanvas.freedCount + GameCanvas.trappedCount)) * (900 / MapData.enemies.length);

		if (GameCanvas.freedCount >= MapData.enemies.length) {
			GameCanvas.resultCode = 1;
		} else if (GameCanvas.trappedCount >= MapData.enemies.length){
			GameCanvas.resultCode = 2;
		} else if ((GameCanvas.trappedCount == 0) && (GameCanvas.freedCount == 0)) {
			GameCanvas.resultCode = 3;
		}
	}

	/**
	 * Each value counts up by 10 per call, and once it reaches or passes its target it is set to
	 * the target. Returns true only when all three match; the total, the rating texts[48 +
	 * resultCode] and the buttons then show, and the second button shows only while stageIndex is
	 * below 4.
	 */
	public static boolean drawResults(Graphics g) {
		g.setColor(0, 0, 0);
		g.setClip(0, 0, 176, 208);
		g.fillRect(0, 0, 176, 208);
		g.setColor(16776960);
		g.drawString(GameCanvas.texts[27], labelX, 3, 20);
		// Pads the seconds to two digits, e.g. 3:05.
		if (GameCanvas.seconds > 9) {
			g.drawString(""+GameCanvas.minutes+":"+GameCanvas.seconds, valueX, 3, 20);
		} else {
			g.drawString(""+GameCanvas.minutes+":0"+GameCanvas.seconds, valueX, 3, 20);
		}

		g.drawString(GameCanvas.texts[28], labelX, 24, 20);
		String str = "x" + GameCanvas.coinCount;
		g.drawString(str, valueX, 24, 20);
		g.drawString(GameCanvas.texts[29], labelX, 45, 20);

		for (int i = 0; i < GameCanvas.statValues.length; i++) {
			if (GameCanvas.statValues[i] < GameCanvas.statTargets[i]) {
				GameCanvas.statValues[i] += 10;
			} else{
				GameCanvas.statValues[i] = GameCanvas.statTargets[i];
			}
			str = ""+GameCanvas.statValues[i];
			g.drawString(str, valueColumnX, 3 + 21 * i, 24);
		}
		if ((GameCanvas.statValues[0] == GameCanvas.statTargets[0])&& (GameCanvas.statValues[1] == GameCanvas.statTargets[1])&& (GameCanvas.statValues[2] == GameCanvas.statTargets[2])) {
			g.drawString(GameCanvas.texts[30], labelX, 66, 20);
			int i;
			i = GameCanvas.statTargets[0] + GameCanvas.statTargets[1] + GameCanvas.statTargets[2];
			g.drawString(""+i, valueColumnX, 66, 24);
			g.drawString(GameCanvas.texts[31], labelX, 87, 20);
			g.drawString(GameCanvas.texts[(48 + GameCanvas.resultCode)], valueColumnX, 87, 24);

			GameLevel.drawSprite(g, ScreenRenderer.menuImage, GameCanvas.canvasWidth - ScreenRenderer.buttonRects[0][2], GameCanvas.canvasHeight - ScreenRenderer.buttonRects[0][3] - 18, ScreenRenderer.buttonRects[0][0], ScreenRenderer.buttonRects[0][1], ScreenRenderer.buttonRects[0][2], ScreenRenderer.buttonRects[0][3]);

			if(stageIndex < 4) {
				GameLevel.drawSprite(g, ScreenRenderer.menuImage, 0, GameCanvas.canvasHeight - ScreenRenderer.buttonRects[1][3] - 18, ScreenRenderer.buttonRects[1][0], ScreenRenderer.buttonRects[2][1], ScreenRenderer.buttonRects[1][2], ScreenRenderer.buttonRects[1][3]);
			}

			return true;
		} 
		// Key input is dropped while the totals are still counting.
		GameCanvas.pendingAction = -99;
		return false;
	}
}
