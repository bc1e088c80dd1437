/*
 * Plays the game end to end through Game: each test starts a fresh MIDlet, with an empty record
 * store or a seeded "fury" record, reaches a screen with the keys a player would press, and checks
 * the result through the canvas's fields, pixels of a painted frame and the notes MidiOut
 * collected. Game.start first stops any MIDlet still running, so a test that starts a second game
 * partway ends the first. Setting calm holds off enemy attacks during every wait, so a test can
 * move the player without being knocked about.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * One test for each job of the game, played as a player would through GameMidlet's canvas.
 */
public class GameTest
{
    /**
     * Colours probed with Game.pixel on a painted frame; assertColour compares the exact 24-bit
     * RGB value, so each must equal the colour drawn.
     */
    static final int BLUE = 0x2850c8;
    static final int ORANGE = 0xf08c1e;
    static final int RED = 0xc82828;
    /**
     * Key numbers as MidiOut records them from note-on messages; hears waits for one of these to
     * show that the matching track reached the synthesizer.
     */
    static final int MENU_NOTE = 60;
    static final int PLAY_NOTE = 62;
    static final int BOSS_NOTE = 48;
    static final int OVER_NOTE = 55;
    static final int COMPLETE_NOTE = 72;

    @Test
    public void startShowsSplashLogoAndSoundPromptAndReadsTheSavedRecord() throws Exception
    {
        // Record "23" stands for world 2 stage 3, as the assertions below show: reading it sets
        // both the current and the best world and stage.
        Game g = Game.start("23");
        int middle = g.num("screenHeight") / 2;
        // State numbers as these tests walk them: -2 splash, -1 logo, 0 sound prompt, 1 menu, 2
        // play, 3 stage clear, 4 win screen, 5 game over, 6 pause, 7 exit dialogue, 8 help.
        assertEquals(-2, g.state());
        Game.assertColour("splash", BLUE, Game.pixel(g.screen(), 120, middle));
        g.waitState(-1, 4000);
        Game.assertColour("logo", ORANGE, Game.pixel(g.screen(), 120, middle));
        g.waitState(0, 4000);
        assertEquals(100, g.num("loadProgress"));
        assertEquals(2, g.num("world"));
        assertEquals(3, g.num("stage"));
        assertEquals(2, g.num("bestWorld"));
        assertEquals(3, g.num("bestStage"));
    }

    @Test
    public void soundPromptChoosesMusicAndFireOpensTheMenu() throws Exception
    {
        Game g = Game.start(null);
        g.waitState(0, 8000);
        // Music starts off, with the red arrow at x 180; key 4 turns it on and moves the arrow to
        // x 144, and key 6 turns it off.
        assertFalse(g.flag("soundEnabled"));
        Game.assertColour("arrow on off", RED, Game.pixel(g.screen(), 180, 167));
        g.key(Canvas.KEY_NUM4);
        assertTrue(g.flag("soundEnabled"));
        Game.assertColour("arrow on on", RED, Game.pixel(g.screen(), 144, 167));
        g.key(Canvas.KEY_NUM6);
        assertFalse(g.flag("soundEnabled"));
        g.key(Canvas.KEY_NUM6);
        // The quiet game in the music test hears nothing at all, so the menu note heard here means
        // the second press of 6 turned music back on.
        g.key(Canvas.KEY_NUM5);
        assertEquals(1, g.state());
        g.hears("menu", MENU_NOTE);
    }

    @Test
    public void menuCyclesItsEntriesAndTogglesMusic() throws Exception
    {
        Game g = Game.start(null);
        g.toMenu(false);
        // menuStrip after each press of 6 from index 0: index 1 shows 1, index 2 shows 3, index 3
        // shows 4, index 4 shows 5, and the wrap to 0 shows 0.
        int[] hints = { 1, 3, 4, 5, 0 };
        for (int i = 0; i < 5; i++)
        {
            g.key(Canvas.KEY_NUM6);
            assertEquals((i + 1) % 5, g.num("menuIndex"));
            assertEquals(hints[i], g.num("menuStrip"));
        }
        // Left from index 0 wraps to 4; two more lefts reach index 2, the music entry, where each
        // fire flips sound and the strip shows 2 for on and 3 for off.
        g.key(Canvas.KEY_NUM4);
        assertEquals(4, g.num("menuIndex"));
        assertEquals(5, g.num("menuStrip"));
        g.key(Canvas.KEY_NUM4);
        g.key(Canvas.KEY_NUM4);
        g.key(Canvas.KEY_NUM5);
        assertTrue(g.flag("soundEnabled"));
        assertEquals(2, g.num("menuStrip"));
        g.hears("menu", MENU_NOTE);
        g.key(Canvas.KEY_NUM5);
        assertFalse(g.flag("soundEnabled"));
        assertEquals(3, g.num("menuStrip"));
        // Turning music off stops the player itself, not only the flag.
        assertFalse(g.playing());
    }

