/*
 * Drives the game's start screens and main menu on the emulated phone. Each test starts a fresh
 * game through Phone and presses keys. It then checks GameScreen2.currentState, fields read by
 * reflection or the URLs passed to the emulator. Every screen change is awaited with waitState, so
 * a screen that never arrives fails and names the state reached instead.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MenuTest {
    @Test
    public void loadsThenAsksForSound() throws Exception {
        Phone.start();
        assertNotNull(Phone.get(Phone.screens(), "background"));
        assertNotNull(Phone.game().effectLoader);
        assertEquals(7, GameScreen2.currentState);
    }

    @Test
    public void soundPromptAnsweredOffSilencesTheGame() throws Exception {
        Phone.start();
        // SOFT2 answers the prompt with sound off, so the effects volume is 0 once the title state
        // 0 is reached.
        Phone.key(Phone.SOFT2);
        Phone.waitState(0);
        assertEquals(0, GameCanvas.sfxVolume);
    }

    @Test
    public void anyKeyLeavesTheTitleForTheMainMenu() throws Exception {
        Phone.title();
        // 56 is the MIDP code of the 8 key, and it too moves the title on to menu state 2.
        Phone.key(56);
        Phone.waitState(2);
    }

    @Test
    public void helpTurnsItsPagesAndStopsAtTheLast() throws Exception {
        Phone.menu();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitState(4);
        Phone.key(Phone.RIGHT);
        // The second RIGHT tries to go past the last page, so scrollPos stays at 1 with pageCount
        // 2, which means pages count from 0.
        Phone.key(Phone.RIGHT);
        assertEquals(1, Phone.get(Phone.screens(), "scrollPos"));
        assertEquals(2, Phone.get(Phone.screens(), "pageCount"));
        Phone.key(Phone.SOFT2);
        Phone.waitState(2);
    }

    @Test
    public void highScoreListShowsAndReturns() throws Exception {
        Phone.menu();
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Phone.waitState(5);
        Phone.key(Phone.FIRE);
        Phone.waitState(2);
    }

    @Test
    public void portalPageOpensItsLinkAndReturnsToTheMenu() throws Exception {
        Phone.menu();
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        assertTrue(Menu.depth > 0);
        // The second FIRE calls platformRequest, which Phone records in links, and closes the
        // nested Menu.
        Phone.key(Phone.FIRE);
        assertEquals("[http://localhost/]", Phone.links.toString());
        assertEquals(0, Menu.depth);
        // Phone's platformRequest returns false, and three frames later the game is back at state
        // 2 and is still the current MIDlet.
        Phone.waitFrames(3);
        assertEquals(2, GameScreen2.currentState);
        assertEquals(Gamelet.instance, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void exitEndsTheGame() throws Exception {
        Phone.menu();
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.SOFT2);
        // waitUntilStopped polls 2000 times at 5 ms, about ten seconds, then returns either way,
        // so this assert catches a game still running.
        Phone.waitUntilStopped();
        assertTrue(MIDletBridge.getCurrentMIDlet() != Gamelet.instance);
    }
}
