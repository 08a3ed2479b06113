/*
 * Checks combat and map rules at the level of single sprites and cells. The TileMap tests also
 * cover loading and drawing maps from hand-built streams. The play tests start from Phone.play and
 * spawn shells or tanks at pixel positions between frames. They wait a few frames and then read
 * sprite, cell and score fields. The TileMap tests feed loadGlobals and the constructor bytes
 * written with DataOutputStream, and read the private arrays that result by reflection.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RulesTest {
    private GameScreen game;

    /**
     * Row-major index shared by cellTypes, tileIndex and tileKind. With mapWidth 12, cell(4, 7) is
     * 4 + 84 = 88.
     */
    private int cell(int col, int row) {
        return col + row * game.map.mapWidth;
    }

    @Test
    public void shellsMeetingHeadOnDestroyEachOther() throws Exception {
        game = Phone.play();
        // Two shells start 40 pixels apart in column 4 (x 90), heading towards each other. Both
        // die and the score stays 0.
        Sprite up = Phone.spawn(14, 90, 130, 2);
        Sprite down = Phone.spawn(17, 90, 90, 8);
        Phone.waitFrames(4);
        assertFalse(up.alive);
        assertFalse(down.alive);
        assertEquals(0, Phone.score());
    }

    @Test
    public void shellsBreakCellsByTheirPowerAndOnlyThePlayersScore() throws Exception {
        game = Phone.play();
        int brick = cell(3, 8);
        Phone.spawn(14, 70, 190, 2);
        Phone.waitFrames(3);
        // One kind-14 shell from 70,190 empties cell (3, 8), setting tileIndex 1 and scoring 1
        // point.
        assertEquals(0, game.cellTypes[brick]);
        assertEquals(1, game.map.tileIndex[brick]);
        assertEquals(1, Phone.score());
        for (int shot = 0; shot < 3; shot++) {
            Phone.spawn(14, 90, 170, 2);
            Phone.waitFrames(3);
        }
        // Three shells into (4, 7) leave it at type 2. A single kind-15 shell then empties it.
        assertEquals(2, game.cellTypes[cell(4, 7)]);
        Phone.spawn(15, 90, 170, 2);
        Phone.waitFrames(3);
        assertEquals(0, game.cellTypes[cell(4, 7)]);
        Phone.spawn(17, 50, 130, 8);
        Phone.waitFrames(3);
        assertEquals(0, game.cellTypes[cell(2, 7)]);
        // A kind-17 shell heading down empties (2, 7), and the score then stands at 5.
        assertEquals(5, Phone.score());
        Phone.spawn(14, 150, 170, 2);
        Phone.waitFrames(3);
        boolean dropped = false;
        for (int i = 1; i < 32; i++) {
            // A live sprite at x 150 whose low four flag bits are 5 must appear after the shot.
            dropped |= game.sprites[i].alive && (game.sprites[i].flags & 15) == 5 && game.sprites[i].x == 150;
        }
        assertTrue(dropped);
    }

    @Test
    public void enemyTanksDriveAndFireUntilBonusElevenHoldsThem() throws Exception {
        game = Phone.play();
        Sprite tank = Phone.spawn(29, 10, 10, 8);
        boolean fired = false;
        // Waits up to 300 frames for any live kind-17 sprite after spawning the kind-29 tank at
        // 10,10. The tank must also have left that point.
        for (int frame = 0; frame < 300 && !fired; frame++) {
            Phone.waitFrames(1);
            for (int i = 1; i < 32; i++) {
                fired |= game.sprites[i].alive && game.sprites[i].kind == 17;
            }
        }
        assertTrue(fired);
        assertTrue(tank.x != 10 || tank.y != 10);
        Phone.bonus(11);
        int x = tank.x, y = tank.y;
        // Under bonus 11 the tank's x and y must not change for 20 frames.
        Phone.waitFrames(20);
        assertEquals(x, tank.x);
        assertEquals(y, tank.y);
    }

    private int shells() {
        int count = 0;
        for (int i = 1; i < 32; i++) {
            // Sums the power of live kind-14 sprites instead of counting them, so stronger shells
            // weigh more.
            count += game.sprites[i].alive && game.sprites[i].kind == 14 ? game.sprites[i].power : 0;
        }
        return count;
    }

    @Test
    public void oneShellInFlightUnlessBonusSixFiresStrongerOnes() throws Exception {
        game = Phone.play();
        Phone.key(Phone.FIRE);
        // Two quick FIREs total 1 because the second is refused while the first is in flight.
        Phone.key(Phone.FIRE);
        assertEquals(1, shells());
        Phone.waitFrames(30);
        // Thirty frames later, under bonus 6, two shots a frame apart total 4.
        Phone.bonus(6);
        Phone.key(Phone.FIRE);
        Phone.waitFrames(1);
        Phone.key(Phone.FIRE);
        assertEquals(4, shells());
    }

    @Test
    public void enemyShellsWearThePlayersTankDownUnlessShielded() throws Exception {
        game = Phone.play();
        Phone.spawn(17, game.cursor.x, game.cursor.y - 14, 8);
        Phone.waitFrames(3);
        // A kind-17 shell spawned 14 pixels above the tank hits it within three frames, leaving
        // power 3. Under bonus 7 a second hit leaves it at 3.
        assertEquals(3, game.cursor.power);
        Phone.bonus(7);
        Phone.spawn(17, game.cursor.x, game.cursor.y - 14, 8);
        Phone.waitFrames(3);
        assertEquals(3, game.cursor.power);
    }

    @Test
    public void cameraStopsAtTheEdgesAndTheTerrainMatchesTheMap() throws Exception {
        game = Phone.play();
        Phone.onCanvas(new Phone.Task() {
            public void run() throws Exception {
                // Level 22 is loaded on the paint thread, reaches state 17, and FIRE enters play
                // state 16.
                game.loadLevel(22, false);
            }
        });
        Phone.waitState(17);
        Phone.key(Phone.FIRE);
        Phone.waitState(16);
        for (int corner = 0; corner < 2; corner++) {
            // First 10 pixels inside the far corner, then 10,10. Each time 120 frames let the
            // camera settle after the tank is moved there.
            final int edge = corner == 0 ? game.map.mapWidth * 20 - 10 : 10;
            Phone.onCanvas(new Phone.Task() {
                public void run() throws Exception {
                    Phone.set(game, "waveLeft", Integer.valueOf(0));
                    game.cursor.x = edge;
                    game.cursor.y = edge;
                }
            });
            Phone.waitFrames(120);
            // At the far corner the view stops at cell 8,7 with offsets -24,-32, and at the near
            // corner all four are 0.
            assertEquals(corner == 0 ? 8 : 0, game.map.viewX);
            assertEquals(corner == 0 ? 7 : 0, game.map.viewY);
            assertEquals(corner == 0 ? -24 : 0, game.map.offsetX);
            assertEquals(corner == 0 ? -32 : 0, game.map.offsetY);
            // Screen x of map pixel 0. At the far corner it is -24 - 8 * 20 = -184.
            int cameraX = game.map.offsetX - game.map.viewX * 20;
            int cameraY = game.map.offsetY - game.map.viewY * 20;
            for (int row = game.map.viewY + 2; row < game.map.viewY + 9; row++) {
                for (int col = game.map.viewX + 2; col < game.map.viewX + 9; col++) {
                    // Only empty cells whose centres lie more than 20 pixels (x plus y distance)
                    // from the tank are checked. Each centre pixel must match the colour for its
                    // tileKind.
                    if (game.cellTypes[cell(col, row)] == 0 && Math.abs(col * 20 + 10 - edge) + Math.abs(row * 20 + 10 - edge) > 20) {
                        assertEquals(col + "," + row, game.map.tileKind[cell(col, row)] == 3 ? 0x2850C8 : 0xF0F0F8,
                                Phone.pixel(cameraX + col * 20 + 10, cameraY + row * 20 + 10));
                    }
                }
            }
        }
    }

    /** A 3x3 map: the centre of kind 0 and tile 1, its neighbours of kinds 1 and 2. */
    private static byte[] map(int topKind) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Two bytes 3, 3, then nine tile indexes of 1, then the nine kinds row by row.
        out.write(new byte[] {3, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1});
        out.write(new byte[] {(byte) topKind, (byte) topKind, (byte) topKind, 1, 0, 1, 2, 2, 2});
        return bytes.toByteArray();
    }

    private static void globals(int typeMask, int key, int value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A byte 0 and a 32-bit type mask. Then a byte 1 and one key and value, then zeros for
        // seven ints and 256 shorts.
        out.writeByte(0);
        out.writeInt(typeMask);
        out.writeByte(1);
        // writeShort is big endian, so reversing the bytes first puts the low byte first: 0x0301
        // goes out as 01 03.
        out.writeShort(Short.reverseBytes((short) key));
        out.writeInt(value);
        out.write(new byte[7 * 4 + 256 * 2]);
        TileMap.loadGlobals(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    private static int mask(TileMap map, String layer) throws Exception {
        // Index 4 is the centre of the 3x3 map.
        return ((byte[]) Phone.get(map, layer))[4] & 255;
    }

    @Test
    public void overlaysTakeTheNeighboursOfMarkedKindsOnTwoLayers() throws Exception {
        Phone.start();
        // Mask 6 has bits 1 and 2 set. The centre's lower layer takes kind 1 from its five kind-1
        // neighbours (bits 1|2|4|128|8), and the upper layer takes kind 2 from the bottom three
        // (64|32|16).
        globals(6, 0x0301, 0);
        TileMap map = new TileMap(null, new DataInputStream(new ByteArrayInputStream(map(1))));
        assertEquals(1 | 2 | 4 | 128 | 8, mask(map, "lowerMask"));
        assertEquals(1, ((byte[]) Phone.get(map, "lowerType"))[4]);
        assertEquals(64 | 32 | 16, mask(map, "upperMask"));
        assertEquals(2, ((byte[]) Phone.get(map, "upperType"))[4]);
        // With mask 2, key 0x0001 set to 1 and a top row of kind 3, the centre gets no lower
        // overlay and its upperType stays -1.
        globals(2, 0x0001, 1);
        map = new TileMap(null, new DataInputStream(new ByteArrayInputStream(map(3))));
        assertEquals(0, mask(map, "lowerMask"));
        assertEquals(-1, ((byte[]) Phone.get(map, "upperType"))[4]);
    }

    @Test
    public void aSmallMapReadInPiecesIsWholeAndDrawnInsideItsEdges() throws Exception {
        game = Phone.play();
        // Each read returns at most one byte, so the constructor must loop over short reads. A
        // last kind of 2 shows all nine kinds arrived.
        final TileMap small = new TileMap(null, new DataInputStream(new ByteArrayInputStream(map(1)) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, 1);
            }
        }));
        assertEquals(2, small.tileKind[8]);
        Phone.onCanvas(new Phone.Task() {
            public void run() throws Exception {
                TileMap map = game.map;
                byte[] cells = game.cellTypes;
                game.map = small;
                game.cellTypes = new byte[9];
                try {
                    // The small map is swapped in on the paint thread and drawn at view origins
                    // -4,-4 and 0,0. The finally restores the level's map and cells even if
                    // drawing throws.
                    small.setViewOrigin(-4, -4);
                    game.drawMap(GameCanvas.graphics, false);
                    small.setViewOrigin(0, 0);
                    game.drawMap(GameCanvas.graphics, false);
                } finally {
                    game.map = map;
                    game.cellTypes = cells;
                }
            }
        });
    }
}
