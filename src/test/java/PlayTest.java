/*
 * Plays level 1 from Phone.play, which sets waveLeft to 0 and kills sprites 1 to 31 before each
 * test. The tests cover shells, special weapons, power-ups, the HUD, draw order and the in-game
 * menus. They place sprites and bonuses between frames with Phone.spawn and Phone.bonus, press
 * keys and wait some frames. Then they read game fields, save fields or screen pixels. Positions
 * are in pixels at 20 to a map cell, so a cell index is x / 20 + (y / 20) * mapWidth.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PlayTest {
    private GameScreen game;

    /** An enemy tank of the kind, held still by bonus 11 the given cells from the player's tank. */
    private Sprite enemy(int kind, int dx, int dy) throws Exception {
        // Bonus 11 goes on before the spawn so the tank keeps still where it is put. For dx 0, dy
        // -1 it lands 20 pixels, one cell, above the player's tank.
        Phone.bonus(11);
        return Phone.spawn(kind, game.cursor.x + dx * 20, game.cursor.y + dy * 20, 8);
    }

    @Test
    public void chapterIntroMovesItsActorsThenLevelOneStarts() throws Exception {
        Phone.menu();
        Phone.key(Phone.FIRE);
        // From the main menu on a first start, FIRE leads to state 33, where sprite 0 moves up
        // before level 1 loads in state 17.
        Phone.waitState(33);
        GameScreen game = Phone.game();
        int y = game.sprites[0].y;
        Phone.waitFrames(10);
        assertTrue(game.sprites[0].y < y);
        Phone.waitState(17);
        assertEquals(1, game.level);
        // Save byte 17 holds 1 once level 1 has been reached.
        assertEquals(1, GameCanvas.readSaveByte(17));
    }

    @Test
    public void shellDestroysAnEnemyTankAndTheScoreRises() throws Exception {
        game = Phone.play();
        Sprite tank = enemy(28, 0, -1);
        Phone.key(Phone.FIRE);
        Phone.waitFrames(3);
        assertFalse(tank.alive);
        // One shell kills the kind-28 tank one cell ahead for 100 points and leaves remaining at
        // 9.
        assertEquals(100, Phone.score());
        assertEquals(9, Phone.get(game, "remaining"));
        // Eight more frames pass before checking that no live sprite of kind 0 is left.
        Phone.waitFrames(8);
        for (int i = 1; i < 32; i++) {
            assertFalse(game.sprites[i].alive && game.sprites[i].kind == 0);
        }
    }

    @Test
    public void wallGoesOnTheCellTheTankFaces() throws Exception {
        game = Phone.play();
        // front is the cell one row above the tank's cell. With the tank at 90,130 it is 4 + 5 *
        // mapWidth.
        int front = game.cursor.x / 20 + (game.cursor.y / 20 - 1) * game.map.mapWidth;
        // 35 is the MIDP code of the pound key. It sets the front cell to type 14 and uses up
        // countC.
        Phone.key(35);
        assertEquals(14, game.cellTypes[front]);
        assertEquals(0, game.countC);
    }

    @Test
    public void airstrikeDestroysTheEnemiesThenPlayGoesOn() throws Exception {
        game = Phone.play();
        Sprite tank = enemy(31, 2, -3);
        // 42 is the MIDP star key. It enters state 22 and uses up countA, and back in play state
        // 16 the kind-31 tank two cells right and three up is gone, with the score at 400.
        Phone.key(42);
        Phone.waitState(22);
        assertEquals(0, game.countA);
        Phone.waitState(16);
        assertFalse(tank.alive);
        assertEquals(400, Phone.score());
    }

    @Test
    public void missileHomesOnAnEnemyTank() throws Exception {
        game = Phone.play();
        Sprite tank = enemy(31, 1, -2);
        // 48 is the MIDP 0 key, which uses up countB. Within 20 frames the kind-31 tank one cell
        // right and two up is dead, for 400 points.
        Phone.key(48);
        assertEquals(0, game.countB);
        Phone.waitFrames(20);
        assertFalse(tank.alive);
        assertEquals(400, Phone.score());
    }

    @Test
    public void powerUpGivesItsEffectAndShowsItsPopup() throws Exception {
        game = Phone.play();
        // A kind-9 sprite on the tank's own spot is taken at once. Popup state 23 shows with lives
        // 1 and popupTower 0, and FIRE closes it.
        Phone.spawn(9, game.cursor.x, game.cursor.y, 2);
        Phone.waitState(23);
        assertEquals(1, game.lives);
        assertEquals(0, Phone.get(game, "popupTower"));
        Phone.key(Phone.FIRE);
        Phone.waitState(16);
    }

    @Test
    public void hudShowsTheArmourBarAndTheBonusTimer() throws Exception {
        game = Phone.play();
        Phone.bonus(11);
        Phone.waitFrames(2);
        int armour = Phone.pixel(33, 205);
        int timer = Phone.pixel(120, 205);
        // Each sampled pixel must be white or the bar's own colour: the armour bar at 33,205 and
        // the timer at 120,205.
        assertTrue(armour == 0xFFFFFF || armour == 0x00FF00);
        assertTrue(timer == 0xFFFFFF || timer == 0x559100);
    }

    @Test
    public void brickRowCoversTheTankStandingBehindIt() throws Exception {
        game = Phone.play();
        Phone.bonus(11);
        Phone.spawn(28, game.cursor.x, game.cursor.y - 35, 8);
        // The tank spawned 35 pixels up stands in the row above the player's cell, and that cell
        // is then made type 1.
        game.cellTypes[game.cursor.x / 20 + (game.cursor.y / 20 - 1) * game.map.mapWidth] = 1;
        Phone.waitFrames(2);
        // Screen position is the map offset minus the view origin times 20, plus the map pixel.
        // The test compares points 2 and 12 pixels into that row.
        int x = game.map.offsetX - game.map.viewX * 20 + game.cursor.x;
        int y = game.map.offsetY - game.map.viewY * 20 + (game.cursor.y / 20 - 1) * 20;
        assertEquals(Phone.pixel(x, y + 12), Phone.pixel(x, y + 2));
    }

    @Test
    public void pauseMenuSwitchesTheSoundAndReturnsToPlay() throws Exception {
        game = Phone.play();
        // SOFT1 opens pause state 20. Sound was off after Phone.title, so two DOWNs and FIRE
        // switch it on at volume 100, and UP then FIRE resume play.
        Phone.key(Phone.SOFT1);
        Phone.waitState(20);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(100, GameCanvas.sfxVolume);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Phone.waitState(16);
    }

    @Test
    public void fieldShopOfferUnpaidChangesNothing() throws Exception {
        game = Phone.play();
        // SOFT2 opens shop state 25. With Billing.paid false the purchase through the nested Menu
        // leaves the tank kind at 1 and the two save fields as they were.
        Phone.key(Phone.SOFT2);
        Phone.waitState(25);
        Phone.key(Phone.FIRE);
        assertTrue(Menu.depth > 0);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        assertEquals(0, Menu.depth);
        assertEquals(1, game.cursor.kind);
        assertEquals(0, GameCanvas.readSaveBits(1492, 1));
        assertEquals(1, GameCanvas.readSaveBits(1428, 0));
    }

    @Test
    public void interruptionPausesAndFireResumes() throws Exception {
        game = Phone.play();
        // The first pauseApp sends the game to state 6. A second one while paused keeps it there
        // until FIRE resumes play.
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        Phone.waitState(6);
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        Phone.waitFrames(2);
        Phone.key(Phone.FIRE);
        Phone.waitState(16);
    }
}
