/*
 * Checks the game's rules against its own stage, font and sprite resources inside the emulator:
 * stage tables, collision probes, box overlap, screen wrapping, text wrapping, scoring, SMS
 * sending, actor sizes and sprite decoding. The code under test keeps its state in static fields
 * of GameCanvas, GameField, MapData and LevelManager. Each test therefore writes the fields it
 * needs and then calls one routine. The @Before step and stage1 first bring that shared state to a
 * known start.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

/** The rules the jobs rest on: collision, text layout, scoring, SMS, stage and sprite data. */
@RunWith(EmulatorRunner.class)
public class RulesTest {
    /**
     * On the first test the game is still at screen state 36. Running frames until state 40 gets
     * past the loading that StartTest finds complete by then, and later tests skip the wait.
     */
    @Before
    public void loaded() throws Exception {
        if (GameCanvas.screenState == 36) {
            Game.untilScreen(40);
        }
    }

    /**
     * getResourceAsStream gives null for a missing resource, and the DataInputStream wraps it
     * without complaint, so a wrong path fails only at the first read.
     */
    static DataInputStream open(String path) {
        return new DataInputStream(RulesTest.class.getResourceAsStream(path));
    }

    /**
     * Loads stage 1's tables, then its two tile maps, then selects world 0 through tileCoords[0]
     * and the screen whose top-left map cell is (col, row). resetLevel comes last because it
     * builds tileMap and the door and page cells from those fields.
     */
    static void stage1(int col, int row) {
        MapData.loadStage(open("/map/lv1.stg"));
        MapData.loadTiles(open("/map/lv1out.MAP"), open("/map/lv1in.MAP"));
        GameCanvas.tileCoords[0] = 0;
        GameField.mapOrigin[0] = col;
        GameField.mapOrigin[1] = row;
        GameField.resetLevel();
    }

    @Test
    public void stageFilesFillEveryTableInTheirOrder() throws Exception {
        stage1(0, 0);
        assertEquals(22, MapData.MAP_W);
        assertEquals(25, MapData.MAP_H);
        assertEquals(3, MapData.solidLimit);
        assertEquals(4, MapData.PASSABLE_MAX);
        assertEquals(0, MapData.exitWorld);
        assertEquals(383, MapData.exitY);
        assertEquals(2, MapData.doorData.length);
        assertEquals(1, MapData.doorData[1][0]);
        assertEquals(320, MapData.arrowData[0][4]);
        // Spawn rows are signed: -1 links no lollipop. Lollipop rows are unsigned: 65535 hides one.
        assertEquals(-1, MapData.spawnData[1][7]);
        assertEquals(65535, MapData.lollipopData[1][1]);
        assertEquals(33, MapData.textTriggerData[1][3]);
        assertEquals(2, MapData.textTriggerData[1][5]);
        assertEquals(4, MapData.tileData[1][9][3]);
        // last.MAP is read on its own, without loadStage, and comes back as an outer array of 13
        // arrays of 11 cells.
        int[][] ending = MapData.readTileMap(open("/map/last.MAP"));
        assertEquals(13, ending.length);
        assertEquals(11, ending[0].length);
        // Only rows of the shown world whose point is inside the screen are collected.
        assertEquals(120, GameField.doorCells[0][0]);
        assertEquals(0, GameField.doorCells[1][0]);
        assertEquals(0, GameField.pageCells[0][0]);
    }

    @Test
    public void collisionProbesReadTheCornerTileClampedToTheScreen() throws Exception {
        // Origin column 11 shows the screen that starts at map column 11 of the 22-column map.
        stage1(11, 0);
        // Row 11 is open, row 12 the floor, column 9 of this screen a wall from row 9.
        assertFalse(GameCanvas.isBlocked(40, 191, 8, 20, 0));
        // A foot at y 191 is still in row 11 and one at 192 is in row 12, so rows here are 192 /
        // 12 = 16 px tall.
        assertTrue(GameCanvas.isBlocked(40, 192, 8, 20, 0));
        // The last argument picks which point of the box is probed. At (140, 180), probe 4 hits
        // the wall and probe 5 does not; at (140, 150), probe 6 hits it and probe 3 does not.
        assertTrue(GameCanvas.isBlocked(140, 180, 8, 20, 4));
        assertFalse(GameCanvas.isBlocked(140, 180, 8, 20, 5));
        assertTrue(GameCanvas.isBlocked(140, 150, 8, 20, 6));
        assertFalse(GameCanvas.isBlocked(140, 150, 8, 20, 3));
        // Probe 3 of that box maps to column 8, row 8, one column left of the wall, which is why
        // it reads open.
        assertArrayEquals(new int[] {8, 8, 0, 0}, GameCanvas.toTileCoords(140, 150, 8, 20, 3));
        // Points below the grid read row 12, right of it column 10, above it row 0.
        assertTrue(GameCanvas.isBlocked(40, 300, 8, 20, 0));
        assertTrue(GameCanvas.isBlocked(40, -20, 8, 20, 0));
        assertFalse(GameCanvas.isBlocked(400, 160, 8, 20, 0));
        // A heavy tile stops shots but not feet.
        GameCanvas.tileCoords[0] = 1;
        GameField.mapOrigin[0] = 0;
        GameField.resetLevel();
        assertEquals(4, GameField.tileMap[9][3]);
        assertFalse(GameCanvas.isBlocked(56, 159, 8, 20, 0));
    }

