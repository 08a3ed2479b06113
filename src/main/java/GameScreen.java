/*
 * Runs one playfield of a grid-based game. It loads a level's tile map, cell contents and event
 * points from a stream, keeps a fixed pool of 32 sprites with slot 0 as the player's cursor, and
 * both updates and draws each frame. startLevel resets the counters and calls loadLevel, which
 * reads a chapter scene that drawMessage plays back, then loads the playable stage and places the
 * cursor on the start event. The input, update and paint methods share the cell arrays, the sprite
 * pool and the scratch fields that the collision queries set for their callers. loadTables must
 * run before any stage is read, because readMap and drawMap index its static tables.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class GameScreen {
	LevelLoader tileSprites;
	LevelLoader levelLoader;
	LevelLoader effectLoader;
	LevelLoader soundLoader;
	private GameScreen2 canvas;
	TileMap map;
	/**
	 * Pool of 32 sprites built once in the constructor and reused by toggling alive;
	 * findFreeSprite never returns slot 0, so the cursor keeps that slot.
	 */
	Sprite[] sprites;
	Sprite cursor;
	/**
	 * Persisted to save byte 113 whenever placeStartTower or power-up kind 9 changes it.
	 */
	byte lives;
	/**
	 * Tracks cursor.power: set on respawn, on non-lethal hits and by power-ups.
	 */
	private byte ammo;
	private byte selectedTower;
	private int score;
	private int bonus;
	/**
	 * Charges for the three special actions in handleInput, refilled by power-ups up to maxCount.
	 */
	byte countA;
	byte countB;
	byte countC;
	/**
	 * Kind of the active timed power-up (6, 7 or 11), or 0 when none; kind 6 changes firing and
	 * kind 7 makes the cursor immune in attackTarget.
	 */
	byte lastBonusType;
	private int bonusTimer;
	byte maxCount;
	/**
	 * One entry per map cell, indexed x + y * mapWidth; a value above 0 is a solid occupant drawn
	 * from tileSprites, with 5 used for the goal cell and 14 for a built wall.
	 */
	byte[] cellTypes;
	private byte[] cellHealth;
	/**
	 * Hit points that damageCell subtracts from; readMap sets 1 on chapter maps and tileCost[type]
	 * on stages.
	 */
	private byte[] cellDurability;
	private int eventCount;
	/**
	 * Parallel arrays of event points; the code treats type 1 as an enemy spawn, 2 as the start, 3
	 * as the goal and 4 as a hidden power-up.
	 */
	private byte[] eventType;
	private byte[] eventX;
	private byte[] eventY;
	/**
	 * readMap does not reset this, so it keeps the last type-2 event read.
	 */
	private int startIndex;
	/**
	 * -1 when the map has no type-3 event.
	 */
	private int goalIndex;
	public int level;
	private int animFrame;
	private int flashTimer;
	private int pulseFrame;
	private TextTable messageA;
	private TextTable messageB;
	/**
	 * Control code taken from the last one-character entry of messageA; it persists until the next
	 * such entry.
	 */
	private int messageChar;
	private int messageIndex;
	private int charIndex;
	private int lineCharIndex;
	private int lineCount;
	/**
	 * Six effect slots; effectState 0 is free, 1 and 2 rise up the screen, 3 to 5 animate in map
	 * coordinates and 6 turns into an explosion.
	 */
	private int[] effectX;
	private int[] effectY;
	private int[] effectFrame;
	private byte[] effectState;
	int selectedIndex;
	TextTable labels;
	byte[] statLevels = new byte[11];
	private int popupTower;
	private int popupX;
	private int popupY;
	/**
	 * Scratch output: the cell index isSolidCell last tested inside the map, read by moveTo.
	 */
	int tmpIndex;
	/**
	 * Scratch output: slot of the sprite findTowerAt matched.
	 */
	int hitIndex;
	/**
	 * Scratch output: slot of the projectile checkCollision matched when it returns 5.
	 */
	int towerHit;
	private int shakeTimer;
	/**
	 * Enemies alive now, capped at 4 by updateGame; remaining counts enemies left to destroy and
	 * waveLeft those not yet spawned.
	 */
	private int spawnCount;
	private int spawnTimer;
	private int remaining;
	private int waveLeft;
	private static int tileCount;
	/**
	 * Static per-cell-type tables filled by loadTables; tile offsets shift the image in drawMap
	 * and tileCost gives durability and score.
	 */
	private static byte[] tileOffsetX;
	private static byte[] tileOffsetY;
	private static byte[] tileCost;

	public GameScreen(GameScreen2 canvas) {
		this.canvas = canvas;
		sprites = new Sprite[32];
		for (int i = 0; i < 32; i++) {
			// Each sprite is told its slot, which the collision queries use to skip the caller.
			sprites[i] = new Sprite(this, i);
		}

		cursor = sprites[0];
		effectX = new int[6];
		effectY = new int[6];
		effectFrame = new int[6];
		effectState = new byte[6];
	}

	public final void startLevel(int level) {
		// Lives and the charge cap come from the save record, so a new run inherits them.
		lives = GameCanvas.readSaveByte(113);
		ammo = 4;
		selectedTower = 1;
		score = 0;
		maxCount = GameCanvas.readSaveByte(129);
		countA = maxCount;
		countB = maxCount;
		countC = maxCount;
		lastBonusType = 0;
		bonusTimer = 0;

		try {
			// level * 7 + 1 always leaves level % 7 == 1, so the chapter branch of loadLevel runs:
			// chapter 0 gives 1, chapter 2 gives 15. A failed load is swallowed and leaves map
			// null.
			loadLevel(level * 7 + 1, true);
		} catch (Exception e) {
		}

	}

	/**
	 * Clears everything tied to the previous map before reading a new one: loaders, tile map, all
	 * sprites and both text tables.
	 */
	public final void loadLevel(int level, boolean isComplex) throws IOException {
		soundLoader.release();
		tileSprites.release();
		effectLoader.release();
		this.level = level;
		this.bonus = 0;
		if (map != null) {
			map.release();
		}

		map = null;

		for (int i = 0; i < 32; i++) {
			sprites[i].alive = false;
		}

		if (messageA != null) {
			messageA.release();
		}

		messageA = null;
		if (messageB != null) {
			messageB.release();
		}

		messageB = null;
		DataInputStream dis;
		// Chapter scenes come first; drawMessage later calls loadLevel(level, false) to enter the
		// stage itself.
		if (isComplex && this.level % 7 == 1) {
			int chapter = (this.level - 1) / 7;
			// Each chapter's resource sits 4 apart from 28: level 8 is chapter 1 and opens
			// resource 32.
			dis = levelLoader.open(28 + (chapter << 2));
			readMap(dis, true);
			messageB = new TextTable(dis);
			messageA = new TextTable(dis);
			lineCount = dis.readUnsignedByte();

			// lineCount scripted sprites take slots 0 upward, each placed at the centre of its
			// cell (col * 20 + 10) with kind offset by 28.
			for (int j = 0; j < lineCount; ++j) {
				byte kind = dis.readByte();
				byte col = dis.readByte();
				byte row = dis.readByte();
				byte direction = dis.readByte();
				sprites[j].spawn(kind + 28, col * 20 + 10, row * 20 + 10, direction);
			}

			if (lineCount > 0) {
				// Puts the first scripted sprite about four cells in from the view's top-left
				// corner.
				map.setViewOrigin(sprites[0].x / 20 - 4, sprites[0].y / 20 - 4);
			}

			dis.close();
			levelLoader.release();
			messageChar = -1;
			// Resets the message playback counters that drawMessage advances.
			messageIndex = charIndex = lineCharIndex = 0;
			GameScreen2.setPendingState(33);
		} else {
			// placeStartTower takes a life when it places the cursor, so this increment makes
			// entering a stage cost nothing; it also lifts a zero count to 1.
			++lives;
			if (lives < 1) {
				lives = 1;
			}

			dis = levelLoader.open(level - 1);
			readMap(dis, false);
			dis.close();
			levelLoader.release();
			spawnCount = 0;
			// Level 1 needs 10 kills, every other stage 20.
			remaining = this.level == 1 ? 10 : 20;
			waveLeft = this.level == 1 ? 10 : 20;
			spawnTimer = flashTimer = (shakeTimer = 0);
			placeStartTower(true, selectedTower, ammo);
			GameScreen2.setPendingState(17);
		}

	}

	/**
	 * Stream order: the TileMap data, a count of cell records (type, x, y, health), then a count
	 * of event records (type, x, y).
	 */
	private void readMap(DataInputStream stream, boolean full) throws IOException {
		map = new TileMap(this, stream);
		cellTypes = new byte[map.tileCount];
		cellHealth = new byte[map.tileCount];
		cellDurability = new byte[map.tileCount];

		int count = stream.readUnsignedShort();

		for (int i = 0; i < count; ++i) {
			byte type = stream.readByte();
			byte x = stream.readByte();
			byte y = stream.readByte();
			byte health = stream.readByte();
			int index = x + y * map.mapWidth;
			cellTypes[index] = type;
			cellHealth[index] = health;
			// On a stage each occupant's durability is its type's tileCost; chapter scenes use 1.
			cellDurability[index] = (byte) (full ? 1 : tileCost[type]);
		}

		eventCount = stream.readUnsignedShort();
		eventType = new byte[eventCount];
		eventX = new byte[eventCount];
		eventY = new byte[eventCount];
		goalIndex = -1;

		for (int i = 0; i < eventCount; ++i) {
			eventType[i] = stream.readByte();
			eventX[i] = stream.readByte();
			eventY[i] = stream.readByte();
			if (eventType[i] == 2) {
				startIndex = i;
			}

			if (eventType[i] == 3) {
				goalIndex = i;
			}
		}

	}

	/**
	 * Places the cursor on the start cell with the given kind and power, spending one life.
	 * Nothing happens when no lives are left or an enemy covers the start cell, which leaves the
	 * cursor dead so updateGame retries later.
	 */
	private void placeStartTower(boolean flag, byte type, int count) {
		bonusTimer = 0;
		lastBonusType = 0;
		if (lives <= 0) {
			lives = 0;
		} else {
			if (count < 1) {
				// Power is at least 1, so a respawned cursor never starts at 0.
				count = 1;
			}

			if (!findTowerAt(eventX[startIndex] * 20 + 10, eventY[startIndex] * 20 + 10, 0, 10, 240)) {
				cursor.spawn(type, eventX[startIndex] * 20 + 10, eventY[startIndex] * 20 + 10, 2);
				// Empties the start cell so the cursor is not spawned inside a solid occupant.
				cellTypes[eventX[startIndex] + eventY[startIndex] * map.mapWidth] = 0;
				if (flag) {
					map.setViewOrigin(eventX[startIndex] - 4, eventY[startIndex] - 4);
				}

				cursor.power = (byte) count;
				ammo = (byte) count;
				--lives;
				// The life count is saved at once, so quitting after a respawn keeps the loss.
				GameCanvas.writeSaveByte(lives, 113);
				GameCanvas.saveRecord();
			}
		}
	}

	private void drawSprites(Graphics g, int cameraX, int cameraY, int max) {
		for (int i = 0; i < 32; ++i) {
			// Draws sprites whose y lies in the 20-pixel band just above max: for max 100 that is
			// y 80 to 99. When max is the top edge of the view, every sprite above it is drawn.
			if (sprites[i].alive && !sprites[i].hidden && sprites[i].y < max && (sprites[i].y >= max - 20 || max == map.viewY * 20)) {
				sprites[i].draw(cameraX, cameraY);
			}
		}
	}

	private void drawHud(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 188, 176, 20);
		// animFrame counts 0 to 7; frames 0 to 2 use the first colour, giving a flashing power
		// bar.
		animFrame = animFrame + 1 & 7;
		g.setColor(animFrame < 3 ? 16777215 : '\uff00');
		// The power bar grows upward from y 206, 3 pixels per power point: power 4 fills 12
		// pixels.
		g.fillRect(31, 206 - cursor.power * 3, 6, cursor.power * 3);
		g.drawImage(soundLoader.image(36), 0, 188, 20);
		GameScreen2.drawNumber(g, soundLoader.image(24), 140, 200, score, 6, true, 20, 6, 6);
		// Digits come from one strip image, each 6 pixels wide, so value n is the clip at x 6 * n.
		GameCanvas.drawClipped(soundLoader.image(24), 23, 200, 0, 6 * lives, 6, 6);
		GameCanvas.drawClipped(soundLoader.image(24), 52, 200, 0, 6 * countA, 6, 6);
		GameCanvas.drawClipped(soundLoader.image(24), 76, 200, 0, 6 * countB, 6, 6);
		GameCanvas.drawClipped(soundLoader.image(24), 100, 200, 0, 6 * countC, 6, 6);
		if (bonusTimer > 0) {
			int i = 0;
			g.setColor(5607680);
			g.fillRect(114, 193, 18, 14);
			if (animFrame < 2) {
				// Fill height is the fraction of the full timer left, scaled to 14 pixels: with
				// save setting 0 the full timer is 224, so 112 frames left gives 7 pixels.
				i = bonusTimer * 14 / (224 * (GameCanvas.readSaveBits(1492, 4) + 1) * 1);
				g.setColor(16777215);
				g.fillRect(114, 207 - i, 18, i);
			}

			// Picks the icon for the active bonus: kind 6 uses image 38, kind 11 image 37, any
			// other image 39.
			g.drawImage(soundLoader.image(lastBonusType == 6 ? 38 : (lastBonusType == 11 ? 37 : 39)), 114, 193, 20);
		} else {
			lastBonusType = 0;
		}

		if (flashTimer > 0) {
			--flashTimer;
			g.drawImage(soundLoader.image(8), 136, 148, 20);
			g.drawImage(soundLoader.image(6), 140, 151, 20);
			// Shows the ones digit of remaining, with image 27 drawn to its left whenever the
			// count is 10 or more.
			g.drawImage(soundLoader.image(26 + remaining % 10), 156, 168, 20);
			if (remaining >= 10) {
				g.drawImage(soundLoader.image(27), 155, 168, 24);
			}
		}

	}

	final void drawMap(Graphics g, boolean draw_hud) {
		GameCanvas.clearScreen(0);
		map.paint(g);
		// Screen x of a map pixel is the map x plus this value; scrolling changes viewX by whole
		// cells and offsetX by pixels.
		int cameraX = 0 + map.offsetX - map.viewX * 20;
		int cameraY = 0 + map.offsetY - map.viewY * 20;

		// sprites of type 5 lie beneath the tiles
		for (int i = 0; i < 32; ++i) {
			if (sprites[i].alive && !sprites[i].hidden && (sprites[i].flags & 15) == 5) {
				sprites[i].draw(cameraX, cameraY);
			}
		}

		// The view covers 11 rows by 10 columns; rows go top to bottom so lower tiles cover
		// sprites above them.
		for (int y = map.viewY; y < map.viewY + 11; ++y) {
			int y2 = cameraY + (y + 1) * 20;
			// Sprites whose y lies in the row above, or above the view for the first row, are
			// drawn once, before this row's tiles, so taller
			// tiles overlap sprites behind them. Columns are drawn right to left to keep the same
			// overlap.
			drawSprites(g, cameraX, cameraY, y * 20);

			for (int x3 = map.viewX + 10 - 1; x3 >= map.viewX; --x3) {
				int index = x3 + y * map.mapWidth;
				// The view may reach past the map edges, so out-of-range cells are skipped before
				// cellTypes is read.
				if (x3 >= 0 && x3 < map.mapWidth && y >= 0 && y < map.mapHeight && cellTypes[index] > 0) {
					byte type = cellTypes[index];
					// Each occupant is placed from the bottom edge of its row (y2) plus its type's
					// offsets from loadTables.
					g.drawImage(tileSprites.image(type), cameraX + x3 * 20 + tileOffsetX[type], y2 + tileOffsetY[type], 20);
				}
			}
		}

		// Draws the sprites in the last visible row, which the loop above does not reach.
		drawSprites(g, cameraX, cameraY, (map.viewY + 11) * 20);

		// sprites of type 6 lie above everything
		for (int i = 0; i < 32; ++i) {
			if (sprites[i].alive && !sprites[i].hidden && (sprites[i].flags & 15) == 6) {
				sprites[i].draw(cameraX, cameraY);
			}
		}

		if (draw_hud) {
			drawHud(g);
		}

	}

	public final void drawFrame(Graphics g) {
		drawMap(g, true);
		// pulseFrame counts 0 to 31, and the rings show only on frames 0 to 6, growing in radius
		// from 6 to 18 pixels.
		pulseFrame = pulseFrame + 1 & 31;
		if (pulseFrame < 7) {
			g.drawImage(soundLoader.image(21), 8, 200, 3);
			g.drawImage(soundLoader.image(21), 168, 200, 3);
			g.setColor(16746496 + 4352 * pulseFrame);
			int i = (pulseFrame << 1) + 6;
			g.drawArc(8 - i, 200 - i, (i << 1) - 1, (i << 1) - 1, 0, 360);
			g.drawArc(168 - i, 200 - i, (i << 1) - 1, (i << 1) - 1, 0, 360);
		}

		if (shakeTimer > 0) {
			--shakeTimer;
			// The damage border shows on 3 of every 8 frames while shakeTimer counts down from 32.
			if ((shakeTimer & 7) > 4) {
				g.setColor(16711680);
				g.drawRect(0, 0, 175, 187);
				g.drawRect(1, 1, 173, 185);
			}
		}

	}

	final void drawMessage(Graphics g) {
		GameCanvas.clearScreen(0);
		String conString;
		// A one-character entry is a control code: it changes the picture and shows no text.
		if ((conString = messageA.text(messageIndex)).length() == 1) {
			messageChar = conString.charAt(0);
			conString = "";
		}

		// Code 109 is the only one that leaves out the backdrop image.
		if (messageChar != 109) {
			g.drawImage(soundLoader.image(16), 0, 19, 20);
		}

		switch (messageChar) {
			case 48:
				break;
			case 78:
				g.drawImage(soundLoader.image(17), 56, 43, 20);
				break;
			case 83:
				g.drawImage(soundLoader.image(18), 28, 67, 20);
				break;
			case 110:
				// Codes 110 and 115 blink their image, shown for 2 of every 4 calls.
				if ((charIndex & 3) < 2) {
					g.drawImage(soundLoader.image(17), 56, 43, 20);
				}
				break;
			case 115:
				if ((charIndex & 3) < 2) {
					g.drawImage(soundLoader.image(18), 28, 67, 20);
				}
				break;
			default:
				int i = 0;

				// Any other code animates the scene: scripted sprites show the next character of
				// their messageB line, other live sprites step, and the camera follows sprite 0.
				while (true) {
					if (i >= 32) {
						++lineCharIndex;
						moveCamera(sprites[0].x, sprites[0].y, 8);
						drawMap(g, false);
						break;
					}

					if (sprites[i].alive) {
						if (i < lineCount) {
							sprites[i].hidden = false;
							if (lineCharIndex < messageB.text(i).length()) {
								sprites[i].setChar(messageB.text(i).charAt(lineCharIndex));
							}
						} else {
							sprites[i].step();
						}
					}

					++i;
				}
		}

		g.setColor(0);
		g.fillRect(0, 159, 176, 49);
		canvas.drawBackground(g, 159, 49);
		if (charIndex > 0) {
			if (charIndex < conString.length()) {
				GameScreen2.drawOutlinedText(g, conString.substring(0, charIndex), 88, 176, 17, 681859, 14474468);
			} else {
				GameScreen2.drawOutlinedText(g, conString, 88, 176, 17, 681859, 14474468);
			}
		}

		// Each entry stays for 20 calls, with one more character revealed per call.
		++charIndex;
		if (charIndex >= 20) {
			charIndex = 0;
			++messageIndex;
			// After the last entry, the final chapter (level 28 or more) ends in the high-score
			// table; any other starts the stage.
			if (messageIndex >= messageA.size) {
				if (level >= 28) {
					saveHighScore();
				} else {
					try {
						loadLevel(level, false);
					} catch (Exception e) {
					}

				}

				return;
			}
		}

		// When save setting 6 is non-zero, key -7 skips the rest of the scene.
		if (GameCanvas.readSaveBits(1492, 6) > 0) {
			canvas.drawCornerIcon(g);
			switch (GameCanvas.previousKey) {
				case -7:
					if (level >= 28) {
						saveHighScore();
					} else {
						try {
							loadLevel(level, false);
						} catch (Exception e) {
						}
					}
			}
		}

	}

	/**
	 * Clears all six effects and resets every live sprite in slots 1 to 31 whose type nibble is 2,
	 * 6 or 7, leaving enemies and the cursor in place.
	 */
	private void updateTowers() {
		int i;
		for (i = 0; i < 6; ++i) {
			effectState[i] = 0;
		}

		for (i = 1; i < 32; ++i) {
			if (sprites[i].alive
					&& ((sprites[i].flags & 15) == 2
					|| (sprites[i].flags & 15) == 7
					|| (sprites[i].flags & 15) == 6)) {
				sprites[i].reset();
			}
		}

	}

	/**
	 * Takes the first free slot; when all six are busy the effect is dropped.
	 */
	private void spawnEffect(int x, int y, int frame, byte state) {
		for (int i = 0; i < 6; ++i) {
			if (effectState[i] <= 0) {
				effectX[i] = x;
				effectY[i] = y;
				effectFrame[i] = frame;
				effectState[i] = state;
				return;
			}
		}

	}

	public final void paintPlay(Graphics g) {
		advanceAnimation();
		updateSprites();
		drawMap(g, false);
		int cameraX = 0 + map.offsetX - map.viewX * 20;
		int cameraY = 0 + map.offsetY - map.viewY * 20;

		for (int i = 0; i < 6; ++i) {
			switch (effectState[i]) {
				// States 1 and 2 are in screen coordinates: rising 52 pixels a frame until y
				// reaches 104, then 69 a frame until -80, when the slot is freed.
				case 1:
					g.drawImage(soundLoader.image(1), effectX[i], effectY[i], 17);
					effectY[i] -= 52;
					if (effectY[i] <= 104) {
						effectState[i] = 2;
					}
					break;
				case 2:
					g.drawImage(soundLoader.image(1), effectX[i], effectY[i], 17);
					effectY[i] -= 69;
					if (effectY[i] <= -80) {
						effectState[i] = 0;
					}
					break;
				case 3:
				case 4:
				case 5:
					// States 3 to 5 draw images 3 to 5 in map coordinates, lifted by effectFrame,
					// which falls by 7 each step: a start of 21 gives lifts of 21, 14 and 7.
					g.drawImage(soundLoader.image(0 + effectState[i]), cameraX + effectX[i], cameraY - effectFrame[i] + effectY[i], 33);
					++effectState[i];
					effectFrame[i] -= 7;
					break;
				case 6:
					effectState[i] = 0;
					// State 6 frees the slot and leaves an explosion sprite at its map position.
					spawnAt(effectX[i], effectY[i]);
					break;
				default:
					break;
			}
		}

		view:
		if (GameScreen2.selection != 0) {
			do {
				Sprite target = sprites[GameScreen2.selection];
				// a living enemy keeps the view until it is destroyed
				if (target.alive && (target.flags & 15) == 1) {
					moveCamera(target.x, target.y, 8);
					++GameScreen2.animTick;

					if (GameCanvas.randomMask(7) == 0) {
						// About one frame in eight drops an effect within 40 pixels of the target;
						// it reaches state 6 three frames later.
						spawnEffect(GameCanvas.randomInRange(-40, 40) + target.x, GameCanvas.randomInRange(-40, 40) + target.y, 21, (byte) 3);
					}

					boolean destroyed = false;
					for (int k = 0; k < 6; ++k) {
						if (effectState[k] == 6
								&& GameCanvas.rectsIntersect(effectX[k], effectY[k], target.x - 20, target.y - 20, 40, 40)) {
							// Each state-6 effect within the 40-by-40 box around the target takes
							// 8 power, so a target with 20 power needs three hits.
							target.power -= 8;
							if (target.power <= 0) {
								spawnAt(target.x, target.y);
								score += Sprite.scoreValue[target.kind] * 10;
								bonus += Sprite.scoreValue[target.kind] * 10;
								--spawnCount;
								--remaining;
								flashTimer = 20;
								if (remaining <= 0) {
									GameScreen2.setPendingState(21);
								}

								target.reset();
								destroyed = true;
								break;
							}
						}
					}

					if (!destroyed) {
						break view;
					}
				}
			} while (++GameScreen2.selection < 32);

			// Once every slot has been swept, the stage ends when no enemies remain, respawning
			// the cursor if needed; otherwise play resumes in state 16.
			if (remaining <= 0) {
				if (!cursor.alive) {
					placeStartTower(false, (byte) 1, 4);
				}

				GameScreen2.setPendingState(21);
			} else {
				GameScreen2.setPendingState(16);
			}
		} else {
			moveCamera(cursor.x, cursor.y, 8);
			// With selection 0, the sweep starts after 50 frames; until then rising effects start
			// at random along the bottom edge.
			if (++GameScreen2.animTick > 50) {
				GameScreen2.animTick = 0;
				++GameScreen2.selection;
				updateTowers();
			} else if (GameCanvas.randomMask(3) == 0) {
				spawnEffect(GameCanvas.randomInRange(0, 176), 208, 0, (byte) 1);
			}
		}

		drawHud(g);
		// subState counts 0 to 7 and shifts the border colour each frame.
		GameScreen2.subState = GameScreen2.subState + 1 & 7;
		g.setColor(16711680 - 1114112 * GameScreen2.subState);
		g.drawRect(0, 0, 175, 187);
		g.drawRect(1, 1, 173, 185);
	}

	public final void drawLevelStart(Graphics g) {
		moveCamera(cursor.x, cursor.y, 4);
		drawMap(g, false);
		canvas.drawBackground(g, 73, 61);
		// Shows chapter and stage: level 9 gives (9 - 1) / 7 = 1 and (9 - 1) % 7 = 1, so image 28
		// twice.
		g.drawImage(soundLoader.image(27 + (level - 1) / 7), 50, 108, 17);
		g.drawImage(soundLoader.image(27 + (level - 1) % 7), 126, 108, 17);
		g.drawImage(soundLoader.image(25), 88, 108, 17);
		g.drawImage(soundLoader.image(23), 88, 85, 17);
		drawHud(g);
		switch (GameCanvas.previousKey) {
			case -7:
			case -6:
			case -5:
			case 53:
				// On level 1 the first confirm opens the hint for upgrade 10 instead; tryUpgrade
				// returns false once that bit is saved, so later presses start play.
				if (level == 1 && tryUpgrade(10, -30)) {
					return;
				}

				GameScreen2.setPendingState(16);
				break;
			default:
				break;
		}
	}

	public final void drawLevelCleared(Graphics g) {
		advanceAnimation();
		updateSprites();
		drawMap(g, false);
		canvas.drawBackground(g, 73, 61);
		g.drawImage(soundLoader.image(27 + (level - 1) / 7), 50, 108, 17);
		g.drawImage(soundLoader.image(27 + (level - 1) % 7), 126, 108, 17);
		g.drawImage(soundLoader.image(25), 88, 108, 17);
		g.drawImage(soundLoader.image(22), 88, 85, 17);
		drawHud(g);
		canvas.drawCornerIcon(g);
		switch (GameCanvas.previousKey) {
			case -7:
			case -6:
				// With save setting 6 at 0 this goes to state 2; otherwise the highest level
				// reached is saved and the cursor's kind carries over to the next stage.
				if (GameCanvas.readSaveBits(1492, 6) == 0) {
					GameScreen2.setPendingState(2);
				} else {
					byte unlocked = GameCanvas.readSaveByte(97);
					if (level > unlocked) {
						GameCanvas.writeSaveByte((byte) level, 97);
					}

					GameCanvas.saveRecord();
					selectedTower = cursor.kind;
					GameScreen2.setPendingState(24);
				}
		}

	}

	public final void drawGameOver(Graphics g) {
		advanceAnimation();
		updateSprites();
		drawMap(g, true);
		g.drawImage(soundLoader.image(12), 88, GameScreen2.animTick, 33);
		g.drawImage(soundLoader.image(13), 88, 208 - GameScreen2.animTick, 17);
		if (GameScreen2.animTick < 101) {
			// The step is 176 / subState while subState grows by 3, so the images slow down: from
			// 0 they move 58, 29, then 19 pixels, and animTick stops at 101.
			GameScreen2.subState += 3;
			GameScreen2.animTick += 176 / GameScreen2.subState;
		} else {
			GameScreen2.animTick = 101;
			switch (GameCanvas.previousKey) {
				case -7:
				case -6:
				case -5:
				case 53:
					canvas.menu.goTo(8, false, false);
			}
		}

	}

	/**
	 * Inserts score into the five saved slots, kept highest first, carrying each displaced value
	 * down. With 900, 500, 300, 200, 100 and score 400, slot 2 gets 400, the rest shift down, 100
	 * drops out and selectedIndex is 2. Equal scores do not displace, and selectedIndex stays -1
	 * when score does not place.
	 */
	final void saveHighScore() {
		selectedIndex = -1;
		int value = score;

		for (int i = 0; i < 5; ++i) {
			int data;
			if ((data = GameCanvas.readSaveBits(1044, i)) < value) {
				GameCanvas.writeSaveBits(value, 1044, i);
				value = data;
				if (selectedIndex < 0) {
					selectedIndex = i;
				}
			}
		}

		GameCanvas.saveRecord();
		GameScreen2.setPendingState(5);
	}

	final void finishLevel() {
		if (!cursor.alive) {
			lives = 1;
		}

		// Rebuilds the goal cell as type 5 with durability 4.
		int newIndex = eventX[goalIndex] + eventY[goalIndex] * map.mapWidth;
		cellTypes[newIndex] = 5;
		cellDurability[newIndex] = 4;
		updateTowers();
		GameScreen2.setPendingState(22);
	}

	/**
	 * One save bit per upgrade in slot 0 of bits 36: the first call for a bit sets it, saves,
	 * opens the popup and returns true; later calls return false.
	 */
	private boolean tryUpgrade(int upgrade, int popupDelay) {
		int upgrades;
		if (((upgrades = GameCanvas.readSaveBits(36, 0)) & 1 << upgrade) > 0) {
			return false;
		} else {
			GameCanvas.writeSaveBits(upgrades |= 1 << upgrade, 36, 0);
			GameCanvas.saveRecord();
			popupTower = upgrade;
			popupX = 166;
			// popupDelay becomes the vertical shift drawDialog applies, so -30 raises the popup 30
			// pixels.
			popupY = popupDelay;
			GameScreen2.setPendingState(23);
			return true;
		}
	}

	public final void drawDialog(Graphics g) {
		drawMap(g, true);
		g.translate(0, popupY);
		g.setColor(3487029);
		g.fillRect(5, 160, 166, 24);
		// The label scrolls left 4 pixels a frame and restarts at the right once its full width
		// has left the panel.
		popupX -= 4;
		g.setColor(14151254);
		g.drawString(labels.text(popupTower), 5 + popupX, 165, 20);
		if (popupX + GameCanvas.smallFont.stringWidth(labels.text(popupTower)) <= 0) {
			popupX = 166;
		}

		g.drawImage(soundLoader.image(15), 0, 160, 20);
		// statLevels is read unsigned (& 255) as the marker's x position.
		g.drawImage(soundLoader.image(14), statLevels[popupTower] & 255, 182, 17);
		g.translate(0, -popupY);
		switch (GameCanvas.previousKey) {
			case -7:
			case -6:
			case -5:
			case 53:
				GameScreen2.setPendingState(16);
		}

	}

	static void snapToGrid(Sprite sprite) {
		// Moves a sprite to the centre of its cell: x 47 becomes 50.
		sprite.x = sprite.x / 20 * 20 + 10;
		sprite.y = sprite.y / 20 * 20 + 10;
	}

	public final void handleInput() {
		if (!cursor.alive) {
			return;
		}
		advanceAnimation();
		int key = GameCanvas.previousKey;
		// A held direction key takes precedence over the last pressed key, so movement repeats
		// while held.
		switch (GameCanvas.currentKey) {
			case -4:
			case -3:
			case -2:
			case -1:
			case 50:
			case 52:
			case 54:
			case 56:
				key = GameCanvas.currentKey;
				break;
			default:
				break;
		}

		input:
		switch (key) {
			case -7:
				GameScreen2.setPendingState(25);
				break;
			case -6:
				GameScreen2.setPendingState(20);
				break;
			case -5:
			case 53:
				// While bonus kind 6 is active the shot is fired with false and the returned
				// sprite gets one extra power.
				Sprite location = cursor.fire(lastBonusType != 6);
				if (lastBonusType == 6) {
					if (location != null) {
						++location.power;
					}
				}
				break;
			case -4:
			case 54:
				// Turning snaps to the cell centre without moving; only a key in the current
				// direction moves 4 pixels.
				if (cursor.direction != 6) {
					snapToGrid(cursor);
				} else {
					cursor.x += 4;
				}

				cursor.direction = 6;
				break;
			case -3:
			case 52:
				if (cursor.direction != 4) {
					snapToGrid(cursor);
				} else {
					cursor.x -= 4;
				}

				cursor.direction = 4;
				break;
			case -2:
			case 56:
				if (cursor.direction != 8) {
					snapToGrid(cursor);
				} else {
					cursor.y += 4;
				}

				cursor.direction = 8;
				break;
			case -1:
			case 50:
				if (cursor.direction != 2) {
					snapToGrid(cursor);
				} else {
					cursor.y -= 4;
				}

				cursor.direction = 2;
				break;
			case 35:
				// Builds a wall on the neighbouring cell in the facing direction; the case breaks
				// out of the whole switch when that cell would be off the map edge.
				if (countC > 0) {
					int col = cursor.x / 20;
					int row = cursor.y / 20;
					// the wall goes on the neighbouring cell in the facing direction
					switch (cursor.direction) {
						case 2:
							if (row > 0) {
								--row;
								break;
							}
							break input;
						case 4:
							if (col > 0) {
								--col;
								break;
							}
							break input;
						case 6:
							if (col < map.mapHeight - 1) {
								++col;
								break;
							}
							break input;
						case 8:
							if (row < map.mapHeight - 1) {
								++row;
								break;
							}
							break input;
						default:
							break;
					}

					int index = col + row * map.mapWidth;
					byte type = map.tileKind[index];
					byte rotation = map.tileIndex[index];
					// The tile must have the bit for its rotation set in levelParams, the cell
					// must not already hold the goal or a wall, and no enemy may stand there.
					if ((TileMap.levelParams[type] & 1 << rotation) != 0
							&& cellTypes[index] != 5
							&& cellTypes[index] != 14
							&& !findTowerAt(col * 20 + 10, row * 20 + 10, 0, 10, 240)) {
						cellTypes[index] = 14;
						// 127 is the largest byte value, giving walls the most durability.
						cellDurability[index] = 127;
						snapToGrid(cursor);
						--countC;
					}
				}
				break;
			case 42:
				if (countA > 0) {
					--countA;
					updateTowers();
					GameScreen2.setPendingState(22);
				}
				break;
			case 48:
				// A charge is spent only when findTarget returns a sprite.
				if (countB > 0 && cursor.findTarget((byte) 19) != null) {
					--countB;
				}
		}

		// Codes 1 to 3 (map edge, solid cell, blocked tile) pull the cursor back to its cell
		// centre; 4 (enemy overlap) restores the position advanceAnimation saved at the start of
		// the frame.
		switch (checkTerrain(cursor)) {
			case 1:
			case 2:
			case 3:
				snapToGrid(cursor);
				break;
			case 4:
				cursor.x = cursor.prevX;
				cursor.y = cursor.prevY;
				break;
			default:
				break;
		}

	}

	final int checkBlocked(Sprite sprite) {
		// The mask holds the bits of 48 the sprite lacks, so a sprite with flags 16 only finds
		// sprites carrying bit 32.
		return findTowerAt(sprite.x, sprite.y, sprite.index, 1, ~sprite.flags & 48) ? 4 : 0;
	}

	/**
	 * Returns 2 after damaging the solid cell found at (x, y), using the tmpIndex isSolidCell set;
	 * returns 4 after attacking the sprite findTowerAt matched; otherwise 0.
	 */
	final int moveTo(Sprite sprite, int x, int y) {
		if (isSolidCell(x, y)) {
			damageCell(sprite, tmpIndex);
			return 2;
		} else if (findTowerAt(x, y, sprite.index, 1, ~sprite.flags & 48)) {
			attackTarget(sprite, sprites[hitIndex]);
			return 4;
		} else {
			return 0;
		}
	}

	final int checkCollision(Sprite sprite) {
		// Return codes: 1 outside the map, 2 inside a solid cell, 5 meeting another projectile, 4
		// overlapping an opposing sprite, 0 clear.
		if (!GameCanvas.rectsIntersect(sprite.x, sprite.y, 0, 0, map.pixelWidth, map.pixelHeight)) {
			return 1;
		} else if (isSolidCell(sprite.x, sprite.y)) {
			return 2;
		} else {
			// look for another projectile that meets this one
			boolean hit = false;
			int col = sprite.x / 20;
			for (int i = 0; i < 32; ++i) {
				Sprite other = sprites[i];
				if (other.alive && i != sprite.index && (other.flags & 15) == 2) {
					// Direction values that sum to 10 (2 with 8, 4 with 6) are opposite, so the
					// two are flying head-on.
					if (other.direction + sprite.direction == 10) {
						// flying head-on: they hit once they have crossed
						if (col == other.x / 20) {
							if (other.direction < sprite.direction) {
								hit = other.prevY >= sprite.prevY && other.y <= sprite.y;
							} else {
								hit = other.prevY <= sprite.prevY && other.y >= sprite.y;
							}
						} else if (other.direction < sprite.direction) {
							hit = other.prevX >= sprite.prevX && other.x <= sprite.x;
						} else {
							hit = other.prevX <= sprite.prevX && other.x >= sprite.x;
						}
					} else {
						int dx = other.x - sprite.x;
						int dy = other.y - sprite.y;
						// Any other pair hits when their centres are under 6 pixels apart (squared
						// distance below 36).
						hit = dx * dx + dy * dy < 36;
					}

					if (hit) {
						towerHit = i;
						break;
					}
				}
			}

			if (hit) {
				return 5;
			} else if (findTowerAt(sprite.x, sprite.y, sprite.index, 1, ~sprite.flags & 48)) {
				return 4;
			} else {
				return 0;
			}
		}
	}

	final int checkTerrain(Sprite sprite) {
		// The centre must stay at least 10 pixels inside every map edge, so the whole 20-by-20 box
		// is on the map.
		if (!GameCanvas.rectsIntersect(sprite.x, sprite.y, 10, 10, map.pixelWidth - 20 + 1, map.pixelHeight - 20 + 1)) {
			return 1;
		} else if (isSolidCell(sprite.x - 10, sprite.y - 10)) {
			// Tests the four corners of the box; the -1 keeps each far corner inside the same
			// cell.
			return 2;
		} else if (isSolidCell(sprite.x + 10 - 1, sprite.y - 10)) {
			return 2;
		} else if (isSolidCell(sprite.x - 10, sprite.y + 10 - 1)) {
			return 2;
		} else if (isSolidCell(sprite.x + 10 - 1, sprite.y + 10 - 1)) {
			return 2;
		} else if (isWalkable(sprite.x - 10, sprite.y - 10)) {
			return 3;
		} else if (isWalkable(sprite.x + 10 - 1, sprite.y - 10)) {
			return 3;
		} else if (isWalkable(sprite.x - 10, sprite.y + 10 - 1)) {
			return 3;
		} else if (isWalkable(sprite.x + 10 - 1, sprite.y + 10 - 1)) {
			return 3;
		} else {
			// Only when every corner is clear does it look for an enemy within 10 pixels.
			return findTowerAt(sprite.x, sprite.y, sprite.index, 10, 240) ? 4 : 0;
		}
	}

	private boolean isSolidCell(int x, int y) {
		// Points off the map count as not solid, and tmpIndex is left unchanged for them.
		if (x < 0) {
			return false;
		} else if (y < 0) {
			return false;
		} else if (x >= map.pixelWidth) {
			return false;
		} else if (y >= map.pixelHeight) {
			return false;
		} else {
			tmpIndex = x / 20 + y / 20 * map.mapWidth;
			if (cellTypes[tmpIndex] > 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	final void damageCell(Sprite sprite, int index) {
		// The byte cast keeps the subtraction in byte range.
		cellDurability[index] = (byte) (cellDurability[index] - sprite.power);
		// Any hit on the goal cell starts the damage border.
		if (cellTypes[index] == 5) {
			shakeTimer = 32;
		}

		if (cellDurability[index] <= 0) {
			// Score for destroyed cells goes only to attackers whose type flags have 16 in bits
			// 48.
			if ((Sprite.typeFlags[sprite.kind] & 48) == 16) {
				score += tileCost[cellTypes[index]];
				bonus += tileCost[cellTypes[index]];
			}

			cellTypes[index] = 0;
			cellDurability[index] = 0;
			// The map tile is advanced to its next index for every destroyed cell except the goal;
			// with no goal event no tile changes.
			if (goalIndex >= 0 && eventX[goalIndex] + map.mapWidth * eventY[goalIndex] != index) {
				map.setTile(index, map.tileKind[index], map.tileIndex[index] + 1);
			}

			int col = index % map.mapWidth;
			int row = index / map.mapWidth;
			// a destroyed cell may hold a hidden power-up
			for (int i = 0; i < eventCount; ++i) {
				if (eventType[i] == 4 && eventX[i] == col && eventY[i] == row) {
					int kind = GameCanvas.randomInRange(4, 12);
					Sprite sprite2;
					if ((sprite2 = findFreeSprite()) != null) {
						// The power-up appears 5 pixels below the cell centre, with a kind from
						// randomInRange(4, 12).
						sprite2.spawn(kind, col * 20 + 10, row * 20 + 15, 2);
					}
					break;
				}
			}

			spawnAt(col * 20 + 10, row * 20 + 10);
		}
	}

	/**
	 * Matches the first live sprite in slot order, other than skipIndex, whose type nibble is 1
	 * and whose flags share a bit with targetMask, when its 19-by-19 box meets the box of side 2 *
	 * radius - 1 around the point; skipIndex -1 checks every slot.
	 */
	private boolean findTowerAt(int cellX, int cellY, int skipIndex, int radius, int targetMask) {
		int x = cellX - radius;
		int y = cellY - radius;

		for (int i = 0; i < 32; ++i) {
			if (sprites[i].alive
					&& i != skipIndex
					&& (sprites[i].flags & 15) == 1
					&& (sprites[i].flags & targetMask) != 0
					&& GameCanvas.boxesOverlap(x, y, (radius << 1) - 1, (radius << 1) - 1, sprites[i].x - 10, sprites[i].y - 10, 19, 19)) {
				hitIndex = i;
				return true;
			}
		}

		return false;
	}

	final void attackTarget(Sprite sprite, Sprite target) {
		// Damage applies only in state 16.
		if (GameScreen2.currentState != 16) {
			return;
		}

		// The cursor takes no damage while bonus kind 7 is active.
		if (!(target.index == 0 && lastBonusType == 7)) {
			target.power -= sprite.power;
			if (target.power <= 0) {
				spawnAt(target.x, target.y);
				if (target.index == 0) {
					// A destroyed cursor drops to 0 power; with no lives left the game ends,
					// otherwise updateGame respawns it.
					ammo = 0;
					if (lives <= 0) {
						lives = 0;
						GameScreen2.setPendingState(19);
					}
				} else {
					// Enemy kills give ten times the kind's scoreValue and count down remaining;
					// the last one ends the stage.
					score += Sprite.scoreValue[target.kind] * 10;
					bonus += Sprite.scoreValue[target.kind] * 10;
					--spawnCount;
					--remaining;
					flashTimer = 20;
					if (remaining <= 0) {
						GameScreen2.setPendingState(21);
					}
				}
				target.reset();
			} else if (target.index == 0) {
				// A cursor that survives shakes the border, and ammo follows its new power.
				shakeTimer = 32;
				ammo = (byte) target.power;
			}

		}
	}

	private boolean isWalkable(int x, int y) {
		if (x < 0) {
			return false;
		} else if (y < 0) {
			return false;
		} else if (x >= map.pixelWidth) {
			return false;
		} else if (y >= map.pixelHeight) {
			return false;
		} else {
			int index = x / 20 + y / 20 * map.mapWidth;
			byte type = map.tileKind[index];
			// A type with levelParams 0 is open in every rotation; otherwise a set bit for the
			// rotation blocks the cell. Points off the map are not walkable.
			if (TileMap.levelParams[type] == 0) {
				return true;
			} else {
				byte rotation = map.tileIndex[index];
				return (TileMap.levelParams[type] & 1 << rotation) == 0;
			}
		}
	}

	public final void applyPowerUp(Sprite powerUp) {
		GameCanvas.replaceScreen(GameScreen2.pickupSound);
		switch (powerUp.kind) {
			case 4:
				// Each stat power-up raises its value up to its cap, or gives points when it is
				// already at the cap.
				if (cursor.power < 4) {
					ammo = 4;
					cursor.power = 4;
				} else {
					score += 500;
					bonus += 500;
				}

				tryUpgrade(3, 0);
				break;
			case 5:
				if (countA < maxCount) {
					++countA;
				} else {
					score += 100;
					bonus += 100;
				}

				tryUpgrade(4, 0);
				break;
			case 6:
				lastBonusType = powerUp.kind;
				// Timed bonuses last 224 frames times (save setting + 1): setting 1 gives 448.
				bonusTimer = 224 * (GameCanvas.readSaveBits(1492, 4) + 1) * 1;
				tryUpgrade(8, 0);
				break;
			case 7:
				lastBonusType = powerUp.kind;
				bonusTimer = 224 * (GameCanvas.readSaveBits(1492, 4) + 1) * 1;
				tryUpgrade(7, 0);
				break;
			case 8:
				if (cursor.power < 4) {
					++ammo;
					++cursor.power;
				} else {
					score += 100;
					bonus += 100;
				}

				tryUpgrade(2, 0);
				break;
			case 9:
				if (lives < 9) {
					++lives;
					GameCanvas.writeSaveByte(lives, 113);
					GameCanvas.saveRecord();
				} else {
					score += 500;
					bonus += 500;
				}

				tryUpgrade(0, 0);
				break;
			case 10:
				if (cursor.kind < 3) {
					++cursor.kind;
				} else {
					score += 300;
					bonus += 300;
				}

				tryUpgrade(1, 0);
				break;
			case 11:
				lastBonusType = powerUp.kind;
				bonusTimer = 224 * (GameCanvas.readSaveBits(1492, 4) + 1) * 1;
				tryUpgrade(9, 0);
				break;
			case 12:
				if (countC < maxCount) {
					++countC;
				} else {
					score += 100;
					bonus += 100;
				}

				tryUpgrade(6, 0);
				break;
			case 13:
				if (countB < maxCount) {
					++countB;
				} else {
					score += 100;
					bonus += 100;
				}

				tryUpgrade(5, 0);
				break;
			default:
				break;
		}

	}

	public final void updateGame() {
		// Order matters: sprites step first, then the camera follows, then new enemies spawn.
		updateSprites();
		if (cursor.alive) {
			moveCamera(cursor.x, cursor.y, 4);
		} else if (moveCamera(eventX[startIndex] * 20 + 10, eventY[startIndex] * 20 + 10, 8) > 0) {
			// respawn once the view has settled on the start cell
			placeStartTower(false, (byte) 1, 4);
		}

		// A spawn is tried once every 8 frames while fewer than 4 enemies are alive. The random
		// event may not be a spawn point or may be covered by an enemy, in which case that frame
		// spawns nothing.
		if (waveLeft > 0) {
			spawnTimer = spawnTimer + 1 & 7;
			if (spawnTimer <= 0 && spawnCount < 4) {
				int event = GameCanvas.randomInRange(0, eventCount - 1);
				Sprite enemy;
				if (eventType[event] == 1
						&& !findTowerAt(eventX[event] * 20 + 10, eventY[event] * 20 + 10, -1, 10, 240)
						&& (enemy = findFreeSprite()) != null) {
					// The spawn cell is emptied so the enemy does not start inside a solid cell.
					cellTypes[eventX[event] + eventY[event] * map.mapWidth] = 0;
					++spawnCount;
					--waveLeft;
					enemy.spawn(GameCanvas.randomInRange(28, 31), eventX[event] * 20 + 10, eventY[event] * 20 + 10, 8);
				}
			}
		}

		int goal = eventX[goalIndex] + map.mapWidth * eventY[goalIndex];
		// Losing the goal cell ends the game in state 19.
		if (cellTypes[goal] <= 0) {
			GameScreen2.setPendingState(19);
		}

		if (bonusTimer > 0) {
			--bonusTimer;
			if (bonusTimer <= 0) {
				lastBonusType = 0;
			}
		}
	}

	final int getGoalX() {
		return eventX[goalIndex];
	}

	final int getGoalY() {
		return eventY[goalIndex];
	}

	public final Sprite findFreeSprite() {
		// Searches from slot 31 down and never returns slot 0, which belongs to the cursor.
		for (int i = 31; i > 0; --i) {
			if (!sprites[i].alive) {
				return sprites[i];
			}
		}

		return null;
	}

	private void updateSprites() {
		// Starts at slot 1: handleInput moves the cursor, not step.
		for (int i = 1; i < 32; ++i) {
			if (sprites[i].alive) {
				sprites[i].step();
			}
		}

	}

	private void advanceAnimation() {
		// The saved position lets handleInput undo a move into an enemy.
		cursor.prevX = cursor.x;
		cursor.prevY = cursor.y;
		cursor.hidden = false;
		++cursor.frame;
		// frame wraps at the kind's frameCount, and each wrap advances cycle, which wraps at
		// cycleCount.
		cursor.frame %= Sprite.frameCount[cursor.kind];
		if (cursor.frame == 0) {
			++cursor.cycle;
			cursor.cycle %= Sprite.cycleCount[cursor.kind];
		}

	}

	final void spawnAt(int x, int y) {
		Sprite sprite;
		if ((sprite = findFreeSprite()) != null) {
			// The explosion sound plays only when a free slot exists for the explosion.
			GameCanvas.replaceScreen(GameScreen2.explosionSound);
			sprite.spawn(0, x, y, 2);
		}

	}

	// returns 1 when the view did not move
	private int moveCamera(int x, int y, int speed) {
		int oldX = map.offsetX;
		int oldY = map.offsetY;
		x += map.offsetX - map.viewX * 20;
		y += map.offsetY - map.viewY * 20;
		// The target stays still while its screen position is inside x 72 to 103 and y 70 to 117;
		// outside that, the view moves toward it by at most speed pixels per call. A target at
		// screen x 60 with speed 8 moves offsetX by min(12, 8) = 8.
		if (x < 72) {
			map.offsetX += Math.min(72 - x, speed);
			// offsetX stays within -24 to 0: when it passes either end, the view scrolls one
			// column and the offset shifts by 20, or it is clamped at the map edge.
			if (map.offsetX > 0) {
				if (map.viewX > 0) {
					map.scrollByColumns(-1);
					map.offsetX -= 20;
				} else {
					map.offsetX = 0;
				}
			}
		}

		if (x >= 104) {
			map.offsetX -= Math.min(x - 104, speed);
			if (map.offsetX <= -24) {
				if (map.viewX + 10 < map.mapWidth) {
					map.scrollByColumns(1);
					map.offsetX += 20;
				} else {
					map.offsetX = -24;
				}
			}
		}

		if (y < 70) {
			map.offsetY += Math.min(70 - y, speed);
			if (map.offsetY > 0) {
				if (map.viewY > 0) {
					map.scrollByRows(-1);
					map.offsetY -= 20;
				} else {
					map.offsetY = 0;
				}
			}
		}

		if (y >= 118) {
			map.offsetY -= Math.min(y - 118, speed);
			// The window draws 11 rows, so the offset may fall to -32 before scrolling; the bottom
			// limit uses mapHeight rather than mapWidth.
			if (map.offsetY <= -32) {
				if (map.viewY + 11 < map.mapHeight) {
					map.scrollByRows(1);
					map.offsetY += 20;
				} else {
					map.offsetY = -32;
				}
			}
		}

		// updateGame uses this to wait until the camera has settled before respawning the cursor.
		return oldX == map.offsetX && oldY == map.offsetY ? 1 : 0;
	}

	public static void loadTables(DataInputStream dis) throws IOException {
		// Reads a count, then that many bytes each of x offsets, y offsets and costs, in that
		// order.
		tileOffsetX = new byte[tileCount = dis.readUnsignedShort()];
		tileOffsetY = new byte[tileCount];
		tileCost = new byte[tileCount];
		dis.readFully(tileOffsetX);
		dis.readFully(tileOffsetY);
		dis.readFully(tileCost);
	}
}