    @Test
    public void helpShowsThePageScrollsAndLeavesBySoftKey() throws Exception
    {
        Game g = Game.start(null);
        g.toMenu(false);
        // Three presses of 6 reach index 3, the help entry.
        for (int i = 0; i < 3; i++)
            g.key(Canvas.KEY_NUM6);
        g.key(Canvas.KEY_NUM5);
        assertEquals(8, g.state());
        assertTrue(g.get("textBuffer").toString().startsWith("HƯỚNG DẪN"));
        int lines = g.num("textLines");
        assertTrue("lines " + lines, lines > 6);
        // Six lines fit at once: up at the top stays at 0, and pressing down once per line stops
        // at lines - 6, so 10 lines stop at 4 and one press up then gives 3.
        g.key(Canvas.KEY_NUM2);
        assertEquals(0, g.num("textPosition"));
        for (int i = 0; i < lines; i++)
            g.key(Canvas.KEY_NUM8);
        assertEquals(lines - 6, g.num("textPosition"));
        g.key(Canvas.KEY_NUM2);
        assertEquals(lines - 7, g.num("textPosition"));
        g.ok();
        assertEquals(1, g.state());
    }

    @Test
    public void newGameLoadsStageOneWithHudStreetAndPlayer() throws Exception
    {
        Game g = Game.start(null);
        g.toMenu(false);
        // Fire on index 0 starts a new game at world 1 stage 1 with the defaults asserted below.
        g.key(Canvas.KEY_NUM5);
        g.waitState(2, 8000);
        assertEquals(1, g.num("world"));
        assertEquals(1, g.num("stage"));
        assertEquals(5, g.num("lives"));
        assertEquals(8, g.num("maxEnergy"));
        assertEquals(8, g.num("playerHp"));
        assertEquals(14, g.num("playerRow"));
        assertEquals(4, g.num("enemiesLeft"));
        int[] screen = g.screen();
        Game.assertColour("HUD", RED, Game.pixel(screen, 5, 5));
        // Row 14 is drawn at y = 60 + 14 * 10 = 200, the same row-to-pixel rule Game.setDown uses;
        // the sample 5 pixels above it at x 10 should fall on the player.
        Game.assertColour("player", BLUE, Game.pixel(screen, 10, 60 + 14 * 10 - 5));
        assertNotNull(g.get("hudBg"));
    }

    @Test
    public void playerWalksChangesLaneDashesPunchesAndVaults() throws Exception
    {
        Game g = Game.start(null);
        g.toMenu(false);
        g.toPlay();
        g.calm = true;
        g.hold(Canvas.KEY_NUM6, 400);
        int column = g.num("playerColumn");
        assertTrue("walked to " + column, column >= 2);
        g.lane(13);
        g.lane(14);
        // The double tap of 4 is sent only once no hit is in progress; the dash is checked by the
        // column having dropped below where the walk ended.
        g.waitFor("the player to be free", 3000, () -> !g.flag("beingHit"));
        g.key(Canvas.KEY_NUM4);
        g.key(Canvas.KEY_NUM4);
        assertTrue(g.flag("dashing"));
        g.waitFor("the dash", 2000, () -> !g.flag("dashing"));
        assertTrue(g.num("playerColumn") < column);
        g.key(Canvas.KEY_NUM5);
        g.waitFor("the punch", 2000, () -> g.num("poseFrame") > 0);
        g.waitFor("the punch to end", 2000, () -> !g.flag("punching"));

        // After the second wave the player stands on row 14 left of the type 2 block that
        // TileMap's list puts at map column 28.
        g.killWave();
        g.scrollToNextWave();
        g.killWave();
        g.lane(14);
        int stand = g.num("playerColumn");
        assertTrue("in front of the block", stand < 6);
        // Holding right scrolls until scrollX reaches 24 - stand and 300 ms more leave it there;
        // standing at column 3 it stops at 21, and key 3 then vaults six columns on, to 9.
        g.holdUntil(Canvas.KEY_NUM6, "the block", 4000, () -> g.num("scrollX") == 24 - stand);
        g.hold(Canvas.KEY_NUM6, 300);
        assertEquals("stopped by the block", 24 - stand, g.num("scrollX"));
        g.holdUntil(Canvas.KEY_NUM3, "the vault", 3000, () -> g.num("playerColumn") == stand + 6);
    }