    @Test
    public void boxesStandOnTheirFeetAndOnlyOverlapWhenTheyCross() {
        // x 10 and x 17 with width 8 overlap, but x 18 does not, so boxes meeting edge to edge (10
        // + 8 = 18) do not count. In the same way, feet at y 100 and y 119 overlap for height 20,
        // but y 120 does not.
        assertTrue(GameCanvas.overlaps(10, 100, 8, 20, 17, 100, 8, 20));
        assertFalse(GameCanvas.overlaps(10, 100, 8, 20, 18, 100, 8, 20));
        assertTrue(GameCanvas.overlaps(10, 100, 8, 20, 10, 119, 8, 20));
        assertFalse(GameCanvas.overlaps(10, 100, 8, 20, 10, 120, 8, 20));
        // A horizontal gap of 11 against range 12 is near and a gap of 12 is not, so the range
        // bound is exclusive.
        assertTrue(GameCanvas.isNear(10, 10, 21, 10, 12, 2));
        assertFalse(GameCanvas.isNear(10, 10, 22, 10, 12, 2));
    }

    @Test
    public void screenWrapScrollsOneScreenAtEveryEdge() {
        // Starting from origin (11, 12), x -1 moves the origin 11 columns left to 0 and sets x
        // 175. Then y -1 moves it 12 rows up and sets y 191. Then y 221 moves it 12 rows back down
        // and subtracts 192 (12 rows of 16 px), leaving 29.
        stage1(11, 12);
        Actor a = GameCanvas.player;
        a.x = -1;
        a.y = 100;
        GameCanvas.wrapPosition(a);
        assertEquals(0, GameField.mapOrigin[0]);
        assertEquals(175, a.x);
        a.y = -1;
        GameCanvas.wrapPosition(a);
        assertEquals(0, GameField.mapOrigin[1]);
        assertEquals(191, a.y);
        a.y = 221;
        GameCanvas.wrapPosition(a);
        assertEquals(12, GameField.mapOrigin[1]);
        assertEquals(29, a.y);
    }

    @Test
    public void textWrapsByFullWidthGlyphsKeepsPunctuationAndBreaksAtNewlines() {
        // The width of one CJK glyph comes from the font, so the test holds at any font size. At
        // three glyphs wide, the full-width comma stays at the end of the first line instead of
        // opening the second. The double newline gives an empty line, and the trailing newline
        // adds none.
        int glyph = MenuScreens.font.charWidth('\u662f');
        String[] lines = GameCanvas.wrapLines("\u4e00\u4e8c\u4e09\uff0c\u56db\n\n\u4e94\n", glyph * 3, 1);
        assertArrayEquals(new String[] {"\u4e00\u4e8c\u4e09\uff0c", "\u56db", "", "\u4e94"}, lines);
        // MenuScreens.wrapText breaks the same way and also records the line count, here 4.
        assertArrayEquals(lines, MenuScreens.wrapText("\u4e00\u4e8c\u4e09\uff0c\u56db\n\n\u4e94\n", glyph * 3, 1));
        assertEquals(4, MenuScreens.lineCount);
        // The full-text width gets one glyph more than asked for; the text is two such lines at
        // whatever width the machine's font gives the glyph.
        String text = "";
        // With a 12 px glyph this gives 168 / 12 + 1 = 15 glyphs per line and 30 in all.
        while (text.length() < 2 * (168 / glyph + 1)) {
            text += "\u4e00";
        }
        GameCanvas.prepareText(new String[] {"x", text}, 1, 1, 168);
        assertEquals(168 / glyph + 1, GameCanvas.wrappedText[0][0].length());
        // The SMS prompt breaks at its width and drops a space at the break.
        String[] prompt = DowntimeSmsDialog.wrapText("ab cd", MenuScreens.font.stringWidth("ab"), MenuScreens.font);
        assertArrayEquals(new String[] {"ab", "cd"}, prompt);
    }

