import java.io.DataInputStream;
import java.io.IOException;

/***
 * 地图数据：瓦块层和所有物件。
 */
public class MapData {

	// 瓦块层
	public static int MAP_W;
	public static int MAP_H;
	public static int[][][] tileData;

	public static byte worldId;

	public static short startX;
	public static short startY;

	public static byte exitWorld;
	public static short exitX;
	public static short exitY;

	// Tile ids up to each sum are walls (SOLID_MAX + NORMAL_MAX + FRONTWALK_MAX, which is
	// solidLimit), then heavy tiles; ids above PASSABLE_MAX are open.
	public static int SOLID_MAX;
	public static int NORMAL_MAX;
	public static int FRONTWALK_MAX;
	public static int HEAVY_MAX;
	public static int PASSABLE_MAX;
	public static int solidLimit;

	public static int[][] wallData;

	public static int[][] doorData;

	public static int[][] ladderData;

	public static int[][] arrowData;

	public static int[][] keyData;

	public static int[][] hangingBlockData;

	public static int[][] smallBlockData;

	public static int[][] bonusData;

	public static int[][] lollipopData;

	public static int[][] pageData;

	public static int[][] spawnData;

	public static int[][] textTriggerData;

	/**
	 * A stage must already be loaded, because every array cleared here, and tileData, must be
	 * non-null.
	 */
	public static void clearAll() {
		clearArray(wallData);
		clearArray(doorData);
		clearArray(ladderData);
		clearArray(arrowData);
		clearArray(keyData);
		clearArray(hangingBlockData);
		clearArray(smallBlockData);
		clearArray(lollipopData);
		clearArray(spawnData);
		for (int i = 0; i < tileData.length; ++i) {
			for (int j = 0; j < tileData[i].length; ++j) {
				tileData[i][j] = null;
			}
			tileData[i] = null;
		}
	}

	public static void clearArray(int[][] array) {
		for (int i = 0; i < array.length; i++) {
			array[i] = null;
		}
	}