    @Test
    public void strongAttackFiresTheBeamAndBurstHurtsEveryEnemy() throws Exception
    {
        Game g = Game.start(null);
        g.toMenu(false);
        g.toPlay();
        // The wave comes in from the right edge; the first enemy is set down in front of the player.
        Cell[] enemies = (Cell[]) g.get("enemies");
        // setDown puts the first enemy on the player's front column and row, in reach of the beam.
        g.setDown(enemies[0], (byte) 1);
        int health = enemies[0].hp;
        // Energy 8 drops to 3 on key 0, so the beam costs 5.
        g.set("energy", 8);
        g.key(Canvas.KEY_NUM0);
        assertEquals(3, g.num("energy"));
        g.waitFor("the beam to fly", 2000, () -> g.num("beamTimer") > 0);
        g.waitFor("the beam to end", 3000, () -> !g.flag("beaming"));
        assertEquals(0, g.num("beamTimer"));
        assertTrue("hit by the beam", enemies[0].hp < health);

        // With HP lowered to 2, pound is held until the burst starts; it costs 2 of the remaining
        // 3 energy, and the HP read at that moment must be the same when the enemies have all been
        // hurt.
        g.set("playerHp", 2);
        g.holdUntil(Canvas.KEY_POUND, "the burst", 2000, () -> g.flag("burstActive"));
        int hp = g.num("playerHp");
        assertEquals(1, g.num("energy"));
        // each blink of the burst hurts them for one frame; any blink counts
        boolean[] hurt = new boolean[4];
        // Actions are sampled once per 20 ms wait step, so each of enemies 1 to 3 only has to be
        // seen hurt (action 4) in one sample.
        g.waitFor("the burst to hurt the enemies", 3000, () -> {
            for (int i = 1; i < 4; i++)
                hurt[i] |= enemies[i].action == 4;
            return hurt[1] && hurt[2] && hurt[3];
        });
        assertEquals(hp, g.num("playerHp"));
        g.waitFor("the burst to end", 5000, () -> !g.flag("burstActive"));
    }

    @Test
    public void wavesSpawnHitThePlayerDieAndClearTheStage() throws Exception
    {
        Game g = Game.start(null);
        g.toMenu(true);
        g.toPlay();
        assertTrue(g.flag("waveActive"));
        // The first enemy of the wave is set down in front of the player, winding up a blow, and
        // again whenever its attack has passed without a hit.
        Cell[] enemies = (Cell[]) g.get("enemies");
        Cell enemy = enemies[0];
        // Whenever the enemy is in neither attack action, 6 or 3, it is set down again winding up,
        // until a blow lands and HP drops below 8.
        g.waitFor("an enemy hit", 5000, () -> {
            if (enemy.action != 6 && enemy.action != 3)
                g.setDown(enemy, (byte) 6);
            return g.num("playerHp") < 8;
        });
        // Then it stands where the punch lands, and no other enemy can strike meanwhile.
        for (int i = 0; i < 4; i++)
            enemies[i].hp = 1;
        g.calm = true;
        g.waitFor("a punched enemy to die", 10000, () -> {
            // The enemy is placed again only while it is neither hurt (4) nor down (5), so a
            // landed punch can play out.
            if (enemy.action != 4 && enemy.action != 5)
                g.setDown(enemy, (byte) 1);
            g.key(Canvas.KEY_NUM5);
            return g.num("enemiesLeft") < 4;
        });
        assertTrue(g.num("score") > 0);
        assertTrue(g.num("energy") > 0);
        g.killWave();
        g.waitFor("the street to open", 1000, () -> !g.flag("waveActive"));
        g.scrollToNextWave();
        // Scrolling on from the first wave stops at 18, with waveIndex 1.
        assertEquals(18, g.num("scrollX"));
        assertEquals(1, g.num("waveIndex"));
        for (int wave = 1; wave < 5; wave++)
        {
            g.killWave();
            if (wave < 4)
                g.scrollToNextWave();
        }
        // After the fifth wave comes stage clear, state 3, with the complete note, then stage 2
        // loads with no key pressed.
        g.waitState(3, 3000);
        g.hears("stage clear", COMPLETE_NOTE);
        g.waitFor("stage 2", 5000, () -> g.state() == 2 && g.num("stage") == 2);
    }

