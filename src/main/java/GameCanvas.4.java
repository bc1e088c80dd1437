/*
 * Loads, releases and sizes the images this canvas draws, keeping each image in a field or in the
 * shared HouseImages holder so later draw code can use it. loadHouseImages walks the house slots
 * of the current world and stage in gameImages.houseLayout and loads only the images each slot's
 * house type needs. For each slot it also stores the slot's x offset in enemyX and asks updateSlot
 * to fill the matching row of cellBounds. releaseHouseImages reads the same layout to drop those
 * images, so world and stage must still name the loaded layout when it runs. loadTitle reports
 * progress through blockCount and repaint and calls loadSpeakImages, while loadFuryImages loads
 * the character sprites and records their sizes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

// Routines that load and release the house, title, speech and fury images,
// and the helper that sizes house image slots.
public final class GameCanvas  extends Canvas implements Runnable, CommandListener {
    private int level = 1;
    private int blinkTimer3 = 0;
    /**
     * Screen size is read once, when the object is built, and is not read again later.
     */
    private int screenWidth = getWidth();
    private int screenHeight = getHeight();
    /**
     * Half the amount by which the height exceeds the width. For example, on a 240x320 screen this
     * is (320 - 240) / 2 = 40; on a screen wider than it is tall it is negative.
     */
    private int offsetY = (this.screenHeight - this.screenWidth) / 2;
    boolean active = true;
    byte mode = 0;
    /**
     * world and stage are 1-based: every houseLayout lookup uses world - 1 and stage - 1, so both
     * must be at least 1 whenever the house methods run.
     */
    public byte  world =  1;
    public byte stage = 1;
    /**
     * Holds the house layout table, the tile images and every cached house image; the load and
     * release methods both work on this one instance.
     */
    private HouseImages gameImages = new HouseImages();
    /**
     * Loading progress: loadTitle adds 10 twice and then sets it to 100, with a repaint after each
     * step.
     */
    private  int blockCount;
    /**
     * Set to 1 in loadTitle once the menu and speech images have been loaded.
     */
    private byte fadeStep = 0;
    private Image cloudImage;
    private Image groundImage;
    /**
     * Size of the menu image, copied in loadTitle after that image exists.
     */
    private int menuWidth;
    private int menuHeight;
    private Image pointImage;
    private SoundPlayer sound =  new SoundPlayer();
    private Image groundTile;
    private Image groundEdge;
    private Image fontImage;
    private Image panelImage;
    private Image furySmallImage;
    private Image backdrop;
    private Image coinImage;
    private Image bulletImage;
    private Image explosionImage;

    /**
     * One row per house slot, holding the tile width, the tile height, the number of tiles across
     * and the number of rows; filled by updateSlot and zeroed by releaseHouseImages.
     */
    private int[] [] cellBounds = new int[10][4];
    /**
     * X offset of each house slot, written by loadHouseImages. Only the first ten entries are ever
     * written here, because there are at most ten slots.
     */
    private int[] enemyX = new int[15];
    private Image barImage;
    private Image barFillImage;
    private Image animImage;
    private Image jumpImage;
    private Image byAttackImage;
    private Image rengImage;
    private Image itemImage;
    private Image headImage;
    private Image frisbeeImage;
    private Image[]  animFrames;
    private Image bulletImage2;
    /**
     * These hold image heights set in loadFuryImages: enemyLeft is the height of man_run.png,
     * enemyRight of man_stop.png and enemyTop of fury_Fight.png.
     */
    private  int enemyLeft;
    private  int enemyRight;
    private  int enemyTop;
    /**
     * crouchHeight is the height of man_jump.png and byAttackHeight the height of by_attack.png,
     * both set in loadFuryImages.
     */
    private int crouchHeight;
    private int byAttackHeight;
    /**
     * Height and half width of man_rest.png. The half width uses integer division, so a width of
     * 31 gives 15.
     */
    private int manRestHeight;
    private int manRestHalfWidth;

    /**
     * Each slot's house type picks which images go into gameImages. Every field is loaded only if
     * it is still null, so an image shared by several types or slots is created once and stays
     * cached until releaseHouseImages clears it.
     */
    private void loadHouseImages() {
        int offset = 0;

        // The slot loop stops after ten slots or at the first slot whose type is zero or negative,
        // so a non-positive type ends the list and later slots are never read. slot < 10 is tested
        // first, so index 10 is never touched.
        for(int slot = 0; slot < 10 && this.gameImages.houseLayout[world - 1][this.stage - 1][slot][0] > 0; ++slot) {
            HouseImages images = this.gameImages;
            // Column 0 of a slot row is its house type, column 1 is a signed tile reference used
            // by updateSlot, and column 2 is the slot width.
            int houseType = this.gameImages.houseLayout[this.world - 1][this.stage - 1][slot][0];

            try {
                // Several types reuse the same fields. For example, cat.png goes into catImage for
                // types 2, 6, 17 and 18, and f_colour_door_header.png goes into gate for types 7,
                // 11 and 13. The null checks keep these from being loaded twice.
                switch(houseType) {
                    case 1:
                        if (images.roof == null) {
                            images.roof = Image.createImage("/img/house/yellow_colour_widows.png");
                        }
                        break;
                    case 2:
                        if (images.bridge == null) {
                            images.bridge = Image.createImage("/img/house/black_door.png");
                        }

                        if (images.catImage == null) {
                            images.catImage = Image.createImage("/img/house/cat.png");
                        }
                        break;
                    case 3:
                        if (images.bush == null) {
                            images.bush = Image.createImage("/img/house/hair_door_frame .png");
                        }

                        if (images.tree == null) {
                            images.tree = Image.createImage("/img/house/hair_shop_door.png");
                        }

                        // Both numbered frames are built from the same prefix with the index 0 or
                        // 1 appended.
                        for(int i = 0; i < 2; ++i) {
                            if (images.arrows[i] == null) {
                                images.arrows[i] = Image.createImage((new StringBuffer()).append("/img/house/facia_hair_shop_").append(i).append(".png").toString());
                            }
                        }
                        break;
                    case 4:
                        for(int i = 0; i < 2; ++i) {
                            if (images.cloud[i] == null) {
                                images.cloud[i] = Image.createImage((new StringBuffer()).append("/img/house/ATM_").append(i).append(".png").toString());
                            }
                        }

                        if (images.sign == null) {
                            images.sign = Image.createImage("/img/house/bank_logo.png");
                        }
                        break;
                    case 5:
                        if (images.fence == null) {
                            images.fence = Image.createImage("/img/house/red_colour_widows.png");
                        }
                        break;
                    case 6:
                        if (images.rock == null) {
                            images.rock = Image.createImage("/img/house/green_wall.png");
                        }

                        if (images.catImage == null) {
                            images.catImage = Image.createImage("/img/house/cat.png");
                        }
                        break;
                    case 7:
                        if (images.wall == null) {
                            images.wall = Image.createImage("/img/house/f_colour_widwos.png");
                        }

                        if (images.gate == null) {
                            images.gate = Image.createImage("/img/house/f_colour_door_header.png");
                        }

                        if (images.lamp == null) {
                            images.lamp = Image.createImage("/img/house/pink_colour_widows.png");
                        }

                        if (images.fence == null) {
                            images.fence = Image.createImage("/img/house/red_colour_widows.png");
                        }
                        break;
                    case 8:
                        if (images.door == null) {
                            images.door = Image.createImage("/img/house/brown_door.png");
                        }
                        break;
                    case 9:
                        if (images.well == null) {
                            images.well = Image.createImage("/img/house/brown_widows.png");
                        }
                        break;
                    case 10:
                        if (images.crate == null) {
                            images.crate = Image.createImage("/img/house/KFC_tablet.png");
                        }

                        if (images.barrel == null) {
                            images.barrel = Image.createImage("/img/house/KFC_widows.png");
                        }

                        for(int i = 0; i < 2; ++i) {
                            if (images.flag[i] == null) {
                                images.flag[i] = Image.createImage((new StringBuffer()).append("/img/house/KFC_door_").append(i).append(".png").toString());
                            }

                            if (images.banner[i] == null) {
                                images.banner[i] = Image.createImage((new StringBuffer()).append("/img/house/KFC_red_wall_").append(i).append(".png").toString());
                            }
                        }

                        if (images.coin == null) {
                            images.coin = Image.createImage("/img/house/KFC_black_wall.png");
                        }
                        break;
                    case 11:
                        if (images.roof == null) {
                            images.roof = Image.createImage("/img/house/yellow_colour_widows.png");
                        }

                        if (images.wall == null) {
                            images.wall = Image.createImage("/img/house/f_colour_widwos.png");
                        }

                        if (images.gate == null) {
                            images.gate = Image.createImage("/img/house/f_colour_door_header.png");
                        }
                        break;
                    case 12:
                        if (images.well == null) {
                            images.well = Image.createImage("/img/house/brown_widows.png");
                        }
                        break;
                    case 13:
                        if (images.well == null) {
                            images.well = Image.createImage("/img/house/brown_widows.png");
                        }

                        if (images.tree == null) {
                            images.tree = Image.createImage("/img/house/hair_shop_door.png");
                        }

                        if (images.gate == null) {
                            images.gate = Image.createImage("/img/house/f_colour_door_header.png");
                        }

                        // Type 13 needs only the first hair-shop facia frame, unlike type 3, which
                        // loads both.
                        if (images.arrows[0] == null) {
                            images.arrows[0] = Image.createImage("/img/house/facia_hair_shop_0.png");
                        }
                        break;
                    case 14:
                        if (images.pipe == null) {
                            images.pipe = Image.createImage("/img/house/2-1-1_bg.png");
                        }

                        if (images.lever == null) {
                            images.lever = Image.createImage("/img/house/2-1-1_ding.png");
                        }

                        if (images.tower == null) {
                            images.tower = Image.createImage("/img/house/2-1-1_bg2.png");
                        }

                        if (images.stoneWall == null) {
                            images.stoneWall = Image.createImage("/img/house/2-1-1_ding_up.png");
                        }

                        if (images.key == null) {
                            images.key = Image.createImage("/img/house/2-1-1_door.png");
                        }

                        if (images.cage == null) {
                            images.cage = Image.createImage("/img/house/2-1-1_widwos.png");
                        }
                        break;
                    case 15:
                        if (images.ladder == null) {
                            images.ladder = Image.createImage("/img/house/2-1-2_drink.png");
                        }
                        break;
                    case 16:
                        if (images.bench == null) {
                            images.bench = Image.createImage("/img/house/bank.png");
                        }

                        if (images.chest == null) {
                            images.chest = Image.createImage("/img/house/2-1-3_zhuzi.png");
                        }

                        if (images.shelf == null) {
                            images.shelf = Image.createImage("/img/house/2-1-3_pang.png");
                        }

                        if (images.pot == null) {
                            images.pot = Image.createImage("/img/house/2-1-3_cemen.png");
                        }

                        if (images.stool == null) {
                            images.stool = Image.createImage("/img/house/2-1-3_zheng.png");
                        }

                        if (images.bed == null) {
                            images.bed = Image.createImage("/img/house/2-1-3_up.png");
                        }
                        break;
                    case 17:
                    // Types 17 and 18 fall through to the same image set.
                    case 18:
                        if (images.sink == null) {
                            images.sink = Image.createImage("/img/house/basket_widows.png");
                        }

                        if (images.stove == null) {
                            images.stove = Image.createImage("/img/house/bast_door.png");
                        }

                        if (images.mirror == null) {
                            images.mirror = Image.createImage("/img/house/bast_j.png");
                        }

                        if (images.rug == null) {
                            images.rug = Image.createImage("/img/house/net.png");
                        }

                        if (images.catImage == null) {
                            images.catImage = Image.createImage("/img/house/cat.png");
                        }
                        break;
                    case 19:
                        if (images.titleImage == null) {
                            images.titleImage = Image.createImage("/img/house/2-1-7_title.png");
                        }

                        if (images.book == null) {
                            images.book = Image.createImage("/img/house/2-1-7_windows.png");
                        }

                        if (images.candle == null) {
                            images.candle = Image.createImage("/img/house/2-1-7_up.png");
                        }

                        if (images.clock == null) {
                            images.clock = Image.createImage("/img/house/2-1-7_door.png");
                        }
                        break;
                    case 20:
                        for(int i = 0; i < 2; ++i) {
                            if (images.ring[i] == null) {
                                images.ring[i] = Image.createImage((new StringBuffer()).append("/img/house/2-1-8_widows_").append(i).append(".png").toString());
                            }

                            if (images.sword[i] == null) {
                                images.sword[i] = Image.createImage((new StringBuffer()).append("/img/house/2-1-8_title_").append(i).append(".png").toString());
                            }
                        }

                        if (images.map == null) {
                            images.map = Image.createImage("/img/house/2-1-8_blank.png");
                        }

                        if (images.boot == null) {
                            images.boot = Image.createImage("/img/house/2-1-8_color.png");
                        }

                        if (images.hat == null) {
                            images.hat = Image.createImage("/img/house/coofe.png");
                        }
                        break;
                    case 21:
                        if (images.staff == null) {
                            images.staff = Image.createImage("/img/house/2-2-8_widows.png");
                        }

                        if (images.bow == null) {
                            images.bow = Image.createImage("/img/house/2-2-8_door.png");
                        }

                        if (images.shield == null) {
                            images.shield = Image.createImage("/img/house/2-2-8_zhuzi.png");
                        }

                        if (images.candle == null) {
                            images.candle = Image.createImage("/img/house/2-1-7_up.png");
                        }
                        break;
                    case 22:
                        if (images.orb == null) {
                            images.orb = Image.createImage("/img/house/3-1-8.png");
                        }
                        break;
                    case 23:
                        if (images.scale == null) {
                            images.scale = Image.createImage("/img/house/4-1-1_black_widows.png");
                        }

                        if (images.potion == null) {
                            images.potion = Image.createImage("/img/house/4-1-1_down.png");
                        }

                        if (images.forge == null) {
                            images.forge = Image.createImage("/img/house/4-1-1_door.png");
                        }
                        break;
                    case 24:
                        for(int i = 0; i < 2; ++i) {
                            if (images.drum[i] == null) {
                                images.drum[i] = Image.createImage((new StringBuffer()).append("/img/house/4-1_blank").append(i).append(".png").toString());
                            }
                        }
                        break;
                    case 25:
                    // Types 25 and 27 share one image set; type 28 loads only the sky.png part of
                    // it, together with two images of its own.
                    case 27:
                        if (images.horn == null) {
                            images.horn = Image.createImage("/img/house/sky.png");
                        }

                        if (images.kiln == null) {
                            images.kiln = Image.createImage("/img/house/guolu.png");
                        }

                        for(int i = 0; i < 2; ++i) {
                            if (images.net[i] == null) {
                                images.net[i] = Image.createImage((new StringBuffer()).append("/img/house/guandao_").append(i).append(".png").toString());
                            }
                        }

                        if (images.rope == null) {
                            images.rope = Image.createImage("/img/house/anqu.png");
                        }

                        if (images.hook == null) {
                            images.hook = Image.createImage("/img/house/youtong.png");
                        }
                        break;
                    case 26:
                        if (images.anvil == null) {
                            images.anvil = Image.createImage("/img/house/2-1-1_widwos.png");
                        }

                        if (images.stairs == null) {
                            images.stairs = Image.createImage("/img/house/tizi.png");
                        }

                        if (images.hearth == null) {
                            images.hearth = Image.createImage("/img/house/yantong.png");
                        }
                        break;
                    case 28:
                        if (images.horn == null) {
                            images.horn = Image.createImage("/img/house/sky.png");
                        }

                        if (images.doorway == null) {
                            images.doorway = Image.createImage("/img/house/peng.png");
                        }

                        if (images.ceiling == null) {
                            images.ceiling = Image.createImage("/img/house/tie.png");
                        }
                        break;
                    case 29:
                        if (images.anvil == null) {
                            images.anvil = Image.createImage("/img/house/2-1-1_widwos.png");
                        }

                        if (images.forge == null) {
                            images.forge = Image.createImage("/img/house/4-1-1_door.png");
                        }

                        if (images.hearth == null) {
                            images.hearth = Image.createImage("/img/house/yantong.png");
                        }
                        break;
                    case 30:
                        if (images.rope == null) {
                            images.rope = Image.createImage("/img/house/anqu.png");
                        }
                        break;
                    case 31:
                        if (images.kiln == null) {
                            images.kiln = Image.createImage("/img/house/guolu.png");
                        }
                }
            } catch (Exception e) {
                // A failed image load skips the rest of this type's case and only prints the type.
                // The slot's offset and updateSlot still run, so later slots keep their positions.
                System.out.println((new StringBuffer()).append("temp_house_type=").append(houseType).toString());
            }

            // x offset of this slot: sum of the widths of all slots before it
            for(int prev = slot; prev > 0; --prev) {
                // Adds the widths of all slots before this one. For example, with widths 120, 80
                // and 100, slot 2 gets 120 + 80 = 200 and slot 0 gets 0. The sum is rebuilt from
                // scratch for every slot.
                offset += this.gameImages.houseLayout[world - 1][this.stage - 1][prev - 1][2];
            }

            this.enemyX[slot] = offset;
            // offset is reset so that the next slot's sum starts from zero.
            offset = 0;
            // updateSlot reads gameImages.tileImages, so the tile images must already be loaded
            // before this call.
            this.updateSlot(slot);
        }

    }

    /**
     * Turns a slot's layout row into cellBounds. The absolute value of column 1, minus one, picks
     * a tile image, and the sign of column 1 picks how the row count is computed.
     */
    private void updateSlot(int slot) {
        // A tile reference of zero means the slot has no tiles, so its bounds stay all zero.
        if (this.gameImages.houseLayout[world - 1][this.stage - 1][slot][1] == 0) {
            for(int i = 0; i < 4; ++i) {
                this.cellBounds[slot][i] = 0;
            }

        } else {
            // Both 3 and -3 select tileImages[2], because the sign is dropped before the index is
            // taken.
            this.cellBounds[slot][0] = this.gameImages.tileImages[Math.abs(this.gameImages.houseLayout[world - 1][this.stage - 1][slot][1]) - 1].getWidth();
            this.cellBounds[slot][1] = this.gameImages.tileImages[Math.abs(this.gameImages.houseLayout[world - 1][this.stage - 1][slot][1]) - 1].getHeight();
            // Integer division gives the number of whole tiles that fit the slot width. For
            // example, a 120-wide slot with a 40-wide tile holds 3 tiles; any remainder is
            // dropped.
            this.cellBounds[slot][2] = this.gameImages.houseLayout[world - 1][this.stage - 1][slot][2] / this.cellBounds[slot][0];
            // A negative tile reference fixes the row count at 4 whatever the tile height.
            if (this.gameImages.houseLayout[world - 1][this.stage - 1][slot][1] < 0) {
                this.cellBounds[slot][3] = 4;
            } else {
                // Otherwise the row count is the number of whole tiles that fit into 85. For
                // example, a 20-high tile gives 85 / 20 = 4 rows and a 30-high tile gives 2.
                this.cellBounds[slot][3] = 85 / this.cellBounds[slot][1];
            }

        }
    }

    /**
     * Undoes loadHouseImages for the current world and stage by setting to null each image field
     * that a slot's type uses, which lets loadHouseImages load it again next time.
     */
    private void releaseHouseImages() {
        for(int slot = 0; slot < 10; ++slot) {
            for(int i = 0; i < 4; ++i) {
                this.cellBounds[slot][i] = 0;
            }

            // This returns at the first empty slot, as the load loop stops there too. That slot's
            // cellBounds row has already been zeroed, but rows after it are left as they were.
            if (this.gameImages.houseLayout[world - 1][this.stage - 1][slot][0] <= 0) {
                return;
            }

            HouseImages images = this.gameImages;
            // The cases follow the loader's grouping. A shared field such as catImage or candle is
            // cleared as soon as any slot type that uses it is released.
            switch(this.gameImages.houseLayout[world - 1][this.stage - 1][slot][0]) {
                case 1:
                    images.roof = null;
                    break;
                case 2:
                    images.bridge = null;
                    images.catImage = null;
                    break;
                case 3:
                    images.bush = null;
                    images.tree = null;

                    for(int i = 0; i < 2; ++i) {
                        images.arrows[i] = null;
                    }
                    break;
                case 4:
                    for(int i = 0; i < 2; ++i) {
                        images.cloud[i] = null;
                    }

                    images.sign = null;
                    break;
                case 5:
                    images.fence = null;
                    break;
                case 6:
                    images.rock = null;
                    images.catImage = null;
                    break;
                case 7:
                    images.wall = null;
                    images.gate = null;
                    images.lamp = null;
                    images.fence = null;
                    break;
                case 8:
                    images.door = null;
                    break;
                case 9:
                    images.well = null;
                    break;
                case 10:
                    images.crate = null;
                    images.barrel = null;

                    for(int i = 0; i < 2; ++i) {
                        images.flag[i] = null;
                        images.banner[i] = null;
                    }

                    images.coin = null;
                    break;
                case 11:
                    images.roof = null;
                    images.wall = null;
                    images.gate = null;
                    break;
                case 12:
                    images.well = null;
                    break;
                case 13:
                    images.well = null;
                    images.tree = null;
                    images.gate = null;
                    images.arrows[0] = null;
                    break;
                case 14:
                    images.pipe = null;
                    images.lever = null;
                    images.tower = null;
                    images.stoneWall = null;
                    images.key = null;
                    images.cage = null;
                    break;
                case 15:
                    images.ladder = null;
                    break;
                case 16:
                    images.bench = null;
                    images.chest = null;
                    images.shelf = null;
                    images.pot = null;
                    images.stool = null;
                    break;
                case 17:
                // Types 17 and 18 release the same set together, matching the loader.
                case 18:
                    images.sink = null;
                    images.stove = null;
                    images.mirror = null;
                    images.rug = null;
                    images.catImage = null;
                    break;
                case 19:
                    images.titleImage = null;
                    images.book = null;
                    images.candle = null;
                    images.clock = null;
                    break;
                case 20:
                    for(int i = 0; i < 2; ++i) {
                        images.ring[i] = null;
                        images.sword[i] = null;
                    }

                    images.map = null;
                    images.boot = null;
                    images.hat = null;
                    break;
                case 21:
                    images.staff = null;
                    images.bow = null;
                    images.shield = null;
                    images.candle = null;
                    break;
                case 22:
                    images.orb = null;
                    break;
                case 23:
                    images.scale = null;
                    images.potion = null;
                    images.forge = null;
                    break;
                case 24:
                    for(int i = 0; i < 2; ++i) {
                        images.drum[i] = null;
                    }
                    break;
                case 25:
                case 27:
                    images.horn = null;
                    images.kiln = null;

                    for(int i = 0; i < 2; ++i) {
                        images.net[i] = null;
                    }

                    images.rope = null;
                    images.hook = null;
                    break;
                case 26:
                    images.anvil = null;
                    images.stairs = null;
                    images.hearth = null;
                    break;
                case 28:
                    images.horn = null;
                    images.doorway = null;
                    images.ceiling = null;
                    break;
                case 29:
                    images.anvil = null;
                    images.forge = null;
                    images.hearth = null;
                    break;
                case 30:
                    images.rope = null;
                    break;
                case 31:
                    images.kiln = null;
                    break;
                // Types outside 1 to 31 load nothing, so there is nothing to clear.
                default:
                    break;
            }
        }

    }

    /**
     * Loads the title, menu and pointer images in stages. After each stage it raises blockCount,
     * requests a repaint and sleeps 50 ms, giving a progress display the chance to be drawn
     * between steps. It ends by starting the menu music.
     */
    private void loadTitle() {
        try {
            if (this.cloudImage == null) {
                this.cloudImage = Image.createImage("/img/title.png");
            }
            // First progress step: 10 is added once the title image exists.
            this.blockCount += 10;
            this.repaint();
            // The 50 ms pause lets the queued repaint run before the next load starts; an
            // interruption here jumps to the catch and skips every later step.
            Thread.sleep(50L);
            if (this.groundImage == null) {
                this.groundImage = Image.createImage("/img/menu.png");
            }

            // The menu size is read on every call, which works because the image is loaded just
            // above if it was still null.
            this.menuWidth = this.groundImage.getWidth();
            this.menuHeight = this.groundImage.getHeight();
            // The speech images are loaded here, as part of the title load, for the current stage
            // and world.
            this.loadSpeakImages();
            this.blockCount += 10;
            this.repaint();
            Thread.sleep(50L);
            // fadeStep becomes 1 only after the menu and speech images have been loaded.
            this.fadeStep = 1;
            if (this.pointImage == null) {
                this.pointImage = Image.createImage("/img/point.png");
            }

            // Progress is set straight to 100 rather than incremented, so it reads complete
            // whatever its earlier value was.
            this.blockCount = 100;
            this.repaint();
            Thread.sleep(50L);
            // The music starts only if every earlier step succeeded, since any exception skips it.
            this.sound.play("/sound/menu.mid");
        } catch (Exception e) {
            // Any failure, including a missing resource or an interrupted sleep, is only printed.
            // Fields loaded before the failure keep their images.
            System.out.println("load title err");
        }

    }

    /**
     * Clears only the title, menu and pointer images; the speech images from loadSpeakImages are
     * not touched.
     */
    private void releaseTitleImages() {
        this.cloudImage = null;
        this.groundImage = null;
        this.pointImage = null;
    }

    /**
     * Only stages 1 and 3 show speech images; for any other stage the fields are left exactly as
     * they were.
     */
    private void loadSpeakImages() {
        try {
            // Both stages share the speech boxes, the small fury image and woman.png.
            if (this.stage == 1 || this.stage == 3) {
                if (this.groundTile == null) {
                    this.groundTile = Image.createImage("/img/speak/speak_up_bank.png");
                }

                if (this.groundEdge == null) {
                    this.groundEdge = Image.createImage("/img/speak/speak_bank.png");
                }

                if (this.fontImage == null) {
                    this.fontImage = Image.createImage("/img/speak/speak_box.png");
                }

                if (this.furySmallImage == null) {
                    this.furySmallImage = Image.createImage("/img/speak/fury_small.png");
                }

                if (this.panelImage == null) {
                    this.panelImage = Image.createImage("/img/speak/woman.png");
                }

                // Stage 3 adds the large fury image, sharp.png and one creature image chosen by
                // world.
                if (this.stage == 3) {
                    if (this.backdrop == null) {
                        this.backdrop = Image.createImage("/img/speak/fury_large.png");
                    }

                    if (this.explosionImage == null) {
                        this.explosionImage = Image.createImage("/img/speak/sharp.png");
                    }

                    // World 2 loads T-Rex.png into bulletImage and every other world loads
                    // Voidoid.png into coinImage. Neither branch clears the field the other branch
                    // uses.
                    if (this.world == 2) {
                        if (this.bulletImage == null) {
                            this.bulletImage = Image.createImage("/img/speak/T-Rex.png");
                        }
                    } else if (this.coinImage == null) {
                        this.coinImage = Image.createImage("/img/speak/Voidoid.png");
                    }
                } else {
                    // On stage 1 the stage-3-only images are dropped so they can be reclaimed, and
                    // they load again if stage 3 is reached.
                    this.backdrop = null;
                    this.explosionImage = null;
                    this.bulletImage = null;
                    this.coinImage = null;
                }
            }
        } catch (Exception e) {
            System.out.println("load speak img err");
        }

    }

    /**
     * Loads every character sprite each time it is called, without checking for null, and records
     * the sizes that are needed later alongside them.
     */
    private void loadFuryImages() {
        try {
            // Each height is read straight after its own image loads, so a failure later on still
            // leaves the earlier pairs of image and size consistent.
            this.barImage = Image.createImage("/img/man_run.png");
            this.enemyLeft = this.barImage.getHeight();
            this.barFillImage = Image.createImage("/img/man_stop.png");
            this.enemyRight = this.barFillImage.getHeight();
            this.animImage = Image.createImage("/img/fury_Fight.png");
            this.enemyTop = this.animImage.getHeight();
            this.jumpImage = Image.createImage("/img/man_jump.png");
            this.crouchHeight = this.jumpImage.getHeight();
            this.byAttackImage = Image.createImage("/img/by_attack.png");
            this.byAttackHeight = this.byAttackImage.getHeight();
            this.rengImage = Image.createImage("/img/reng.png");
            this.itemImage = Image.createImage("/img/man_dead.png");
            this.headImage = Image.createImage("/img/man_rest.png");
            this.manRestHeight = this.headImage.getHeight();
            // man_rest.png provides both its height and its half width.
            this.manRestHalfWidth = this.headImage.getWidth() / 2;
            this.frisbeeImage = Image.createImage("/img/frisbee.png");

            // Frames kill_0 and kill_1 go into animFrames[0] and animFrames[1], so animFrames must
            // already hold at least two slots when this runs.
            for(int i = 0; i < 2; ++i) {
                this.animFrames[i] = Image.createImage((new StringBuffer()).append("/img/kill_").append(i).append(".png").toString());
            }

            // bullet.png goes into bulletImage2, a different field from bulletImage, which
            // loadSpeakImages may fill with T-Rex.png.
            this.bulletImage2 = Image.createImage("/img/bullet.png");
        } catch (Exception e) {
            // A failure stops the remaining loads and only prints a message; sprites loaded
            // earlier keep their values.
            System.out.println("load fury image fail");
        }

    }
}