    @Test
    public void scoreRatesCaughtFreedOrUntouchedEnemies() {
        // Three blank spawn rows mean three enemies in all; any enemy neither caught nor defeated
        // counts as untouched.
        MapData.spawnData = new int[3][9];
        // 61 minutes gives a time part of 0, and four lollipops give 100.
        GameCanvas.elapsedMinutes = 61;
        GameCanvas.lollipopsCollected = 4;
        // Three defeated give 3 × 60 = 180 and rank 1. Three caught give 3 × 100 = 300 and rank 2.
        // None touched gives 3 × 300 = 900 and rank 3. One of each adds up to 460.
        GameCanvas.enemiesDefeated = 3;
        GameCanvas.enemiesCaught = 0;
        LevelManager.computeScore();
        assertEquals(0, GameCanvas.scoreParts[0]);
        assertEquals(100, GameCanvas.scoreParts[1]);
        assertEquals(180, GameCanvas.scoreParts[2]);
        assertEquals(1, GameCanvas.rank);
        GameCanvas.enemiesDefeated = 0;
        GameCanvas.enemiesCaught = 3;
        LevelManager.computeScore();
        assertEquals(300, GameCanvas.scoreParts[2]);
        assertEquals(2, GameCanvas.rank);
        GameCanvas.enemiesCaught = 0;
        LevelManager.computeScore();
        assertEquals(900, GameCanvas.scoreParts[2]);
        assertEquals(3, GameCanvas.rank);
        // A mix keeps the last rating.
        GameCanvas.enemiesCaught = 1;
        GameCanvas.enemiesDefeated = 1;
        LevelManager.computeScore();
        assertEquals(100 + 60 + 300, GameCanvas.scoreParts[2]);
        assertEquals(3, GameCanvas.rank);
    }

    @Test
    public void smsModesSendOnceTwiceOrNothingAndFailWithoutANetwork() {
        // With no SMS centre registered, the send fails and sendAlert returns 2. Once accept is in
        // place, mode 1 sends one message, mode 3 sends two more and mode 2 sends none, each
        // returning 0.
        assertEquals(2, DowntimeSmsDialog.sendAlert(1));
        SmsCenter.accept();
        SmsCenter.sent.removeAllElements();
        assertEquals(0, DowntimeSmsDialog.sendAlert(1));
        assertEquals(1, SmsCenter.sent.size());
        assertEquals(0, DowntimeSmsDialog.sendAlert(3));
        assertEquals(3, SmsCenter.sent.size());
        assertEquals(0, DowntimeSmsDialog.sendAlert(2));
        assertEquals(3, SmsCenter.sent.size());
        // The registration is static and outlives the test, so it is dropped here and later sends
        // fail again.
        SmsCenter.close();
    }

    @Test
    public void actorsMeasureByStateAndAnimateByTheirSteps() {
        // With third argument 29, the actor has 100 health and width 8, and its height is 20 in
        // state 0, 23 in state 5 and 15 in state 1. With 5 and a fifth argument of 2, it has 50
        // health and height 5.
        Actor a = new Actor();
        a.init(50, 100, 29, 0, 0, false, true);
        assertEquals(100, a.health);
        assertEquals(20, a.height());
        a.state = 5;
        assertEquals(23, a.height());
        a.state = 1;
        assertEquals(15, a.height());
        assertEquals(8, a.width());
        a.init(50, 100, 5, 0, 2, false, true);
        assertEquals(50, a.health);
        assertEquals(5, a.height());
        // The player's jump: the first step rises 6, and it ends on its last step.
        a.init(50, 100, 29, 0, 0, true, true);
        a.animate();
        assertEquals(94, a.y);
        for (int i = 0; i < 20; i++) {
            a.animate();
        }
        assertTrue(a.isFinished());
        assertEquals(12, a.frame);
        // The first byte is the low one: 0x34 then 0x12 give 0x1234.
        assertEquals(0x1234, GameCanvas.spriteSheets[0].combineBytes((byte) 0x34, (byte) 0x12));
        assertEquals(-2, GameCanvas.spriteSheets[0].combineBytes((byte) 0xfd, (byte) 0xff));
    }

    @Test
    public void spriteCellNumbersAndSizesPastOneSignedByteStillDraw() {
        // 129 cells, cell 128 being 130 x 4 px at the image's corner; one frame of one part, cell
        // 128; no animations.
        byte[] data = new byte[2 + 129 * 6 + 2 + 1 + 7 + 1];
        data[0] = (byte) 129;
        data[2 + 128 * 6 + 4] = (byte) 130;
        data[2 + 128 * 6 + 5] = 4;
        data[2 + 129 * 6] = 1;
        data[2 + 129 * 6 + 2] = 1;
        data[2 + 129 * 6 + 3] = (byte) 128;
        SpriteSheet sheet = new SpriteSheet("/player.png");
        sheet.load(new ByteArrayInputStream(data));
        // After load, the image is replaced with a 140 × 4 red block so the whole cell is red.
        // Drawn at x 10, a 130 px cell ends at column 10 + 130 − 1 = 139, so red at (139, 51)
        // shows that the width and cell were read unsigned.
        sheet.image = Image.createImage(140, 4);
        Graphics g = sheet.image.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 140, 4);
        Image target = Image.createImage(176, 208);
        sheet.drawFrame(10, 50, true, false, 0, target.getGraphics());
        int[] pixel = new int[1];
        target.getRGB(pixel, 0, 1, 139, 51, 1, 1);
        assertEquals(0xff0000, pixel[0] & 0xffffff);
    }

    @Test
    public void soundEffectsWithoutAPlayerStaySilent() {
        // With player 3 removed, the test passes if playWav with either index returns without
        // throwing.
        SoundPlayer.players[3] = null;
        SoundPlayer.playWav(0);
        SoundPlayer.playWav(4);
    }
}
