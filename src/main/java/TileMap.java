/*
 * Loads one level's grid of tiles and draws it through a 240x240 off-screen image used as a 12x12
 * ring of 20-pixel cells. loadGlobals must run before any map is built or drawn: it reads the
 * shared tables, loads the tile sheet and creates that image, all in static fields shared by every
 * TileMap. The constructor reads the grid and works out, per cell, up to two neighbouring kinds
 * with direction masks for edge overlays. setViewOrigin fills the image for the visible 10x11
 * cells, the scroll methods redraw just the newly exposed strip, setTile redraws one cell, and
 * paint copies the ring to the screen.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    /**
     * Both arrays are row-major at x + y * mapWidth. tileKind picks the sheet image and tileIndex
     * the 20x20 frame inside it.
     */
    public byte[] tileIndex;
    public byte[] tileKind;

    /**
     * viewX and viewY are the top-left visible cell and go negative on a map smaller than the
     * view. offsetX and offsetY are extra pixel shifts applied only in paint.
     */
    public int viewX;
    public int viewY;
    public int offsetX;
    public int offsetY;
    public int mapWidth;
    public int mapHeight;
    public int pixelWidth;
    public int pixelHeight;
    public int tileCount;

   
    /**
     * Indexed by dx + 4 + dy * 3, giving bits clockwise from top-left: 1 top-left, 2 top, 4
     * top-right, 8 right, 16 bottom-right, 32 bottom, 64 bottom-left, 128 left. Index 4, the cell
     * itself, is never read.
     */
    private int[] neighborBits = {1, 2, 4, 128, 1, 8, 64, 32, 16};
    
    /**
     * Per cell, the first qualifying neighbour kind goes to lowerType with its direction bits in
     * lowerMask. A neighbour of a kind different from that goes to upperType and upperMask. A type
     * of -1 means none.
     */
    private byte[] upperMask;
    private byte[] lowerMask;
   
    private byte[] upperType;
    private byte[] lowerType;
    
    /**
     * Bit k set lets kind k spill overlays onto neighbours of another kind.
     */
    private static int typeMask;
    /**
     * Keys hold the neighbour kind in the low byte and the cell kind in the high byte. In the
     * first matching value, bit tile-1 set suppresses the overlay on cells with that tile index.
     */
    private static int[] pairKeys;
    private static int[] pairValues;
    private static int pairCount;
    /**
     * Maps an 8-bit direction mask to overlay frames. A negative entry draws nothing and 0 draws
     * frame 0. Otherwise each 4-bit nibble, lowest first, is drawn until the rest is zero, so
     * 0x321 stacks frames 1, 2 and 3.
     */
    private static short[] frameTable;
    public static int[] levelParams;
   
    private static int formatVersion;
    private static LevelLoader sheet;
    
    private static Image tileImage;
    private static Graphics screenGraphics;

    /**
     * Reads in a fixed order: format byte, kind mask, pair count and pairs, seven level ints, then
     * 256 frame shorts. Any error is thrown on unchanged through rethrow.
     */
    static void loadGlobals(DataInputStream dataStream) {
        try {
            formatVersion = dataStream.readUnsignedByte();
            typeMask = dataStream.readInt();
            pairCount = dataStream.readUnsignedByte();
            pairKeys = new int[pairCount];
            pairValues = new int[pairCount];
            for (int i = 0; i < pairCount; i++) {
                pairKeys[i] = (dataStream.readByte() & 255) | ((dataStream.readByte() & 255) << 8);
                pairValues[i] = dataStream.readInt();
            }
            levelParams = new int[7];
            for (int i = 0; i < 7; i++) {
                levelParams[i] = dataStream.readInt();
            }
            frameTable = new short[256];
            for (int i = 0; i < 256; i++) {
                frameTable[i] = dataStream.readShort();
            }
            sheet = new LevelLoader('c', 14, 14);
            sheet.finish();
            tileImage = Image.createImage(240, 240);
            screenGraphics = tileImage.getGraphics();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * sheet is static, so releasing it affects every TileMap until loadGlobals makes a new one.
     */
    public final void release() {
        sheet.release();
        tileIndex = null;
        tileKind = null;
        upperMask = lowerMask = null;
        upperType = lowerType = null;
    }

    /**
     * Expects a width byte, a height byte, then width * height tile-index bytes and as many kind
     * bytes. Nothing is drawn until setViewOrigin.
     */
    public TileMap(GameScreen gameScreen, DataInputStream dataStream) throws IOException {
        this.mapWidth = dataStream.readUnsignedByte();
        this.mapHeight = dataStream.readUnsignedByte();
        this.pixelWidth = this.mapWidth * 20;
        this.pixelHeight = this.mapHeight * 20;
        this.tileCount = this.mapWidth * this.mapHeight;
        this.tileIndex = new byte[this.tileCount];
        dataStream.readFully(this.tileIndex);
        this.tileKind = new byte[this.tileCount];
        dataStream.readFully(this.tileKind);
        this.viewX = 0;
        this.viewY = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.buildOverlays();
    }

    /**
     * A neighbour inside the map contributes only when its tile index is nonzero, its kind differs
     * from the cell's, and typeMask enables that kind.
     */
    private void buildOverlays() {
        lowerType = new byte[this.tileCount];
        lowerMask = new byte[this.tileCount];
        upperType = new byte[this.tileCount];
        upperMask = new byte[this.tileCount];
        int tileIdx = 0;

        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                lowerType[tileIdx] = -1;
                upperType[tileIdx] = -1;
                byte currentKind = tileKind[tileIdx];
                int k = tileIdx;
                int posY = y;
                int posX = x;

                // Each of the 3x3 neighbours, the cell itself left out.
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        if (dx + posX >= 0 && dx + posX < mapWidth && posY + dy >= 0 && posY + dy < mapHeight && (dx != 0 || dy != 0)) {
                            int neighborIdx = posX + dx + (posY + dy) * mapWidth;
                            byte neighborTile = tileIndex[neighborIdx];
                            byte neighborKind = tileKind[neighborIdx];
                            
                            if (neighborTile != 0 && neighborKind != currentKind && (typeMask & 1 << neighborKind) != 0) {
                                byte currentTile = tileIndex[k];
                                int matchKey = (neighborKind & 255) | ((currentKind & 255) << 8);
                                
                                boolean skipMatch = false;
                                // A cell with tile 0 skips the pair lookup; tile 3 tests bit 2,
                                // value 4, of the pair value.
                                if (currentTile != 0) {
                                    for (int idx = 0; idx < pairCount; idx++) {
                                        if (pairKeys[idx] == matchKey) {
                                            skipMatch = (pairValues[idx] & 1 << currentTile - 1) != 0;
                                            break;
                                        }
                                    }
                                }
                                
                                if (!skipMatch) {
                                    // The lower slot keeps the first kind found in scan order, top
                                    // row left to right first. Later kinds equal to it add to its
                                    // mask.
                                    if (lowerType[k] >= 0 && neighborKind != lowerType[k]) {
                                        upperType[k] = neighborKind;
                                        upperMask[k] |= (byte) neighborBits[dx + 4 + dy * 3];
                                    } else {
                                        lowerType[k] = neighborKind;
                                        lowerMask[k] |= (byte) neighborBits[dx + 4 + dy * 3];
                                    }
                                }
                            }
                        }
                    }
                }
                tileIdx++;
            }
        }
    }

    public final void paint(Graphics g) {
        // The map occupies only the top 188 rows, and the clip is restored to the full 176x208
        // screen afterwards.
        g.setClip(0, 0, 176, 188);
        int startCol = this.viewX;
        int startRow = this.viewY;
        
        while (startCol < 0) startCol += 12;
        startCol %= 12;
        while (startRow < 0) startRow += 12;
        startRow %= 12;
        
        // The 240x240 buffer is a 12x12 ring of cells, each stored at (x % 12, y % 12). Drawing it
        // four times stitches the wrap. With viewX 14, startCol is 2 and drawX is 200, so map
        // column 14, stored at buffer x 40, lands on screen x 0 through the copy drawn at -40.
        int drawX = 240 - startCol * 20 + this.offsetX;
        int drawY = 240 - startRow * 20 + this.offsetY;
        
        // Anchor 20 is top-left. With viewX 0 and no offset, drawX is 240, off screen, so only the
        // copies at x 0 show.
        g.drawImage(tileImage, drawX, drawY, 20);
        g.drawImage(tileImage, drawX - 240, drawY, 20);
        g.drawImage(tileImage, drawX, drawY - 240, 20);
        g.drawImage(tileImage, drawX - 240, drawY - 240, 20);
        g.setClip(0, 0, 176, 208);
    }

    public final void scrollByColumns(int dir) {
        this.viewX += dir;
        int endRow = this.viewY + 11;
        if (endRow > this.mapHeight) endRow = this.mapHeight;
        int startRow = this.viewY < 0 ? 0 : this.viewY;
        
        int screenColIdx = 0, boundedViewX = 0, boundedViewY = 0, finalEnd = 0;
        // A dir of 1 exposes the new right-most column viewX + 9, and any other value redraws the
        // left-most column viewX.
        screenColIdx = dir == 1 ? this.viewX + 10 - 1 : this.viewX;
        int wrappedCol = screenColIdx;
        while (wrappedCol < 0) wrappedCol += 12;
        
        // Gives the buffer x of the exposed column: viewX 5 after a move with dir 1 exposes column
        // 14, which lands at 2 * 20 = 40. The column is cleared to black before the bounds check,
        // so one outside the map stays black.
        boundedViewX = wrappedCol % 12 * 20;
        screenGraphics.setColor(0);
        screenGraphics.fillRect(boundedViewX, 0, 20, 240);
        
        if (screenColIdx < 0 || screenColIdx >= this.mapWidth) return;

        boundedViewY = screenColIdx;
        finalEnd = startRow;
        while (finalEnd < endRow) {
            drawCell(screenGraphics, boundedViewY, finalEnd);
            finalEnd++;
        }
    }

    public final void scrollByRows(int dir) {
        this.viewY += dir;
        int startCol = this.viewX;
        int offsetWidth = startCol + 10;
        if (offsetWidth > this.mapWidth) offsetWidth = this.mapWidth;
        int currentX = startCol < 0 ? 0 : startCol;

        int viewTileHeight = 0, boundedViewX = 0, offsetHeight = 0, endIndex = 0;
        // Same as scrollByColumns, by rows: a value of 1 redraws row viewY + 10, and any other
        // value redraws row viewY.
        viewTileHeight = dir == 1 ? this.viewY + 11 - 1 : this.viewY;
        int wrappedRow = viewTileHeight;
        while (wrappedRow < 0) wrappedRow += 12;
        // Gives the buffer y of the exposed row, wrapped the same way and cleared before the
        // bounds check.
        boundedViewX = wrappedRow % 12 * 20;
        
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, boundedViewX, 240, 20);
        
        if (viewTileHeight < 0 || viewTileHeight >= this.mapHeight) return;
        offsetHeight = viewTileHeight;
        endIndex = currentX;
        while (endIndex < offsetWidth) {
            drawCell(screenGraphics, endIndex, offsetHeight);
            endIndex++;
        }
    }

    public final void setViewOrigin(int vx, int vy) {
        // Keeps the 10x11 view inside the map. The whole buffer is then repainted and the pixel
        // offsets are reset; on a map smaller than the view only the map's own cells are drawn.
        this.viewX = GameCanvas.clamp(vx, 0, this.mapWidth - 10);
        this.viewY = GameCanvas.clamp(vy, 0, this.mapHeight - 11);
        this.offsetX = 0;
        this.offsetY = 0;
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 240);
        
        int endCol = this.viewX + 10;
        if (endCol > this.mapWidth) endCol = this.mapWidth;
        int endRow = this.viewY + 11;
        if (endRow > this.mapHeight) endRow = this.mapHeight;
        int startCol = this.viewX < 0 ? 0 : this.viewX;
        int startRow = this.viewY < 0 ? 0 : this.viewY;
        
        while (startRow < endRow) {
            while (startCol < endCol) {
                drawCell(screenGraphics, startCol, startRow);
                startCol++;
            }
            startCol = this.viewX < 0 ? 0 : this.viewX;
            startRow++;
        }
    }

	/**
	 * The second argument is stored as the cell's kind and the third as its tile index. The cell
	 * is redrawn only when it lies inside the 10x11 view.
	 */
	public final void setTile(int mapIdx, int tileId, int tileKind_value) {
		  this.tileKind[mapIdx] = (byte)tileId;
	        this.tileIndex[mapIdx] = (byte)tileKind_value;
	        int x = mapIdx % this.mapWidth;
	        int y = mapIdx / this.mapWidth;

	        // rectsIntersect tests the point (x, y) against the view. A cell outside it is drawn
	        // when a scroll exposes it, since drawCell reads these arrays.
	        if (GameCanvas.rectsIntersect(x, y, this.viewX, this.viewY, 10, 11)) {
	            this.drawCell(screenGraphics, x, y);
	        }
    }

    private void drawCell(Graphics g, int x, int y) {
        // The buffer position wraps every 12 cells, so x and y must be non-negative map
        // coordinates.
        int clipX = x % 12 * 20;
        int clipY = y % 12 * 20;
        int mapIdx = x + y * this.mapWidth;
        
        int tileImgIdx = 0xFF & this.tileIndex[mapIdx];
        int tileKindIdx = 0xFF & this.tileKind[mapIdx];
        
        // Sheet image kind + 7 holds four frames per row, so tile 6 is column 2, row 1, source
        // (40, 20). The upper overlay is drawn last, over the lower.
        g.drawRegion(sheet.image(tileKindIdx + 7), (tileImgIdx & 3) * 20, (tileImgIdx >> 2) * 20, 20, 20, 0, clipX, clipY, 20);
        drawOverlay(g, clipX, clipY, this.lowerMask[mapIdx] & 255, this.lowerType[mapIdx]);
        drawOverlay(g, clipX, clipY, this.upperMask[mapIdx] & 255, this.upperType[mapIdx]);
    }

    private static void drawOverlay(Graphics g, int x, int y, int maskIdx, int overlayTile) {
        short frameBits = frameTable[maskIdx];
        if (frameBits < 0) {
            return;
        }
        if (frameBits == 0) {
            g.drawRegion(sheet.image(overlayTile), 0, 0, 20, 20, 0, x, y, 20);
            return;
        }
        while (frameBits > 0) {
            g.drawRegion(sheet.image(overlayTile), (frameBits & 15) * 20, 0, 20, 20, 0, x, y, 20);
            frameBits >>= 4;
        }
    }

    /**
     * Casts to the erased T, so a checked exception escapes undeclared. The RuntimeException
     * return lets callers write throw rethrow(...) to end a path.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable anyException) throws T {
        throw (T)anyException;
    }
}
