/*
 * Checks the save record held by GameCanvas: it must survive a MIDlet restart, and its bit fields
 * must map onto bytes. Phone.start(true) restarts the game without deleting the record store.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RecordTest {
    @Test
    public void recordIsKeptAcrossARestart() throws Exception {
        Phone.menu();
        Phone.key(Phone.FIRE);
        Phone.waitState(33);
        Phone.start(true);
        Phone.key(Phone.FIRE);
        Phone.waitState(0);
        Phone.key(Phone.FIRE);
        Phone.waitState(2);
        assertEquals(1, GameCanvas.readSaveByte(17));
        Phone.key(Phone.FIRE);
        assertTrue(Menu.depth > 0);
    }

    @Test
    public void bitFieldsAreLittleEndianSlotsOfTheirWidth() throws Exception {
        Phone.start();
        // Writing 0x0A0B0C0D to slot 6 of field 1492 puts the low byte 0x0D at byte 117 << 4 and
        // the high byte 0x0A at (120 << 4) | 15. Slots 5 and 7 read back 0.
        GameCanvas.writeSaveBits(0x0A0B0C0D, 1492, 6);
        assertEquals(0x0D, GameCanvas.readSaveByte(117 << 4));
        assertEquals(0x0A, GameCanvas.readSaveByte((120 << 4) | 15));
        assertEquals(0x0A0B0C0D, GameCanvas.readSaveBits(1492, 6));
        assertEquals(0, GameCanvas.readSaveBits(1492, 5));
        assertEquals(0, GameCanvas.readSaveBits(1492, 7));
        // In field 0x32, slot 1 holds two bytes, so the low byte 0x34 lands at 5 << 4.
        GameCanvas.writeSaveBits(0x1234, 0x32, 1);
        assertEquals(0x34, GameCanvas.readSaveByte(5 << 4));
        assertEquals(0x1234, GameCanvas.readSaveBits(0x32, 1));
    }

    @Test
    public void fieldsPastTheRecordsEndAreDropped() throws Exception {
        Phone.start();
        // Near the record's end only 0x0304 of the four bytes is kept. Slot 20 of field 1492
        // stores nothing and leaves byte 165 << 4 at 0.
        GameCanvas.writeSaveBits(0x01020304, (163 << 4) | 4, 0);
        assertEquals(0x0304, GameCanvas.readSaveBits((163 << 4) | 4, 0));
        GameCanvas.writeSaveBits(7, 1492, 20);
        assertEquals(0, GameCanvas.readSaveBits(1492, 20));
        assertEquals(0, GameCanvas.readSaveByte(165 << 4));
    }
}
