/*
 * Runs the game's frame loop and holds static helpers shared by other classes. run repaints and
 * services repaints about every 70 ms until requestStop is called, then calls notifyDestroyed on
 * Gamelet.instance. While loadStep is not negative, paint draws a centred loading image and
 * advances GameScreen2.subState, loading resources at step 1. Once subState passes 20, later
 * paints hand each frame to loadingScreen. Key callbacks only record codes in static fields that
 * paint turns into per-frame key state. The class also plays and stops one current Screen and
 * keeps a 165-byte save record in a RecordStore.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * keyPressed sets pendingKey and currentKey. Each game-frame paint moves pendingKey into
     * previousKey and resets it, so previousKey holds a press for one frame while currentKey stays
     * set until paint sees a release.
     */
    public static int previousKey;
    public static int currentKey;
    private static int releasedKey;
    private static int pendingKey;
    private Image loadingImage;
    private int loadStep = 0;
    private GameScreen2 loadingScreen;
    public static int idleTicks;
    public static Graphics graphics;
    /**
     * screenActive is true only after pushScreen started currentScreen looping; paused is set on
     * hide so paint can restart it.
     */
    private static Screen currentScreen;
    private static boolean screenActive;
    private static boolean paused;
    private static Random random;
    private static byte[] saveData;
    static int sfxVolume = 100;
 
    
    private static boolean stopRequested = false;

    static final Font smallFont = Font.getFont(0, 0, 8);

    public GameCanvas() {
        this.loadingScreen = new GameScreen2(this);
        previousKey = 268435455;
        currentKey = 268435455;
        releasedKey = 268435455;
        pendingKey = 268435455;
        idleTicks = 0;
        stopRequested = false; 
        
        this.setFullScreenMode(true); 
        random = new Random(System.currentTimeMillis());
    }

    public static void requestStop() {
        stopRequested = true;
    }

    /**
     * repaint followed by serviceRepaints runs paint before the wait, so a frame lasts 70 ms, or
     * the paint time if longer. An exception ends the loop silently, and notifyDestroyed runs
     * either way.
     */
    public final synchronized void run() {
        try {
            while (!stopRequested) { 
                long deadline = System.currentTimeMillis() + 70L;
                this.repaint();
                this.serviceRepaints();
             
                while (deadline > System.currentTimeMillis()) {
                    Thread.yield();
                }
            }
        } catch (Exception ex) {
            // Ignore
        }
        Gamelet.instance.notifyDestroyed();
    }

    protected final void showNotify() {
    }

    /**
     * popScreen stops the looping Screen, but the reference and screenActive are put back. The
     * next game-frame paint then sees paused and restarts it through pushScreen.
     */
    protected final void hideNotify() {
        paused = true;
        if (screenActive) {
            Screen saved = currentScreen;
            popScreen();
            currentScreen = saved;
            screenActive = true;
        }
    }

    protected final void keyPressed(int keyCode) {
        pendingKey = keyCode;
        currentKey = keyCode;
        idleTicks = 0;
    }

    protected final void keyReleased(int keyCode) {
        releasedKey = keyCode;
    }

    public final void paint(Graphics g) {
        graphics = g;
        g.setClip(0, 0, 176, 208);
        graphics.setFont(smallFont);
        if (loadStep < 0) {
            loadingScreen.applyPendingState();
            if (sfxVolume != 0 && currentScreen != null && screenActive && paused) {
                pushScreen(currentScreen);
            }
            previousKey = pendingKey;
            pendingKey = 268435455;
            loadingScreen.paint(graphics);
            idleTicks++;
            if (releasedKey != 268435455) {
                releasedKey = 268435455;
                currentKey = 268435455;
                return;
            }
        } else {
            try {
                final GameCanvas canvas = this;
                if (canvas.loadingImage == null) {
                    final LevelLoader loader = new LevelLoader('l', 0, 0);
                    canvas.loadingImage = loader.getImage();
                    loader.finish();
                }
                clearScreen(16777215);
                graphics.drawImage(canvas.loadingImage, 88, 104, 3);
                // The heavy loading runs at subState 1, after the loading image is already drawn
                // in this frame.
                if (GameScreen2.subState == 1) {
                    canvas.loadingScreen.loadResources();
                    canvas.loadingScreen.loadSprites();
                }
                // Once subState passes 20, loadStep goes negative and later paints take the game
                // branch.
                if (++GameScreen2.subState > 20) {
                    GameScreen2.setPendingState(7);
                    canvas.loadingImage = null;
                    canvas.loadStep = -100;
                }
            } catch (Exception ex) {
                new StringBuffer().append("Loading Err @ ").append(loadStep).toString();
            }
            // Presses during loading are dropped so they don't reach the first game frame. After
            // an exception loadStep is unchanged, and the next paint runs this branch again.
            pendingKey = 268435455;
        }
    }

    public static void clearScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 176, 208);
    }

    /**
     * clipX and clipY are the clip's width and height, and the image is shifted by w and h. With w
     * 40, h 0 and a 20x20 clip, image columns 40 to 59 appear at x.
     */
    public static void drawClipped(Image img, int x, int y, int w, int h, int clipX, int clipY) {
        graphics.setClip(x, y, clipX, clipY);
        graphics.drawImage(img, x - w, y - h, 20);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Does nothing while sound is off. Otherwise the current Screen is always stopped first, and
     * the new one becomes current only if prepare returns true and nothing throws.
     */
    public static void pushScreen(Screen screen) {
        if (sfxVolume == 0) {
            return;
        }
        popScreen();
        if (screen == null) {
            return;
        }
        try {
            if (screen.prepare()) {
                screen.playLooping();
                currentScreen = screen;
                screenActive = true;
                paused = false;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Plays once and leaves screenActive false, so a hide won't lead paint to restart it.
     */
    public static void replaceScreen(Screen screen) {
        if (sfxVolume == 0) {
            return;
        }
        popScreen();
        if (screen == null) {
            return;
        }
        try {
            if (screen.prepare()) {
                screen.play();
                currentScreen = screen;
            }
        } catch (Exception ex) {
        }
    }

    public static void popScreen() {
        if (currentScreen != null) {
            try {
                currentScreen.stop();
            } catch (Exception ex) {
            }
            currentScreen = null;
        }
        screenActive = false;
    }

    public static void toggleSound(Screen screen) {
        sfxVolume = (sfxVolume != 0) ? 0 : 100;
        if (sfxVolume == 0) {
            popScreen();
        } else if (screen != null) {
            replaceScreen(screen);
        }
    }

    /**
     * The range is inclusive: min 3 and max 5 give a value mod 3 plus 3. max - min + 1 must not be
     * zero.
     */
    public static int randomInRange(int min, int max) {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    public static int randomMask(int upper) {
        return Math.abs(random.nextInt()) & upper;
    }

    public static int nextIndex(int index, int count, boolean wrap) {
        if (++index >= count) {
            index = wrap ? 0 : (count - 1);
        }
        return index;
    }

    public static int previousIndex(int index, int count, boolean wrap) {
        if (--index < 0) {
            index = wrap ? (count - 1) : 0;
        }
        return index;
    }

    /**
     * Tests whether point (x1, y1) lies in the w1 by h1 rectangle at (x2, y2), with right and
     * bottom edges excluded. With x2 3 and w1 10, x1 12 is inside and 13 is not.
     */
    public static boolean rectsIntersect(int x1, int y1, int x2, int y2, int w1, int h1) {
        if (x1 < x2) {
            return false;
        }
        if (y1 < y2) {
            return false;
        }
        if (x1 >= x2 + w1) {
            return false;
        }
        if (y1 >= y2 + h1) {
            return false;
        }
        return true;
    }

    /**
     * Touching edges count as overlap. The second box is taken to reach 19 pixels right and down
     * from (x2, y2).
     */
    public static boolean boxesOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (x1 + w1 < x2) {
            return false;
        }
        if (y1 + h1 < y2) {
            return false;
        }
        if (x2 + 19 < x1) {
            return false;
        }
        if (y2 + 19 < y1) {
            return false;
        }
        return true;
    }

    /**
     * Negatives give 0 and values above hi give hi. With a negative hi, as TileMap gets for a map
     * smaller than its view, 0 returns hi.
     */
    public static int clamp(int value, int lo, int hi) {
        if (value < 0) {
            return 0;
        }
        if (value > hi) {
            return hi;
        }
        return value;
    }

    public static boolean isValidSlot(int value, int low, int high) {
        if (value < 5) {
            return false;
        }
        if (value > 15) {
            return false;
        }
        return true;
    }

    /**
     * Overwrites record 1, so loadRecord must have created it and filled saveData. Failures are
     * swallowed after closing the store.
     */
    public static void saveRecord() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("tank_MO_v1", true);
            if (rs == null) {
                return;
            }
            rs.setRecord(1, saveData, 0, saveData.length);
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception closed) {
            }
        }
    }

    public static void loadRecord() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("tank_MO_v1", true);
            if (rs == null) {
                return;
            }
            // A new store gets one zeroed 165-byte record, which RMS numbers 1. Otherwise record 1
            // is read at its stored length.
            if (rs.getNumRecords() == 0) {
                saveData = null;
                saveData = new byte[165];
                rs.addRecord(saveData, 0, 165);
            } else {
                saveData = null;
                saveData = rs.getRecord(1);
            }
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only bits 4 and up of bitPos pick the byte, so 0x25 reads byte 2. Indexes of 165 or more
     * give 0.
     */
    public static byte readSaveByte(int bitPos) {
        int byteIndex = bitPos >> 4;
        if (byteIndex < 165) {
            return saveData[byteIndex];
        }
        return 0;
    }

    /**
     * The low 4 bits of bitPos give a byte count n. The field starts at (bitPos >> 4) + fieldWidth
     * * n and its bytes are joined little-endian, so 0x32 with fieldWidth 1 reads saveData[5] |
     * saveData[6] << 8. Bytes past 164 are left out.
     */
    public static int readSaveBits(int bitPos, int fieldWidth) {
        int result = 0;
        int bipPos = bitPos & 0xF;
        int byteIdx = (bitPos >> 4) + fieldWidth * bipPos;
        if (byteIdx >= 165) {
            return 0;
        }
        for (int i = byteIdx, shift = 0; i < 165 && shift < bipPos; shift++, i++) {
            result |= (0xFF & saveData[i]) << (shift << 3);
        }
        return result;
    }

    public static void writeSaveByte(byte value, int bitPos) {
        int byteIdx = bitPos >> 4;
        if (byteIdx < 165) {
            saveData[byteIdx] = value;
        }
    }

    /**
     * Uses the same position rule as readSaveBits and stores the low n bytes of data, lowest
     * first.
     */
    public static void writeSaveBits(int data, int bitPos, int fieldWidth) {
        int bipPos = bitPos & 0xF;
        int byteIdx = (bitPos >> 4) + fieldWidth * bipPos;
        if (byteIdx >= 165) {
            return;
        }
        for (int i = byteIdx, shift = 0; i < 165 && shift < bipPos; shift++, i++) {
            saveData[i] = (byte) (0xFF & data);
            data >>= 8;
        }
    }
}