    @Test
    public void trapDrainsHpBreakableBreaksAndPickupRefills() throws Exception
    {
        Game g = Game.start(null);
        g.toMenu(false);
        g.toPlay();
        // Lane 16 holds the type 7 trap at map column 36 in TileMap's list; the type 11 breakable
        // at column 20 is left out in world 1.
        g.killWave();
        g.scrollToNextWave();
        g.calm = true;
        g.lane(16);
        g.holdUntil(Canvas.KEY_NUM6, "the trap", 4000, () -> g.flag("onTrap"));
        int hp = g.num("playerHp");
        g.waitFor("the drain", 3000, () -> g.num("playerHp") < hp);

        // Record "21" with continue starts world 2 stage 1, which keeps breakables:
        // tileGrid[1][0][14][12] holds type 12 from the list's first entry, at screen column 12
        // since the street has not scrolled.
        Game w2 = Game.start("21");
        w2.toMenu(false);
        w2.key(Canvas.KEY_NUM6);
        w2.toPlay();
        w2.calm = true;
        assertEquals(2, w2.num("world"));
        byte[][][][] grid = ((TileMap) w2.get("tileMap")).tileGrid;
        assertEquals(12, grid[1][0][14][12]);
        w2.holdUntil(Canvas.KEY_NUM6, "the breakable", 3000, () -> w2.num("playerColumn") == 8);
        // Breaking clears the cell to 0, marks state 2 in breakables[0][0][0], world 2's first
        // breakable, and the type 12 drops one pickup; walking onto it brings energy to 5.
        w2.holdUntil(Canvas.KEY_NUM5, "the break", 4000, () -> grid[1][0][14][12] == 0);
        assertEquals(2, ((TileMap) w2.get("tileMap")).breakables[0][0][0][3]);
        assertEquals(1, w2.num("pickupCount"));
        w2.holdUntil(Canvas.KEY_NUM6, "the pickup", 3000, () -> w2.num("energy") == 5);
    }

    @Test
    public void dialoguesOpenStageOneAndFrameTheBossFight() throws Exception
    {
        final Game g = Game.start(null);
        g.toMenu(false);
        // Help and back with ok leave the menu at index 3, so three lefts return to 0, the new
        // game; its stage opens with begin.1.0 to begin.1.4, one line per fire.
        for (int i = 0; i < 3; i++)
            g.key(Canvas.KEY_NUM6);
        g.key(Canvas.KEY_NUM5);
        g.ok();
        for (int i = 0; i < 3; i++)
            g.key(Canvas.KEY_NUM4);
        g.key(Canvas.KEY_NUM5);
        g.waitState(2, 8000);
        StringTable text = (StringTable) g.get("texts");
        for (int line = 0; line <= 4; line++)
        {
            String key = "begin.1." + line;
            g.waitFor(key, 2000, () -> g.get("textBuffer") != null && g.get("textBuffer").toString().equals(text.get(key)));
            assertTrue(g.flag("dialogueActive"));
            g.key(Canvas.KEY_NUM5);
        }
        assertFalse(g.flag("dialogueActive"));

        // Record "13" with continue loads world 1 stage 3 with no opening talk; scrolling on after
        // the fourth wave brings the boss, whose talk is dialoguePhase 1.
        final Game b = Game.start("13");
        b.toMenu(true);
        b.key(Canvas.KEY_NUM6);
        b.key(Canvas.KEY_NUM5);
        b.waitState(2, 8000);
        assertFalse(b.flag("dialogueActive"));
        for (int wave = 0; wave < 4; wave++)
        {
            b.killWave();
            b.scrollToNextWave();
        }
        b.waitFor("the boss", 1000, () -> b.flag("dialogueActive"));
        assertEquals(1, b.num("dialoguePhase"));
        b.waitFor("fight.1.0", 2000, () -> b.get("textBuffer") != null && b.get("textBuffer").toString().equals(text.get("fight.1.0")));
        // Two fires close the boss's talk and start its track; the knocked-out boss wave opens
        // phase 2, whose four lines lead to world 2 stage 1.
        b.key(Canvas.KEY_NUM5);
        b.key(Canvas.KEY_NUM5);
        assertFalse(b.flag("dialogueActive"));
        b.hears("boss", BOSS_NOTE);
        b.killWave();
        b.waitFor("the talk after the fight", 3000, () -> b.flag("dialogueActive") && b.num("dialoguePhase") == 2);
        b.waitFor("fight_over.1.0", 2000, () -> b.get("textBuffer") != null && b.get("textBuffer").toString().equals(text.get("fight_over.1.0")));
        for (int i = 0; i < 4; i++)
            b.key(Canvas.KEY_NUM5);
        b.waitFor("world 2", 6000, () -> b.state() == 2 && b.num("world") == 2 && b.num("stage") == 1);
    }

