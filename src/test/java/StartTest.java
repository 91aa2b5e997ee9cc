/*
 * Starts the game through the Phone harness and checks each step from the logo to the main menu,
 * then each main-menu row: more games, settings, help and about, and exit, plus pausing. toMenu,
 * sweepVolume and turnHelpPages are static so that SlotTest and SystemTest can reuse them; the
 * last two serve both the main menu's screens and the map's system menu. Steps press keys and wait
 * for numbered states: 18 at start, 23 for the music prompt, 5 for the title and 3 for the main
 * menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

// The way from the logo to the main menu and its screens, and the end of the game.
public class StartTest {
    private Phone phone;

    @After
    public void close() {
        phone.close();
    }

    // the logo, the music prompt with music on, the title, the main menu
    static Phone toMenu() {
        final Phone phone = Phone.start();
        assertTrue(phone.waitForState(23, 5000));
        // Left soft answers the music prompt with music on.
        phone.press(Phone.SOFT_LEFT);
        assertTrue(phone.waitForState(5, 3000));
        // The title ignores keys until continueShown is set, so FIRE is pressed only after that.
        assertTrue(phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return (Boolean) phone.get("continueShown");
            }
        }, 3000));
        phone.press(Phone.FIRE);
        assertTrue(phone.waitForState(3, 2000));
        return phone;
    }

    private void choose(int row) {
        // Counts DOWN presses from row 0, so the menu must be freshly opened; left soft then
        // selects the row.
        for (int i = 0; i < row; i++) {
            phone.press(Phone.DOWN);
        }
        assertEquals(row, phone.get("menuIndex"));
        phone.press(Phone.SOFT_LEFT);
    }

    @Test
    public void logoIsShownOnWhiteThenTheMusicPrompt() {
        phone = Phone.start();
        assertEquals(18, phone.state());
        assertTrue(phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                // White at the corner and the logo's colour at (160, 100) mean the logo has been
                // drawn.
                return phone.pixel(5, 5) == 0xffffff && phone.pixel(160, 100) == 0xc00000;
            }
        }, 1500));
        assertTrue(phone.waitForState(23, 4000));
    }

    @Test
    public void musicPromptTurnsMusicOnOrOff() {
        phone = Phone.start();
        assertTrue(phone.waitForState(23, 5000));
        // Right soft declines music, leaving it disabled with volume mode 0.
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.waitForState(5, 3000));
        assertFalse((Boolean) phone.get("musicEnabled"));
        assertEquals((byte) 0, phone.get("musicMode"));
        // The first phone is closed, and a fresh one gives the prompt's other answer; the
        // reassignment lets close in teardown shut the new phone.
        phone.close();

        phone = toMenu();
        assertTrue((Boolean) phone.get("musicEnabled"));
        assertEquals((byte) 4, phone.get("musicMode"));
        // With music on, at least two MIDI tunes are loaded.
        assertTrue(((byte[][]) phone.get("midiData")).length >= 2);
    }

    @Test
    public void titleWaitsForItsAnimationThenAnyKeyOpensTheMenu() {
        phone = Phone.start();
        assertTrue(phone.waitForState(23, 5000));
        phone.press(Phone.SOFT_LEFT);
        assertTrue(phone.waitForState(5, 3000));
        assertFalse((Boolean) phone.get("continueShown"));
        // A key pressed before the animation ends is ignored, leaving the title in state 5; after
        // 1500 ms of running, a key opens the menu.
        phone.press(Phone.FIRE);
        assertEquals(5, phone.state());
        phone.run(1500);
        phone.press(Phone.FIRE);
        assertTrue(phone.waitForState(3, 2000));
    }

    @Test
    public void menuWrapsUpAndDown() {
        phone = toMenu();
        // With six rows, UP from 0 wraps to 5 and DOWN from 5 wraps back to 0.
        assertEquals(6, phone.get("optionCount"));
        phone.press(Phone.UP);
        assertEquals(5, phone.get("menuIndex"));
        phone.press(Phone.DOWN);
        assertEquals(0, phone.get("menuIndex"));
    }

    // right raises the music from 4 to its top, 8, left lowers it to 0 and no further
    static void sweepVolume(Phone phone) {
        // Six presses up from 4 would reach 10 without a cap, and ten presses down from 8 would
        // reach -2, so the asserted 8 and 0 show both limits.
        for (int i = 0; i < 6; i++) {
            phone.press(Phone.RIGHT);
        }
        assertEquals((byte) 8, phone.get("musicMode"));
        for (int i = 0; i < 10; i++) {
            phone.press(Phone.LEFT);
        }
        assertEquals((byte) 0, phone.get("musicMode"));
    }

    @Test
    public void settingsSetTheVolumeBetweenZeroAndEight() {
        phone = toMenu();
        // Row 2 opens settings in state 11, and right soft leaves for the menu.
        choose(2);
        assertTrue(phone.waitForState(11, 2000));
        sweepVolume(phone);
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.waitForState(3, 2000));
    }

    // the help's two pages: right, right again round to the first, left back to the last
    static void turnHelpPages(Phone phone) {
        // menuIndex holds the page: with two pages, RIGHT from 1 wraps to 0 and LEFT from 0 wraps
        // to 1, so callers must start on page 0.
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.get("menuIndex"));
        phone.press(Phone.RIGHT);
        assertEquals(0, phone.get("menuIndex"));
        phone.press(Phone.LEFT);
        assertEquals(1, phone.get("menuIndex"));
    }

    @Test
    public void helpTurnsItsPagesAndAboutGoesBack() {
        phone = toMenu();
        // Row 3 opens help in state 15 and row 4 opens about in state 16; right soft leaves each.
        choose(3);
        assertTrue(phone.waitForState(15, 2000));
        phone.run(300);
        assertEquals(2, phone.get("slotIndex"));
        turnHelpPages(phone);
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.waitForState(3, 2000));
        choose(4);
        assertTrue(phone.waitForState(16, 2000));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.waitForState(3, 2000));
    }

    @Test
    public void moreGamesOpensTheGamesPageAndLeaves() {
        phone = toMenu();
        choose(1);
        // Row 1 makes exactly one platform request for the games page and then clears keepRunning,
        // so the game stops itself.
        assertTrue(phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return phone.platformRequests.size() == 1;
            }
        }, 2000));
        assertEquals("http://games.example/gamecms/go/jpgd", phone.platformRequests.get(0));
        assertFalse((Boolean) phone.get("keepRunning"));
    }

    @Test
    public void exitAsksThenEndsTheGame() {
        phone = toMenu();
        choose(5);
        // Row 5 opens the exit question in state 30, where left soft returns to the menu; right
        // soft goes on to state 31, and right soft there ends the MIDlet, seen as Midlet.instance
        // turning null.
        assertTrue(phone.waitForState(30, 2000));
        phone.press(Phone.SOFT_LEFT);
        assertTrue(phone.waitForState(3, 2000));
        choose(5);
        assertTrue(phone.waitForState(30, 2000));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.waitForState(31, 2000));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return phone.get("Midlet", "instance", null) == null;
            }
        }, 2000));
        assertNull(phone.get("Midlet", "instance", null));
    }

    @Test
    public void hiddenGamePausesUntilAKey() {
        phone = toMenu();
        // Hiding the game brings up a pause screen, black at (5, 120), which any key closes
        // without leaving the menu.
        phone.pause();
        phone.run(300);
        assertTrue((Boolean) phone.get("pauseScreenShown"));
        assertEquals(0x000000, phone.pixel(5, 120));
        phone.press(Phone.FIRE);
        assertFalse((Boolean) phone.get("pauseScreenShown"));
        assertEquals(3, phone.state());
    }
}