	/**
	 * Big-endian header: a world byte, start x/y shorts, an exit world byte, exit x/y shorts, four
	 * count bytes and three skipped shorts. Each table then follows as a short row count plus its
	 * rows, in exactly this order. On an exception, tables not yet reached keep their previous
	 * contents.
	 */
	public static void loadStage(DataInputStream input) {
		try {

			worldId = input.readByte();

			startX = input.readShort();
			startY = input.readShort();
			System.out.println("" + worldId + ":" + startX + ":" + startY);

			exitWorld = input.readByte();
			exitX = input.readShort();
			exitY = input.readShort();

			SOLID_MAX = input.readUnsignedByte();
			NORMAL_MAX = input.readUnsignedByte();
			FRONTWALK_MAX = input.readUnsignedByte();
			HEAVY_MAX = input.readUnsignedByte();
			PASSABLE_MAX = SOLID_MAX + NORMAL_MAX + FRONTWALK_MAX + HEAVY_MAX;
			solidLimit = SOLID_MAX + NORMAL_MAX + FRONTWALK_MAX;
			System.out.println(PASSABLE_MAX);
			
			// 跳过三个未使用的短整型字段
			input.readShort();
			input.readShort();
			input.readShort();
			
			// Three-column rows are 5 bytes: a byte, then two unsigned shorts.
			wallData = new int[input.readShort()][3];
			readTable(input, wallData, false);

			doorData = new int[input.readShort()][3];
			readTable(input, doorData, false);
			
			keyData = new int[input.readShort()][3];
			readTable(input, keyData, false);

			hangingBlockData = new int[input.readShort()][3];
			readTable(input, hangingBlockData, false);
			
			smallBlockData = new int[input.readShort()][3];
			readTable(input, smallBlockData, false);

			ladderData = new int[input.readShort()][5];
			readTable(input, ladderData, false);

			arrowData = new int[input.readShort()][5];
			readTable(input, arrowData, false);

			bonusData = new int[input.readShort()][4];
			readTable(input, bonusData, true);

			// Enemy rows are 11 bytes: columns 1 and 2 are signed shorts and the other seven are
			// signed bytes.
			spawnData = new int[input.readShort()][9];
			for (int i = 0; i < spawnData.length; i++) {
				for (int j = 0; j < spawnData[i].length; j++) {
					if ((j != 0) && (j != 3) && (j != 4) && (j != 5) && (j != 6) && (j != 7) && (j != 8)) {
						spawnData[i][j] = input.readShort();
					} else {
						spawnData[i][j] = input.readByte();
					}
				}
			}
			lollipopData = new int[input.readShort()][4];
			readTable(input, lollipopData, true);

			pageData = new int[input.readShort()][4];
			readTable(input, pageData, true);

			// Text trigger rows are 10 bytes: columns 0, 4, 5 and 6 are unsigned bytes, and columns
			// 1 to 3 are unsigned shorts.
			textTriggerData = new int[input.readShort()][7];
			for (int i = 0; i < textTriggerData.length; i++) {
				for (int j = 0; j < textTriggerData[i].length; j++) {
					if ((j == 0) || (j == 4) || (j == 5) || (j == 6)) {
						textTriggerData[i][j] = input.readUnsignedByte();
					} else {
						textTriggerData[i][j] = input.readUnsignedShort();
					}
				}
			}

			dumpArray(doorData);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 读取表格数据：第一列为无符号字节；isByte为true时最后一列也为无符号字节，其余列为无符号短整型。
	 */
	public static void readTable(DataInputStream input, int[][] target,
			boolean isByte) {
		try {
			for (int i = 0; i < target.length; i++) {
				for (int j = 0; j < target[i].length; j++) {
					// Reads as (!isByte) ? j != 0 : (j != 0 && j != last), so a 4-column isByte
					// row is byte, short, short, byte, which is 6 bytes.
					if ((!isByte) ? j != 0 : (j != 0)
							&& (j != target[i].length - 1)) {
						target[i][j] = input.readUnsignedShort();
						continue;
					}
					target[i][j] = input.readUnsignedByte();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Both layers take their size from the first stream. The second stream's 4-byte header is
	 * skipped so the two stay in step. tileData[0] is the out layer and tileData[1] the in layer,
	 * indexed [row][column], with each cell 0 to 255.
	 */
	public static void loadTiles(DataInputStream outStream, DataInputStream inStream) {
		try {

			MAP_W = outStream.readUnsignedShort();
			MAP_H = outStream.readUnsignedShort();

			System.out.println("Map:" + MAP_W + ":" + MAP_H);

			tileData = new int[2][MAP_H][MAP_W];

			inStream.skip(4L);
			for (int i = 0; i < MAP_H; i++)
				for (int j = 0; j < MAP_W; j++) {
					tileData[0][i][j] = outStream.readUnsignedByte();
					tileData[1][i][j] = inStream.readUnsignedByte();
				}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads one layer laid out as loadTiles reads it (unsigned short width and height, then a
	 * byte per cell, row by row) into [row][column]; the ending draws /map/last.MAP this way.
	 */
	public static int[][] readTileMap(DataInputStream input) throws IOException {
		int width = input.readUnsignedShort();
		int height = input.readUnsignedShort();
		int[][] map = new int[height][width];
		for (int i = 0; i < height; i++)
			for (int j = 0; j < width; j++)
				map[i][j] = input.readUnsignedByte();
		return map;
	}

	/**
	 * Row 0's width is used for every row, so all rows must be that wide.
	 */
	public static void dumpArray(int[][] table) {
		System.out.println("Element start:");
		for (int i = 0; i < table.length; i++) {
			for (int j = 0; j < table[0].length; j++) {
				System.out.print(table[i][j] + " ");
			}
			System.out.println(" EOL");
		}
		System.out.println("Element end.");
	}
}