    @Test
    public void lastStageLeadsToTheWinScreenAndBackToTheMenu() throws Exception
    {
        // Record "43" with continue loads world 4, where the talk after the fight leads to the win
        // screen instead of another world.
        Game g = Game.start("43");
        g.toMenu(false);
        g.key(Canvas.KEY_NUM6);
        g.toPlay();
        assertEquals(4, g.num("world"));
        g.clearWaves();
        g.waitFor("the talk after the fight", 3000, () -> g.flag("dialogueActive"));
        // Sound is off here, so no note at all has reached MidiOut, the boss track's included.
        assertTrue("no boss music with sound off", MidiOut.notes.isEmpty());
        for (int i = 0; i < 4; i++)
            g.key(Canvas.KEY_NUM5);
        g.waitState(4, 6000);
        g.key(Canvas.KEY_NUM5);
        g.waitState(1, 6000);
        assertNotNull(g.get("titleImage"));
    }

    @Test
    public void deathCostsALifeAndTheLastOneEndsTheGame() throws Exception
    {
        Game g = Game.start(null);
        g.toMenu(false);
        g.toPlay();
        // HP below 0 makes the player fall, and lives drop from 5 to 4.
        g.set("playerHp", -1);
        g.waitFor("the fall", 20000, () -> g.num("lives") == 4);
        g.set("energy", 8);
        g.waitFor("the player to come back", 5000, () -> g.flag("respawning"));
        // Pressed without release while respawning: neither key 0 nor pound may spend any of the 8
        // energy.
        g.canvas.keyPressed(Canvas.KEY_NUM0);
        g.canvas.keyPressed(Canvas.KEY_POUND);
        assertEquals("no attack while coming back", 8, g.num("energy"));
        g.waitFor("HP to refill", 5000, () -> g.num("playerHp") >= 8 && !g.flag("respawning"));

        // With no lives left the next fall ends in game over; once its text has slid in, back
        // opens the exit dialogue and back again returns to the menu.
        g.set("lives", (byte) 0);
        g.set("playerHp", -1);
        g.waitState(5, 20000);
        g.waitFor("the game over text", 5000, () -> g.flag("slideDone"));
        g.back();
        assertEquals(7, g.state());
        g.back();
        g.waitState(1, 6000);
        assertNotNull(g.screen());
    }

    @Test
    public void pauseResumesOrAbandonsToTheMenu() throws Exception
    {
        Game g = Game.start(null);
        g.toMenu(true);
        g.toPlay();
        g.hears("play", PLAY_NOTE);
        // ok pauses: the track stops and clockTicks stays still over 300 ms; ok again resumes
        // both.
        g.ok();
        assertEquals(6, g.state());
        assertFalse(g.playing());
        int clock = g.num("clockTicks");
        Thread.sleep(300);
        assertEquals(clock, g.num("clockTicks"));
        g.ok();
        assertEquals(2, g.state());
        assertTrue(g.playing());
        g.ok();
        // Notes are cleared before leaving, so the menu note must come from the menu's own track
        // starting again.
        MidiOut.notes.clear();
        g.back();
        g.waitState(1, 6000);
        g.hears("menu", MENU_NOTE);
    }

    @Test
    public void continueStartsWhereTheClearedStageLeft() throws Exception
    {
        Game g = Game.start(null);
        g.toMenu(false);
        g.toPlay();
        g.clearWaves();
        // Clearing world 1 stage 1 saves "12"; restart keeps the store, so continue loads world 1
        // stage 2.
        g.waitFor("the saved record", 6000, () -> "12".equals(new SaveDatabase().get("fury")));
        Game again = Game.restart();
        again.toMenu(false);
        again.key(Canvas.KEY_NUM6);
        again.key(Canvas.KEY_NUM5);
        again.waitState(2, 8000);
        assertEquals(1, again.num("world"));
        assertEquals(2, again.num("stage"));
    }

    @Test
    public void musicPlaysOnEachScreenOnlyWhenSoundIsOn() throws Exception
    {
        Game g = Game.start(null);
        g.toMenu(true);
        g.hears("menu", MENU_NOTE);
        g.toPlay();
        g.hears("play", PLAY_NOTE);
        g.set("lives", (byte) 0);
        g.set("playerHp", -1);
        g.waitState(5, 20000);
        g.hears("game over", OVER_NOTE);
        // Stage 1 of world 1 has no boss, so its note never plays.
        assertFalse(MidiOut.notes.contains(Integer.valueOf(BOSS_NOTE)));

        Game quiet = Game.start(null);
        quiet.toMenu(false);
        quiet.toPlay();
        // With sound off, even a punch in play produces no note.
        quiet.key(Canvas.KEY_NUM5);
        Thread.sleep(500);
        assertTrue(MidiOut.notes.isEmpty());
    }
}
