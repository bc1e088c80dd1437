/*
 * A MIDP canvas keeps the game's running state in fields, and its paintArena method draws the
 * fixed scenery of one room into a shared play band between y 60 and the floor line at y 145, with
 * one footpath strip below that. Room geometry comes from two tables read side by side.
 * gameImages.lvl is indexed by the 1-based world and stage and by the room slot dir; it gives the
 * obstacle tile and the room width in pixels. mul is indexed by the same slot and gives tile step
 * and tile counts. Several room types animate by clipping a strip image down to one frame, picked
 * by counter fields that paintArena only reads, so the frame drawn follows whatever those counters
 * hold at paint time.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Implements Runnable and CommandListener, so an instance can be given to a Thread and to
 * setCommandListener as well as being shown as a Canvas.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    private byte state = -2;
    private boolean play;
    private int level = 1;
    private int cnt3 = 0;
    /**
     * Width and Height are read once, while the object is being built; if the canvas size changes
     * later, for example after switching to full-screen mode, these fields keep the old size.
     */
    private int Width = getWidth();
    private int Height = getHeight();
    /**
     * Half the amount by which the screen is taller than it is wide, for example 176x208 gives
     * (208-176)/2 = 16; a landscape screen gives a negative value. It is computed from the Width
     * and Height fields, so it must stay declared after them, because Java runs field initializers
     * in textual order.
     */
    private int pad = (Height - Width) / 2;
    private int offY = 0;
    private boolean turn = false;
    private boolean shot = false;
    boolean active = true;
    byte skill = 0;
    private boolean boost = false;
    private boolean reissue = false;
    private boolean zOn = false;
    private boolean entered = false;
    private byte xCell;
    private byte yCell;
    private long preTime;
    private long tim;
    private boolean to;
    private boolean c_left;
    private boolean att;
    /**
     * The three fonts are looked up once per canvas instead of on every paint.
     */
    private Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Font defaultFont = Font.getDefaultFont();
    private StringTable str;
    private byte death;
    private byte better;
    private byte tx;
    private byte ty;
    private int score;
    private boolean to2;
    private Image plr;
    private Image hp;
    private int plrY;
    private int hpY;
    private int gap;
    private Random random = new Random();
    /**
     * world and stage are 1-based: paintArena subtracts 1 from each before indexing
     * gameImages.lvl, so a value of 0 would throw ArrayIndexOutOfBoundsException.
     */
    public byte world = 1;
    public byte stage = 1;
    private byte entry = 1;
    private byte max_stage = 1;
    /**
     * Both helpers are created with the canvas; paintArena takes every image and the level table
     * from gameImages.
     */
    private TileMap tileMap = new TileMap();
    private GameImages gameImages = new GameImages();
    /**
     * In paintArena, cnt picks which third of the three-frame strip gameImages.arrows[0] room type
     * 3 shows, and cnt2 picks which half of the fan strip room type 4 shows.
     */
    private byte cnt = 0;
    private byte cnt2 = 0;
    /**
     * spd picks the half of newts_trader shown in room type 20, cnt4 shifts the flag frames in
     * room type 10, and spd2 picks the stool half in room type 16.
     */
    private byte spd = 0;
    private byte cnt4 = 0;
    private byte spd2 = 0;
    private byte tmp1 = 0;
    private boolean shot2 = false;
    private byte tmp2 = 0;
    private byte tmp3 = 0;
    private byte cnt5 = 0;
    private byte effect = 0;
    private boolean newScreen;
    private Command select;
    private Command back;
    private Image title;
    private Image hat2;
    private Image shirt;
    private Image eye;
    private Graphics g;
    private int select2;
    private Image backBuffer;
    /**
     * One row per room slot, so dir must lie in 0..9. Column 0 is the horizontal tile step and
     * column 1 the vertical step. Column 2 is the number of tiles per row and column 3 the number
     * of rows, as the shared tiling pass in paintArena reads them.
     */
    private int[][] mul = new int[10][4];

    // Draws the scenery of one room: room is the room type, dir its slot in the level layout, mx its x offset.
    private void paintArena(int room, int dir, Graphics g, int mx) {
        // Shared background pass: it fills mul[dir][3] rows of mul[dir][2] obstacle tiles from
        // (mx, 60). For example, mul[dir] = {12, 10, 5, 3} gives tiles at x mx, mx+12, up to
        // mx+48, on rows y 60, 70 and 80.
        int nt;
        // A zero obstacle entry means no tiling. Otherwise the absolute value minus one indexes
        // obstacles, so 2 and -2 both select obstacles[1].
        if (gameImages.lvl[world - 1][stage - 1][dir][1] != 0) {
            for (nt = 0; nt < mul[dir][3]; nt++) {
                // Room type 9 leaves out the top row of this pass; its own case then draws a
                // half-tile-shifted row one step lower.
                if (room != 9 || nt != 0) {

                for (int nt2 = 0; nt2 < mul[dir][2]; nt2++) {
                    g.drawImage(gameImages.obstacles[Math.abs(gameImages.lvl[world - 1][stage - 1][dir][1]) - 1], mx + nt2 * mul[dir][0], 60 + nt * mul[dir][1], Graphics.TOP | Graphics.LEFT);
                }
                }
            }
        }


        // Each room type then draws its fixtures over the tiling, relative to mx. Most pieces are
        // bottom-anchored to the floor line at y 145, and lvl[...][dir][2] serves as the room
        // width for centring and right alignment.
        switch (room) {
            case 1:
                // If any shelf draw throws, the remaining shelves are skipped but the rest of the
                // paint still runs.
                try {
                    for (int k = 0; k < 2; k++) {
                        for (int p = 0; p < 3; p++) {
                            // Shelves form a 2x3 grid. Column p starts p+1 tile steps plus p shelf
                            // widths in from mx, and the lower row's bottom sits three tile rows
                            // above the floor, the upper row a further three rows plus one shelf
                            // height higher.
                            g.drawImage(gameImages.shelf, mx + (p + 1) * mul[dir][0] + p * gameImages.shelf.getWidth(), 145 - 3 * (k + 1) * mul[dir][1] - k * gameImages.shelf.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;

            case 2:
                // The fireplace is centred in the room width, and its bottom rests on the top edge
                // of the band filled below, so the two do not overlap.
                g.drawImage(gameImages.fireplace, mx + (gameImages.lvl[world - 1][stage - 1][dir][2] - gameImages.fireplace.getWidth()) / 2, 145 - 3 * mul[dir][1], Graphics.BOTTOM | Graphics.LEFT);
                // The band colour depends only on world: world 1 uses the darker grey, every other
                // world the lighter one.
                if (world == 1) {
                    g.setColor(0x161616);
                } else {
                    g.setColor(0x525252);
                }
                // The band is three tile rows tall and ends on the floor line, spanning the full
                // room width.
                g.fillRect(mx, 145 - 3 * mul[dir][1], gameImages.lvl[world - 1][stage - 1][dir][2], 3 * mul[dir][1]);
                // drawGauge receives the same Graphics and mx, and it runs after the band is
                // filled, so whatever it draws lands on top of the band.
                drawGauge(g, mx);
                break;

            case 3:
                // The cabinet sits at the room's left edge, and the bannister is centred on the
                // cabinet's width.
                g.drawImage(gameImages.cabinet, mx, 145, Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(gameImages.bannister, mx + (gameImages.cabinet.getWidth() - gameImages.bannister.getWidth()) / 2, 145, Graphics.BOTTOM | Graphics.LEFT);
                // The clip window is one third of the arrow strip wide and ends at mx. The strip
                // is right-anchored at mx + cnt*w/3, so with w = 30, cnt 0 shows columns 20..30,
                // cnt 1 shows 10..20 and cnt 2 shows 0..10.
                g.setClip(mx - gameImages.arrows[0].getWidth() / 3, 148 - gameImages.arrows[0].getHeight(), gameImages.arrows[0].getWidth() / 3, gameImages.arrows[0].getHeight());
                g.drawImage(gameImages.arrows[0], mx + cnt * gameImages.arrows[0].getWidth() / 3, 148, Graphics.BOTTOM | Graphics.RIGHT);
                // This restores the clip to the full play band plus footpath, not to whatever clip
                // the caller had set; later cases rely on this same band.
                g.setClip(0, 60, Width, 85 + gameImages.footpath.getHeight());
                g.setColor(0x4F4C9B);
                // The fill covers the room from y 60 down to the cabinet's top, which is 85 minus
                // the cabinet height.
                g.fillRect(mx, 60, gameImages.cabinet.getWidth(), 85 - gameImages.cabinet.getHeight());
                g.drawImage(gameImages.arrows[1], mx + 1, 145 - gameImages.cabinet.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                break;

            case 4:
                g.setColor(0);
                // The whole 85-pixel room area is blacked out before the stairs go on top.
                g.fillRect(mx, 60, gameImages.lvl[world - 1][stage - 1][dir][2], 85);
                g.drawImage(gameImages.stairs[1], mx + (gameImages.lvl[world - 1][stage - 1][dir][2] - gameImages.stairs[1].getWidth()) / 2, 145, Graphics.BOTTOM | Graphics.LEFT);
                // The upper stair piece is stacked on the lower one with a 2-pixel gap, and both
                // are centred in the room width.
                g.drawImage(gameImages.stairs[0], mx + (gameImages.lvl[world - 1][stage - 1][dir][2] - gameImages.stairs[0].getWidth()) / 2, 145 - gameImages.stairs[1].getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
                // two-frame animation: the clip shows one half of the strip
                g.setClip(mx + (gameImages.lvl[world - 1][stage - 1][dir][2] - gameImages.fan.getWidth() / 2) / 2, 60, gameImages.fan.getWidth() / 2, 22);
                // The window starts at (W - f/2)/2, and the strip is shifted left by cnt2 halves.
                // For example, with W 100 and f 40 the window covers x 40..60: cnt2 0 puts the
                // strip at 40 and shows its columns 0..20, while cnt2 1 puts it at 20 and shows
                // columns 20..40.
                g.drawImage(gameImages.fan, mx + (gameImages.lvl[world - 1][stage - 1][dir][2] - (1 + 2 * cnt2) * gameImages.fan.getWidth() / 2) / 2, 71, Graphics.VCENTER | Graphics.LEFT);
                g.setClip(0, 60, Width, 85 + gameImages.footpath.getHeight());
                break;

            case 5:
                for (int k = 0; k < 2; k++) {
                    for (int p = 0; p < 2; p++) {
                        // Paintings form a 2x2 grid beginning two tile steps in, with rows two and
                        // four tile rows above the floor plus one painting height for the upper
                        // row.
                        g.drawImage(gameImages.painting, mx + (p + 2) * mul[dir][0] + p * gameImages.painting.getWidth(), 145 - 2 * (k + 1) * mul[dir][1] - k * gameImages.painting.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
                break;

            case 6:
                g.drawImage(gameImages.bed, mx, 145, Graphics.BOTTOM | Graphics.LEFT);
                drawGauge(g, mx);
                break;

            case 7:
                // This draws a row of mul[dir][2]+1 obstacle tiles on the third tile row, shifted
                // half a step left so they straddle the room's left edge. It uses the same lvl
                // entry without the zero check above, so this room type needs a nonzero obstacle
                // entry.
                for (int k = 0; k < mul[dir][2] + 1; k++) {
                    g.drawImage(gameImages.obstacles[Math.abs(gameImages.lvl[world - 1][stage - 1][dir][1]) - 1], mx + k * mul[dir][0] - mul[dir][0] / 2, 60 + 2 * mul[dir][1], 0);
                }
                g.drawImage(gameImages.doorFrame, mx + mul[dir][0], 145, Graphics.BOTTOM | Graphics.LEFT);
                // The crown is centred over the door frame, half a tile row below the tile row
                // drawn above.
                g.drawImage(gameImages.crown, mx + mul[dir][0] - (gameImages.crown.getWidth() - gameImages.doorFrame.getWidth()) / 2, 60 + 2 * mul[dir][1] + mul[dir][1] / 2, 0);
                for (int k = 0; k < 2; k++) {
                    for (int p = 0; p < 2; p++) {
                        // Lamps form a 2x2 group counted in from the right edge. Their horizontal
                        // spacing adds the painting's width, not the lamp's.
                        g.drawImage(gameImages.lamp, mx + gameImages.lvl[world - 1][stage - 1][dir][2] - (p + 1) * mul[dir][0] - p * gameImages.painting.getWidth(), 145 - 2 * (k + 1) * mul[dir][1] - mul[dir][1] / 2 - k * gameImages.lamp.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                    }
                }
                break;

            case 8:
                g.drawImage(gameImages.counter, mx, 145, Graphics.BOTTOM | Graphics.LEFT);
                break;

            case 9:
                // Same half-step-shifted row as room type 7, but on the second tile row, with the
                // same need for a nonzero obstacle entry.
                for (int k = 0; k < mul[dir][2] + 1; k++) {
                    g.drawImage(gameImages.obstacles[Math.abs(gameImages.lvl[world - 1][stage - 1][dir][1]) - 1], mx + k * mul[dir][0] - mul[dir][0] / 2, 60 + mul[dir][1], 0);
                }
                for (int k = 0; k < 3; k++) {
                    // Three wells are right-anchored and counted leftward from the room's right
                    // edge, on the fifth tile row.
                    g.drawImage(gameImages.well, mx + gameImages.lvl[world - 1][stage - 1][dir][2] - (k + 1) * mul[dir][0] - mul[dir][0] / 2 - k * gameImages.well.getWidth(), 60 + 4 * mul[dir][1], Graphics.TOP | Graphics.RIGHT);
                }
                break;

            case 10:
                // This clip leaves out the footpath strip, so the per-column wall copies cannot
                // spill below the floor line; the clip is widened again inside the flag loop.
                g.setClip(0, 60, Width, 85);
                // The wall is drawn once per pixel column of the room width, each copy one pixel
                // to the right of the last, so a room W pixels wide makes W draw calls.
                for (int k = 0; k < gameImages.lvl[world - 1][stage - 1][dir][2]; k++) {
                    g.drawImage(gameImages.wall, mx + k, 60, 0);
                }

                for (int k = 0; k < 3; k++) {
                    // Three barrels run rightward from half a tile in on the left and three mirror
                    // them from the right edge, spaced one barrel width plus a quarter tile apart,
                    // just below the wall.
                    g.drawImage(gameImages.barrel, mx + mul[dir][0] / 2 + k * (gameImages.barrel.getWidth() + mul[dir][0] / 4), 60 + gameImages.wall.getHeight() + 4, 0);
                    g.drawImage(gameImages.barrel, mx + gameImages.lvl[world - 1][stage - 1][dir][2] - mul[dir][0] / 2 - k * (gameImages.barrel.getWidth() + mul[dir][0] / 4), 60 + gameImages.wall.getHeight() + 4, Graphics.TOP | Graphics.RIGHT);
                }

                for (int k = 0; k < 2; k++) {
                    // k 0 and 1 place the two flag bases on either side of the room's centre.
                    g.drawImage(gameImages.flag_assets[k], mx + gameImages.lvl[world - 1][stage - 1][dir][2] / 2 + (k - 1) * gameImages.flag_assets[0].getWidth(), 145, Graphics.BOTTOM | Graphics.LEFT);
                    // Each flag frame is clipped to half the width of flag[0], and cnt4 slides the
                    // strip left by one half so the other frame shows through.
                    g.setClip(mx + gameImages.lvl[world - 1][stage - 1][dir][2] / 2 - gameImages.flag_assets[0].getWidth() + (k - 1) * gameImages.flag[0].getWidth() / 2 + (k << 1) * gameImages.flag_assets[0].getWidth(), 145 - gameImages.flag_assets[0].getHeight(), gameImages.flag[0].getWidth() / 2, gameImages.flag[k].getHeight());
                    g.drawImage(gameImages.flag[k], mx + gameImages.lvl[world - 1][stage - 1][dir][2] / 2 - gameImages.flag_assets[0].getWidth() + (k - 1 - cnt4) * gameImages.flag[0].getWidth() / 2 + (k << 1) * gameImages.flag_assets[0].getWidth(), 145 - gameImages.flag_assets[0].getHeight(), 0);
                    // The clip goes back to the play band before the coins, which hang below the
                    // flag image.
                    g.setClip(0, 60, Width, 85 + gameImages.footpath.getHeight());
                    for (int p = 0; p < 4; p++) {
                    // Four coins are stacked downward under each flag, one coin height apart.
                    g.drawImage(gameImages.coin, mx + gameImages.lvl[world - 1][stage - 1][dir][2] / 2 - gameImages.flag_assets[0].getWidth() + (k - 1) * gameImages.flag[0].getWidth() / 2 + (k << 1) * gameImages.flag_assets[0].getWidth(), 145 - gameImages.flag_assets[0].getHeight() + gameImages.flag[0].getHeight() + p * gameImages.coin.getHeight(), 0);
                    }
                }   break;

            case 11:
                for (int k = 0; k < 2; k++) {
                    for (int p = 0; p < 3; p++) {
                        g.drawImage(gameImages.shelf, mx + mul[dir][0] + p * (gameImages.shelf.getHeight() + (mul[dir][0] + mul[dir][0] / 2)), 145 - 4 * mul[dir][1] - k * (gameImages.shelf.getHeight() + 2 * mul[dir][1]), Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
                g.drawImage(gameImages.doorFrame, mx + (gameImages.crown.getWidth() - gameImages.doorFrame.getWidth()) / 2, 145, Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(gameImages.crown, mx, 145 - gameImages.doorFrame.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                break;

            case 12:
                for (int k = 0; k < 2; k++) {
                    g.drawImage(gameImages.well, mx + mul[dir][0] + k * (gameImages.well.getWidth() + 2 * mul[dir][1]), 60 - gameImages.well.getHeight() / 2, 0);
                }

                g.setColor(0x545454);
                // The floor fill starts just below the last tiled row, at mul[dir][3] rows down,
                // and runs to the bottom of the footpath strip.
                g.fillRect(mx, 60 + mul[dir][3] * mul[dir][1], gameImages.lvl[world - 1][stage - 1][dir][2], 85 + gameImages.footpath.getHeight() - mul[dir][3] * mul[dir][1]);

                // The footpath image, rotated, is repeated once per pixel row down both side edges
                // to form vertical borders. The count stops 3 pixels short of the fill height.
                for (int k = 0; k < 85 + gameImages.footpath.getHeight() - mul[dir][3] * mul[dir][1] - 3; k++) {
                    g.drawRegion(gameImages.footpath, 0, 0, gameImages.footpath.getWidth(), gameImages.footpath.getHeight(), Sprite.TRANS_MIRROR_ROT270, mx, 60 + mul[dir][3] * mul[dir][1] + k, 0);
                    g.drawRegion(gameImages.footpath, 0, 0, gameImages.footpath.getWidth(), gameImages.footpath.getHeight(), Sprite.TRANS_MIRROR_ROT90, mx + gameImages.lvl[world - 1][stage - 1][dir][2], 60 + mul[dir][3] * mul[dir][1] + k, Graphics.TOP | Graphics.RIGHT);
                }
                // The corner pieces sit 2 pixels outside each edge at the footpath's bottom, and
                // the left one is mirrored.
                g.drawImage(gameImages.corner, mx + gameImages.lvl[world - 1][stage - 1][dir][2] + 2, 145 + gameImages.footpath.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                g.drawRegion(gameImages.corner, 0, 0, gameImages.corner.getWidth(), gameImages.corner.getHeight(), Sprite.TRANS_MIRROR, mx - 2, 145 + gameImages.footpath.getHeight(), Graphics.BOTTOM | Graphics.LEFT);

                break;

            case 13:
                for (int k = 0; k < 2; k++) {
                    for (int p = 0; p < 3; p++) {
                        g.drawImage(gameImages.well, mx + (p + 1) * mul[dir][0] + p * gameImages.well.getWidth(), 145 - 2 * mul[dir][1] - k * (2 * mul[dir][1] + gameImages.well.getHeight()), Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
                g.drawImage(gameImages.bannister, mx + gameImages.lvl[world - 1][stage - 1][dir][2] - (gameImages.crown.getWidth() - gameImages.bannister.getWidth()) / 2, 145, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawImage(gameImages.crown, mx + gameImages.lvl[world - 1][stage - 1][dir][2], 145 - gameImages.bannister.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                g.drawImage(gameImages.arrows[0], mx + gameImages.lvl[world - 1][stage - 1][dir][2] + mul[dir][0] / 2 - 20, 145, Graphics.BOTTOM | Graphics.LEFT);

                break;

            case 14:
                // The keg and tray are each drawn once per pixel column of the room width, just
                // under the keyhole's height.
                for (int k = 0; k < gameImages.lvl[world - 1][stage - 1][dir][2]; k++) {
                    g.drawImage(gameImages.keg, mx + k, 60 + gameImages.keyhole.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                    g.drawImage(gameImages.tray, mx + k, 60 + gameImages.keyhole.getHeight() + 4, 0);
                }

                // Integer division tiles only whole key_divines pieces across the keyhole width,
                // so any leftover part-width is left blank.
                for (int k = 0; k < gameImages.keyhole.getWidth() / gameImages.key_divines.getWidth(); k++) {
                    g.drawImage(gameImages.key_divines, mx + k * gameImages.key_divines.getWidth() + (gameImages.lvl[world - 1][stage - 1][dir][2] - gameImages.keyhole.getWidth()) / 2, 60 + gameImages.keyhole.getHeight(), 0);
                }

                g.drawImage(gameImages.keyhole, mx + gameImages.lvl[world - 1][stage - 1][dir][2] / 2, 60, Graphics.TOP | Graphics.HCENTER);

                // The two toll images meet back to back at the room's centre, one right-anchored
                // and one left-anchored.
                g.drawImage(gameImages.toll, mx + gameImages.lvl[world - 1][stage - 1][dir][2] / 2, 145, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawImage(gameImages.toll, mx + gameImages.lvl[world - 1][stage - 1][dir][2] / 2, 145, Graphics.BOTTOM | Graphics.LEFT);

                for (int k = 0; k < 2; k++) {
                    // Two pedestals are counted in from each side, one tile row above the floor,
                    // and the pairs mirror each other.
                    g.drawImage(gameImages.pedestal, mx + mul[dir][0] + k * (mul[dir][0] + gameImages.pedestal.getWidth()), 145 - mul[dir][1], Graphics.BOTTOM | Graphics.LEFT);
                    g.drawImage(gameImages.pedestal, mx + gameImages.lvl[world - 1][stage - 1][dir][2] - mul[dir][0] - k * (mul[dir][0] + gameImages.pedestal.getWidth()), 145 - mul[dir][1], Graphics.BOTTOM | Graphics.RIGHT);
                }
                break;

            case 15:
                // The gate's top-left corner is at the room's top-left.
                g.drawImage(gameImages.gate, mx, 60, 0);

                break;

            case 16:
                g.setColor(0xE96F86);
                // This paints a 16-pixel strip along the top of the room; the plaque below is
                // centred at y 68, the middle of that strip.
                g.fillRect(mx, 60, gameImages.lvl[world - 1][stage - 1][dir][2], 16);

                g.drawImage(gameImages.plaque, mx + gameImages.lvl[world - 1][stage - 1][dir][2] / 2, 68, Graphics.VCENTER | Graphics.HCENTER);

                // The left crystal is right-anchored at mx+2, so all but 2 of its pixels lie left
                // of the room edge, while the right one starts at the room's right edge.
                g.drawImage(gameImages.crystal, mx + 2, 60, Graphics.TOP | Graphics.RIGHT);
                g.drawImage(gameImages.crystal, mx + gameImages.lvl[world - 1][stage - 1][dir][2], 60, 0);


                // The stone and sword pieces mirror each other, one tile step in from each side.
                g.drawImage(gameImages.stone2, mx + mul[dir][0], 145, Graphics.BOTTOM | Graphics.LEFT);
                g.drawRegion(gameImages.stone2, 0, 0, gameImages.stone2.getWidth(), gameImages.stone2.getHeight(), Sprite.TRANS_MIRROR, mx + gameImages.lvl[world - 1][stage - 1][dir][2] - mul[dir][0], 145, Graphics.BOTTOM | Graphics.RIGHT);

                g.drawImage(gameImages.sword_wood, mx + mul[dir][0] + gameImages.stone2.getWidth(), 145, Graphics.BOTTOM | Graphics.LEFT);
                g.drawRegion(gameImages.sword_wood, 0, 0, gameImages.sword_wood.getWidth(), gameImages.sword_wood.getHeight(), Sprite.TRANS_MIRROR, mx + gameImages.lvl[world - 1][stage - 1][dir][2] - mul[dir][0] - gameImages.stone2.getWidth(), 145, Graphics.BOTTOM | Graphics.RIGHT);

                // the two halves of the animated piece, each mirrored into its own clip
                g.setClip(mx + gameImages.lvl[world - 1][stage - 1][dir][2] / 2 - gameImages.stool.getWidth() / 2, 141 - gameImages.stool.getHeight(), gameImages.stool.getWidth() / 2, gameImages.stool.getHeight());
                // The left window shows the mirrored strip right-anchored at centre + spd2*s/2,
                // and the right window shows the plain strip left-anchored at centre - spd2*s/2.
                // With spd2 0 both windows show the strip's first half, and with spd2 1 its second
                // half, always symmetric about the room's centre.
                g.drawRegion(gameImages.stool, 0, 0, gameImages.stool.getWidth(), gameImages.stool.getHeight(), Sprite.TRANS_MIRROR, mx + gameImages.lvl[world - 1][stage - 1][dir][2] / 2 + spd2 * gameImages.stool.getWidth() / 2, 141, Graphics.BOTTOM | Graphics.RIGHT);
                g.setClip(mx + gameImages.lvl[world - 1][stage - 1][dir][2] / 2, 141 - gameImages.stool.getHeight(), gameImages.stool.getWidth() / 2, gameImages.stool.getHeight());
                g.drawImage(gameImages.stool, mx + gameImages.lvl[world - 1][stage - 1][dir][2] / 2 - spd2 * gameImages.stool.getWidth() / 2, 141, Graphics.BOTTOM | Graphics.LEFT);
                g.setClip(0, 60, Width, 85 + gameImages.footpath.getHeight());

                // The buffet stands on top of the sword pieces' height, centred in the room.
                g.drawImage(gameImages.buffet, mx + gameImages.lvl[world - 1][stage - 1][dir][2] / 2, 145 - gameImages.sword_wood.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
                break;

            case 17:
            case 18:
                // Room types 17 and 18 share the sinks and stove, which are inset one tile step
                // from each side.
                g.drawImage(gameImages.sink, mx + mul[dir][0], 60, 0);
                g.drawImage(gameImages.sink, mx + gameImages.lvl[world - 1][stage - 1][dir][2] - mul[dir][0], 60, Graphics.TOP | Graphics.RIGHT);
                g.drawImage(gameImages.stove, mx + gameImages.lvl[world - 1][stage - 1][dir][2] / 2, 60 + 5 * mul[dir][1], Graphics.TOP | Graphics.HCENTER);

                // Type 17 draws the rug and mirror as they are; type 18 mirrors both and also
                // calls drawGauge.
                if (room == 17) {
                    g.drawImage(gameImages.rug, mx, 145, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawImage(gameImages.mirror, mx, 145, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    g.drawRegion(gameImages.rug, 0, 0, gameImages.rug.getWidth(), gameImages.rug.getHeight(), Sprite.TRANS_MIRROR, mx, 145, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawRegion(gameImages.mirror, 0, 0, gameImages.mirror.getWidth(), gameImages.mirror.getHeight(), Sprite.TRANS_MIRROR, mx, 145, Graphics.BOTTOM | Graphics.LEFT);
                    drawGauge(g, mx);
                }   break;

            case 19:
                g.drawImage(gameImages.chimes, mx + gameImages.lvl[world - 1][stage - 1][dir][2] / 2, 60, Graphics.TOP | Graphics.HCENTER);
                // The books sit one and a half tile rows below the chimes, inset one tile step
                // from each side.
                g.drawImage(gameImages.book, mx + mul[dir][0], 60 + gameImages.chimes.getHeight() + 3 * mul[dir][1] / 2, 0);
                g.drawImage(gameImages.book, mx + gameImages.lvl[world - 1][stage - 1][dir][2] - mul[dir][0], 60 + gameImages.chimes.getHeight() + 3 * mul[dir][1] / 2, Graphics.TOP | Graphics.RIGHT);
                g.drawImage(gameImages.candle, mx + gameImages.lvl[world - 1][stage - 1][dir][2] / 2, 60 + gameImages.chimes.getHeight(), Graphics.TOP | Graphics.HCENTER);

                g.setColor(0xB8B9BB);

                // A strip one tile row tall is painted three rows above the floor, spanning the
                // room width.
                g.fillRect(mx, 145 - 3 * mul[dir][1], gameImages.lvl[world - 1][stage - 1][dir][2], mul[dir][1]);

                // The pendulum hangs centred, with its bottom half a tile row above the floor.
                g.drawImage(gameImages.clock_pendulum, mx + gameImages.lvl[world - 1][stage - 1][dir][2] / 2, 145 - mul[dir][1] / 2, Graphics.HCENTER | Graphics.BOTTOM);
                break;

            case 20:
                for (int k = 0; k < 2; k++) {
                    // Two cartwheels are stacked on each side, each level two tile rows plus one
                    // wheel height higher than the last.
                    g.drawImage(gameImages.cartwheel[0], mx + mul[dir][0] / 2, 145 - (k + 1) * (2 * mul[dir][1] + gameImages.cartwheel[0].getHeight()), 0);
                    g.drawImage(gameImages.cartwheel[0], mx + gameImages.lvl[world - 1][stage - 1][dir][2] - mul[dir][0] / 2, 145 - (k + 1) * (2 * mul[dir][1] + gameImages.cartwheel[0].getHeight()), Graphics.TOP | Graphics.RIGHT);
                }

                g.drawImage(gameImages.map, mx + 3 * mul[dir][0], 60 + mul[dir][1], 0);
                g.drawImage(gameImages.map, mx + gameImages.lvl[world - 1][stage - 1][dir][2] - 3 * mul[dir][0], 60 + mul[dir][1], Graphics.TOP | Graphics.RIGHT);
                // The boot image is repeated once per pixel for 9*step - 6 columns, starting 3
                // pixels past the left map. For example, a step of 12 gives 102 draws.
                for (int k = 0; k < 9 * mul[dir][0] - 6; k++) {
                    g.drawImage(gameImages.boot, mx + 3 * mul[dir][0] + 3 + k, 60 + mul[dir][1], 0);
                }

                g.setClip(mx + (gameImages.lvl[world - 1][stage - 1][dir][2] - gameImages.newts_trader.getWidth() / 2) / 2, 60 + mul[dir][1] + (gameImages.boot.getHeight() - gameImages.newts_trader.getHeight()) / 2, gameImages.newts_trader.getWidth() / 2, gameImages.newts_trader.getHeight());
                // The window is half the trader's width, centred in the room. An offset of +w/4
                // (spd 0) shows the strip's first half and -w/4 (spd 1) shows its second half.
                g.drawImage(gameImages.newts_trader, mx + gameImages.lvl[world - 1][stage - 1][dir][2] / 2 + (1 - 2 * spd) * gameImages.newts_trader.getWidth() / 4, 60 + mul[dir][1] + gameImages.boot.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                g.setClip(0, 60, Width, 85 + gameImages.footpath.getHeight());
                // The swords are centred under the boot row and alternate outward from the middle:
                // swords[1] at one step out and swords[0] at the next, mirrored left and right.
                g.drawImage(gameImages.swords[0], mx + gameImages.lvl[world - 1][stage - 1][dir][2] / 2, 60 + mul[dir][1] + gameImages.boot.getHeight(), Graphics.TOP | Graphics.HCENTER);

                for (int k = 0; k < 2; k++) {
                    g.drawImage(gameImages.swords[1], mx + (gameImages.lvl[world - 1][stage - 1][dir][2] - gameImages.swords[0].getWidth()) / 2 - k * (gameImages.swords[1].getWidth() + gameImages.swords[0].getWidth()), 60 + mul[dir][1] + gameImages.boot.getHeight(), Graphics.TOP | Graphics.RIGHT);
                    g.drawImage(gameImages.swords[1], mx + (gameImages.lvl[world - 1][stage - 1][dir][2] + gameImages.swords[0].getWidth()) / 2 + k * (gameImages.swords[1].getWidth() + gameImages.swords[0].getWidth()), 60 + mul[dir][1] + gameImages.boot.getHeight(), Graphics.TOP | Graphics.LEFT);
                    g.drawImage(gameImages.swords[0], mx + (gameImages.lvl[world - 1][stage - 1][dir][2] - gameImages.swords[0].getWidth()) / 2 - (k + 1) * (gameImages.swords[1].getWidth() + gameImages.swords[0].getWidth()), 60 + mul[dir][1] + gameImages.boot.getHeight(), Graphics.TOP | Graphics.LEFT);
                    g.drawImage(gameImages.swords[0], mx + (gameImages.lvl[world - 1][stage - 1][dir][2] + gameImages.swords[0].getWidth()) / 2 + (k + 1) * (gameImages.swords[1].getWidth() + gameImages.swords[0].getWidth()), 60 + mul[dir][1] + gameImages.boot.getHeight(), Graphics.TOP | Graphics.RIGHT);
                }

                for (int k = 0; k < 2; k++) {
                    // Two pairs of wheels sit on the floor, meeting at the room's centre.
                    g.drawImage(gameImages.cartwheel[1], mx + gameImages.lvl[world - 1][stage - 1][dir][2] / 2 - k * gameImages.cartwheel[1].getWidth(), 145, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawImage(gameImages.cartwheel[1], mx + gameImages.lvl[world - 1][stage - 1][dir][2] / 2 + k * gameImages.cartwheel[1].getWidth(), 145, Graphics.BOTTOM | Graphics.LEFT);
                }
                break;

            case 21:
                for (int k = 0; k < 2; k++) {
                    for (int p = 0; p < 2; p++) {
                        // The banners form 2x2 groups near each side, mirrored about the centre,
                        // two tile rows plus one banner height apart vertically.
                        g.drawImage(gameImages.banner, mx + (k + 1) * (mul[dir][0] + gameImages.banner.getWidth()), 145 - (p + 1) * (2 * mul[dir][1] + gameImages.banner.getHeight()), Graphics.TOP | Graphics.RIGHT);
                        g.drawImage(gameImages.banner, mx + gameImages.lvl[world - 1][stage - 1][dir][2] - (k + 1) * (mul[dir][0] + gameImages.banner.getWidth()), 145 - (p + 1) * (2 * mul[dir][1] + gameImages.banner.getHeight()), Graphics.TOP | Graphics.LEFT);
                    }
                }

                g.drawImage(gameImages.altar, mx + gameImages.lvl[world - 1][stage - 1][dir][2] / 2, 145, Graphics.BOTTOM | Graphics.HCENTER);
                // The columns flank the centred altar, touching its left and right edges.
                g.drawImage(gameImages.column, mx + (gameImages.lvl[world - 1][stage - 1][dir][2] - gameImages.altar.getWidth()) / 2, 145, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawImage(gameImages.column, mx + (gameImages.lvl[world - 1][stage - 1][dir][2] + gameImages.altar.getWidth()) / 2, 145, Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(gameImages.candle, mx + gameImages.lvl[world - 1][stage - 1][dir][2] / 2, 60 + 2 * mul[dir][1], Graphics.TOP | Graphics.HCENTER);
                break;

            case 22:
                g.drawImage(gameImages.mural, mx, 60, 0);
                break;

            case 23:
                for (int k = 0; k < 2; k++) {
                    for (int p = 0; p < 3; p++) {
                        // Each of the two lantern rows has three lanterns from the left plus one
                        // right-anchored at the right edge, inset by one step.
                        g.drawImage(gameImages.lantern, mx + mul[dir][0] + p * (gameImages.lantern.getWidth() + mul[dir][0]), 60 + k * (gameImages.lantern.getHeight() + mul[dir][1]), 0);
                    }
                    g.drawImage(gameImages.lantern, mx + gameImages.lvl[world - 1][stage - 1][dir][2] - mul[dir][0], 60 + k * (gameImages.lantern.getHeight() + mul[dir][1]), Graphics.TOP | Graphics.RIGHT);
                }
                g.drawImage(gameImages.bench, mx, 145, Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(gameImages.hearth, mx + gameImages.lvl[world - 1][stage - 1][dir][2] - 3 * mul[dir][0], 145, Graphics.BOTTOM | Graphics.RIGHT);
                break;

            case 24:
                for (int k = 0; k < 2; k++) {
                    // Two statue[0] images are laid side by side, followed by two statue[1]
                    // images, all along the top edge.
                    g.drawImage(gameImages.statue[0], mx + k * gameImages.statue[0].getWidth(), 60, 0);
                    g.drawImage(gameImages.statue[1], mx + 2 * gameImages.statue[0].getWidth() + k * gameImages.statue[1].getWidth(), 60, 0);
                }

                g.setColor(0x3A4A4A);
                // The floor band's height is twice the horizontal step mul[dir][0], not the
                // vertical one.
                g.fillRect(mx, 145 - 2 * mul[dir][0], gameImages.lvl[world - 1][stage - 1][dir][2], 2 * mul[dir][0]);
                break;

            case 25:
            case 27:
                // Room types 25 and 27 share the backdrop and floor band; only the props differ.
                g.drawImage(gameImages.backdrop, mx, 60, 0);
                g.setColor(0x3A4A4A);
                g.fillRect(mx, 145 - 2 * mul[dir][0], gameImages.lvl[world - 1][stage - 1][dir][2], 2 * mul[dir][0]);

                if (room == 25) {
                for (int k = 0; k < 2; k++) {
                    for (int p = 0; p < 2; p++) {
                        // A 2x2 net grid starts one tile step left of mx, so its first column
                        // extends past the room's left edge.
                        g.drawImage(gameImages.net[p], mx - mul[dir][0] + k * (gameImages.net[0].getWidth() + mul[dir][0]), 60 + p * gameImages.net[0].getHeight(), 0);
                    }
                }

                // The incinerator is rotated 90 degrees into the bottom-right corner, one tile row
                // above the floor.
                g.drawRegion(gameImages.incinerator, 0, 0, gameImages.incinerator.getWidth(), gameImages.incinerator.getHeight(), Sprite.TRANS_ROT90, mx + gameImages.lvl[world - 1][stage - 1][dir][2], 145 - mul[dir][1], Graphics.BOTTOM | Graphics.RIGHT);

                } else {
                    // In type 27 the incinerator is mirrored and centred on the floor, with the
                    // lute at the left edge and the forge at the right.
                    g.drawRegion(gameImages.incinerator, 0, 0, gameImages.incinerator.getWidth(), gameImages.incinerator.getHeight(), Sprite.TRANS_MIRROR, mx + gameImages.lvl[world - 1][stage - 1][dir][2] / 2, 145, Graphics.BOTTOM | Graphics.HCENTER);

                    g.drawImage(gameImages.lute, mx, 145, Graphics.BOTTOM | Graphics.LEFT);

                    g.drawImage(gameImages.forge, mx + gameImages.lvl[world - 1][stage - 1][dir][2], 145, Graphics.BOTTOM | Graphics.RIGHT);

                }   break;

            case 26:
                for (int k = 0; k < 2; k++) {
                    for (int p = 0; p < 2; p++) {
                        // Anvils form a 2x2 grid counted in from the right edge, spaced by anvil
                        // size plus two steps across and three rows down.
                        g.drawImage(gameImages.anvil, mx + gameImages.lvl[world - 1][stage - 1][dir][2] - mul[dir][0] - k * (gameImages.anvil.getWidth() + 2 * mul[dir][0]), 60 + p * (gameImages.anvil.getHeight() + 3 * mul[dir][1]), Graphics.TOP | Graphics.RIGHT);
                    }
                }

                for (int k = 0; k < 6; k++) {
                    // Six scale pieces are stacked upward starting one piece height above the
                    // floor.
                    g.drawImage(gameImages.scale_prev, mx + mul[dir][0], 145 - (k + 1) * gameImages.scale_prev.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                }
                // The seventh piece is rotated 180 degrees and fills the gap at floor level
                // beneath the stack.
                g.drawRegion(gameImages.scale_prev, 0, 0, gameImages.scale_prev.getWidth(), gameImages.scale_prev.getHeight(), Sprite.TRANS_ROT180, mx + mul[dir][0], 145, Graphics.BOTTOM | Graphics.LEFT);
                // The cauldron hangs at the top, just right of the stack.
                g.drawImage(gameImages.cauldron, mx + 3 * mul[dir][0] / 2 + gameImages.scale_prev.getWidth(), 60, 0);
                break;

            case 28:
                g.drawImage(gameImages.backdrop, mx, 60, 0);
                for (int k = 0; k < 6; k++) {
                    // Six targets stand on the ground row, whose twelve tiles are drawn after the
                    // targets along the floor line.
                    g.drawImage(gameImages.target, mx + k * gameImages.target.getWidth(), 145 - gameImages.ground.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                }
                for (int k = 0; k < 12; k++) {
                    g.drawImage(gameImages.ground, mx + k * gameImages.ground.getWidth(), 145, Graphics.BOTTOM | Graphics.LEFT);
                }

                break;

            case 29:
                // Both anvils start two tile rows above y 60 and three steps in from their anchor;
                // the left one starts three steps left of mx.
                g.drawImage(gameImages.anvil, mx - 3 * mul[dir][0], 60 - 2 * mul[dir][1], 0);
                g.drawImage(gameImages.anvil, mx + gameImages.lvl[world - 1][stage - 1][dir][2] - 3 * mul[dir][0], 60 - 2 * mul[dir][1], Graphics.TOP | Graphics.RIGHT);
                g.drawImage(gameImages.hearth, mx + gameImages.lvl[world - 1][stage - 1][dir][2] / 2, 145, Graphics.BOTTOM | Graphics.HCENTER);
                // The cauldron is right-anchored half a step right of mx, so most of it lies left
                // of the room edge.
                g.drawImage(gameImages.cauldron, mx + mul[dir][0] / 2, 60, Graphics.TOP | Graphics.RIGHT);
                break;

            case 30:
                g.setColor(0x3C4A4B);
                // A band three tile rows tall sits on the floor, with the lute one row up and one
                // step in from the right edge.
                g.fillRect(mx, 145 - 3 * mul[dir][1], gameImages.lvl[world - 1][stage - 1][dir][2], 3 * mul[dir][1]);
                g.drawImage(gameImages.lute, mx + gameImages.lvl[world - 1][stage - 1][dir][2] - mul[dir][0], 145 - mul[dir][1], Graphics.BOTTOM | Graphics.RIGHT);
                break;

            case 31:
                g.setColor(0x3C4A4B);
                g.fillRect(mx, 145 - 3 * mul[dir][1], gameImages.lvl[world - 1][stage - 1][dir][2], 3 * mul[dir][1]);
                for (int k = 0; k < 2; k++) {
                    // Two incinerators stand on the floor, starting two steps in and spaced by
                    // their width plus one step.
                    g.drawImage(gameImages.incinerator, mx + 2 * mul[dir][0] + k * (gameImages.incinerator.getWidth() + mul[dir][0]), 145, Graphics.BOTTOM | Graphics.LEFT);
                }
                break;

            // Room types outside 1..31 get only the shared obstacle tiling.
            default:
                break;
        }
    }

}
