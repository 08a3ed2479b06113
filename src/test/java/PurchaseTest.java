/*
 * Checks what Billing.paid decides: the full-game offer on a later start, stage select, clearing
 * level 1 and shop buys. Billing.paid is set just before the key that asks for payment. The
 * results are read from the GameCanvas save fields, above all slot 6 of field 1492, which marks
 * the full game, and from the game's counts and tank kind. One test forces game over to check that
 * the score reaches the high-score list.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PurchaseTest {
    private GameScreen game;

    /** Back at the main menu after the first start, then start again: the full-game offer. */
    private void offerOfTheFullGame(boolean paid) throws Exception {
        Phone.menu();
        // Set before FIRE, because the offer reads it when it is answered.
        Billing.paid = paid;
        Phone.key(Phone.FIRE);
        Phone.waitState(33);
        // Leaving intro state 33 for menu state 2 makes the next FIRE a later start, which opens
        // the offer as a nested Menu.
        GameScreen2.setPendingState(2);
        Phone.waitState(2);
        Phone.key(Phone.FIRE);
        assertTrue(Menu.depth > 0);
        Phone.key(Phone.FIRE);
    }

    /** Level 1 with its last enemy tank in front of the player's tank, then fire. */
    private void clearLevelOne(final boolean fullGame) throws Exception {
        game = Phone.play();
        Phone.onCanvas(new Phone.Task() {
            public void run() throws Exception {
                // On the paint thread, slot 6 of field 1492 becomes 1 or 0, and remaining is set
                // to 1 so the kind-28 tank spawned one cell ahead is the last one.
                GameCanvas.writeSaveBits(fullGame ? 1 : 0, 1492, 6);
                Phone.set(game, "remaining", Integer.valueOf(1));
            }
        });
        Phone.spawn(28, game.cursor.x, game.cursor.y - 20, 8);
        Phone.key(Phone.FIRE);
        // Its death leads to state 21, which SOFT1 leaves.
        Phone.waitState(21);
        Phone.key(Phone.SOFT1);
    }

    @Test
    public void laterStartsOfferTheFullGameAndUnpaidUnlocksNothing() throws Exception {
        offerOfTheFullGame(false);
        Phone.key(Phone.FIRE);
        assertEquals(0, Menu.depth);
        assertEquals(2, GameScreen2.currentState);
        // Unpaid, the offer closes to menu state 2 and slot 6 stays 0.
        assertEquals(0, GameCanvas.readSaveBits(1492, 6));
    }

    @Test
    public void stageSelectOffersTheLockedRowsAndStartsAnOpenOne() throws Exception {
        offerOfTheFullGame(true);
        Phone.key(Phone.FIRE);
        // Paid, the offer sets slot 6 and opens stage select state 32.
        Phone.waitState(32);
        assertEquals(1, GameCanvas.readSaveBits(1492, 6));
        // Unpaid again, the locked row below brings an offer that SOFT2 closes. UP then FIRE
        // starts the open row at level 1.
        Billing.paid = false;
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertTrue(Menu.depth > 0);
        Phone.key(Phone.SOFT2);
        assertEquals(0, Menu.depth);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Phone.waitState(33);
        assertEquals(1, Phone.game().level);
    }

    @Test
    public void clearedLevelInTheTrialReturnsToTheMainMenu() throws Exception {
        clearLevelOne(false);
        Phone.waitState(2);
    }

    @Test
    public void clearedLevelOfTheFullGameLoadsTheNext() throws Exception {
        clearLevelOne(true);
        Phone.waitState(17);
        // With slot 6 set, the cleared level loads level 2 and save byte 97 becomes 1.
        assertEquals(2, game.level);
        assertEquals(1, GameCanvas.readSaveByte(97));
    }

    @Test
    public void gameOverContinueDeclinedSavesTheScoreToTheList() throws Exception {
        game = Phone.play();
        Phone.onCanvas(new Phone.Task() {
            public void run() throws Exception {
                Phone.set(game, "score", Integer.valueOf(1234));
                // Emptying the goal cell at getGoalX + getGoalY * mapWidth brings game over in
                // state 19.
                game.cellTypes[game.getGoalX() + game.getGoalY() * game.map.mapWidth] = 0;
            }
        });
        Phone.waitState(19);
        // FIRE is pressed only once animTick has passed 100, checked one frame at a time.
        while (GameScreen2.animTick < 101) {
            Phone.waitFrames(1);
        }
        Phone.key(Phone.FIRE);
        assertTrue(Menu.depth > 0);
        // SOFT2 declines the continue offer. The score 1234 is stored in field 1044 slot 0, and
        // the high-score state 5 opens at index 0.
        Phone.key(Phone.SOFT2);
        Phone.waitState(5);
        assertEquals(1234, GameCanvas.readSaveBits(1044, 0));
        assertEquals(0, game.selectedIndex);
    }

    @Test
    public void paidShopPurchasesTakeEffect() throws Exception {
        game = Phone.play();
        Billing.paid = true;
        Phone.key(Phone.SOFT2);
        Phone.waitState(25);
        // DOWN picks the second entry, and three FIREs buy it: maxCount and save byte 129 become
        // 2, with countA at 2.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        assertEquals(2, game.maxCount);
        assertEquals(2, GameCanvas.readSaveByte(129));
        assertEquals(2, game.countA);
        // UP and three FIREs buy tank kind 3. It is saved as 2 in field 1364 slot 0, with slot 1
        // of field 1492 set to 1.
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        assertEquals(3, game.cursor.kind);
        assertEquals(2, GameCanvas.readSaveBits(1364, 0));
        assertEquals(1, GameCanvas.readSaveBits(1492, 1));
    }
}
