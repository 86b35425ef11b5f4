import java.io.DataInputStream;

/***
 * 地图数据：瓦块层和所有物件。
 */
public class MapData {

	// 瓦块层
	public static int mapWidth;
	public static int mapHeight;
	public static int[][][] tiles;

	public static byte worldId;

	public static short startX;
	public static short startY;

	public static byte bookType;
	public static short bookX;
	public static short bookY;

	public static int countA;
	public static int countB;
	public static int countC;
	public static int countD;
	public static int totalCount;

	public static int[][] pickups;

	public static int[][] spawns;

	public static int[][] hazards;

	public static int[][] switches;

	public static int[][] exits;

	public static int[][] bonusItems;

	public static int[][] blocks;

	public static int[][] bookSlots;

	public static int[][] platforms;

	public static int[][] pages;

	public static int[][] enemies;

	public static int[][] decorations;

	/**
	 * A stage must already be loaded, because every array cleared here, and tiles, must be
	 * non-null.
	 */
	public static void clearAll() {
		clearArray(pickups);
		clearArray(spawns);
		clearArray(hazards);
		clearArray(switches);
		clearArray(exits);
		clearArray(bonusItems);
		clearArray(blocks);
		clearArray(platforms);
		clearArray(enemies);
		for (int i = 0; i < tiles.length; ++i) {
			for (int j = 0; j < tiles[i].length; ++j) {
				tiles[i][j] = null;
			}
			tiles[i] = null;
		}
	}

	public static void clearArray(int[][] array) {
		for (int i = 0; i < array.length; i++) {
			array[i] = null;
		}
	}

	/**
	 * Big-endian header: a world byte, start x/y shorts, a book type byte, book x/y shorts, four
	 * count bytes and three skipped shorts. Each table then follows as a short row count plus its
	 * rows, in exactly this order. On an exception, tables not yet reached keep their previous
	 * contents.
	 */
	public static void loadStage(DataInputStream input) {
		try {

			worldId = (byte) ((input).readByte());

			startX = ((input).readShort());
			startY = ((input).readShort());
			System.out.println("" + worldId + ":" + startX + ":" + startY);

			bookType = ((input).readByte());
			bookX = ((input).readShort());
			bookY = ((input).readShort());

			countA = ((input).readUnsignedByte());
			countB = ((input).readUnsignedByte());
			countC = ((input).readUnsignedByte());
			countD = ((input).readUnsignedByte());
			totalCount = countA + countB + countC + countD;
			System.out.println(totalCount);
			
			// 跳过三个未使用的短整型字段
			input.readShort();
			input.readShort();
			input.readShort();
			
			// Three-column rows are 5 bytes: a byte, then two unsigned shorts.
			pickups = new int[input.readShort()][3];
			readTable(input, pickups, false);

			spawns = new int[input.readShort()][3];
			readTable(input, spawns, false);
			
			exits = new int[input.readShort()][3];
			readTable(input, exits, false);

			bonusItems = new int[input.readShort()][3];
			readTable(input, bonusItems, false);
			
			blocks = new int[input.readShort()][3];
			readTable(input, blocks, false);

			hazards = new int[input.readShort()][5];
			readTable(input, hazards, false);

			switches = new int[input.readShort()][5];
			readTable(input, switches, false);

			bookSlots = new int[input.readShort()][4];
			readTable(input, bookSlots, true);

			// Enemy rows are 11 bytes: columns 1 and 2 are signed shorts and the other seven are
			// signed bytes.
			enemies = new int[input.readShort()][9];
			for (int i = 0; i < enemies.length; i++) {
				for (int j = 0; j < enemies[i].length; j++) {
					if ((j != 0) && (j != 3) && (j != 4) && (j != 5) && (j != 6) && (j != 7) && (j != 8)) {
						enemies[i][j] = (input).readShort();
					} else {
						enemies[i][j] = (input).readByte();
					}
				}
			}
			platforms = new int[input.readShort()][4];
			readTable(input, platforms, true);

			pages = new int[input.readShort()][4];
			readTable(input, pages, true);

			// Decoration rows are 10 bytes: columns 0, 4, 5 and 6 are unsigned bytes, and columns
			// 1 to 3 are unsigned shorts.
			decorations = new int[input.readShort()][7];
			for (int i = 0; i < decorations.length; i++) {
				for (int j = 0; j < decorations[i].length; j++) {
					if ((j == 0) || (j == 4) || (j == 5) || (j == 6)) {
						decorations[i][j] = (input).readUnsignedByte();
					} else {
						decorations[i][j] = (input).readUnsignedShort();
					}
				}
			}

			dumpArray(spawns);
		} catch (Exception ex) {
			ex.printStackTrace();
			String msg = "1 " + ex.getMessage()
					+ ex.toString();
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
						target[i][j] = (input).readUnsignedShort();
						continue;
					}
					target[i][j] = (input).readUnsignedByte();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			String msg = "2 " + ex.getMessage()
					+ ex.toString();
		}
	}

	/**
	 * Both layers take their size from the first stream. The second stream's 4-byte header is
	 * skipped so the two stay in step. tiles[0] is the out layer and tiles[1] the in layer,
	 * indexed [row][column], with each cell 0 to 255.
	 */
	public static void loadTiles(DataInputStream dataIn, DataInputStream in2) {
		try {

			mapWidth = dataIn.readUnsignedShort();
			mapHeight = dataIn.readUnsignedShort();

			System.out.println("Map:" + mapWidth + ":" + mapHeight);

			tiles = new int[2][mapHeight][mapWidth];

			in2.skip(4L);
			for (int i = 0; i < mapHeight; i++)
				for (int j = 0; j < mapWidth; j++) {
					tiles[0][i][j] = dataIn.readUnsignedByte();
					tiles[1][i][j] = in2.readUnsignedByte();
				}

		} catch (Exception ex) {
			ex.printStackTrace();
			String msg3 = "3 " + ex.getMessage() + ex.toString();
		}
	}

	/**
	 * Row 0's width is used for every row, so all rows must be that wide.
	 */
	public static void dumpArray(int[][] y) {
		System.out.println("Element start:");
		for (int i = 0; i < y.length; i++) {
			for (int j = 0; j < y[0].length; j++) {
				System.out.print(y[i][j] + " ");
			}
			System.out.println(" EOL");
		}
		System.out.println("Element end.");
	}
}
