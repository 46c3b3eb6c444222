/*
 * Vertical menu of text items with two modes. In carousel mode (horizontal) only enabled items are
 * visited, the list wraps, the cursor stays on the middle row, and labels scroll under a clip
 * between two arrow sprites. In list mode every label is drawn, enabled ones get an option sprite
 * beside them, and the cursor moves instead of the labels. layoutItems must run before scrolling,
 * since it sets headY and the cursor position; after that, handleKey starts a scroll, animate
 * advances it each tick and paint draws it. Scroll start and end are reported to the host through
 * onMessage, and centring assumes an area 128 pixels wide.
 */
package classes;

import javax.microedition.lcdui.Graphics;

final class Picker {
    /**
     * Horizontal shift taken from the level's scrollX and added to every drawn x, including the
     * clip.
     */
    short clipX;
    private final short areaHeight;
    // scrolling carousel with arrow sprites above and below the items
    final boolean horizontal;
    public final String[] labels;
    // arrow sprites shown in carousel mode
    public final Actor leftSprite;
    public final Actor rightSprite;
    // cursor sprite
    public final Actor cursorSprite;
    /**
     * Pixel progress of the running scroll; reset to 0 when the scroll ends.
     */
    private byte scrollOffset;
    // item under cursor
    byte selectedIndex;
    private short titleY;
    private short titleX;
    // first visible item
    byte focusIndex;
    /**
     * Y of the first visible label row.
     */
    private final short listY;
    /**
     * Row height: the font's line height plus a 2-pixel gap.
     */
    private final short rowPitch;
    private short startY;
    private short startX;
    /**
     * Height of the visible rows without the final gap, used as the carousel clip height.
     */
    private final short itemsSpan;
    private boolean compact;
    // x position of option sprites and text in compact mode
    private short compactOffset;
    // items which player can select
    final boolean[] enabled;
    private final String title;
    private Scene host;
    // cursor y of the first item in list mode
    private short headY;
    // 0 idle, 1 scrolling back, 2 scrolling forward
    private byte scrollState;
    public final byte itemCount;
    /**
     * At most 3, lowered to itemCount when there are fewer items.
     */
    byte visibleCount;
    public Ship[] optionSprites;
    /**
     * Pixel width of each label, used for centring.
     */
    public int[] itemWidths;
    private final ImageFont font;

    Picker(Scene host, short startX, short startY, byte itemCount, String[] items, String title, boolean[] entries, boolean horizontal, byte selected, Ship leftSprite, Ship rightSprite, Ship pointerSprite) {
        visibleCount = 3;
        compact = false;
        compactOffset = 0;
        clipX = GameController.instance.level.scrollX;
        itemWidths = null;

        this.font = GameController.instance.font;
        this.host = host;
        this.startX = startX;
        this.startY = startY;
        short top = 0;
        this.itemCount = itemCount;
        this.title = title;

        if (this.visibleCount > this.itemCount) {
            this.visibleCount = this.itemCount;
        }

        this.labels = items;
        this.itemWidths = new int[this.labels.length];
        this.enabled = entries;
        this.horizontal = horizontal;
        this.leftSprite = leftSprite;
        this.rightSprite = rightSprite;
        this.cursorSprite = pointerSprite;
        this.rowPitch = (short) (this.font.spacing + 2);
        // With font spacing 12, rowPitch is 14 and itemsSpan is 3 × 14 - 2 = 40.
        this.itemsSpan = (short) (rowPitch * this.visibleCount - 2);
        if (this.horizontal) {
            // Adds an arrow height plus 2 above and below the rows: arrows 8 high give 20 + 40 =
            // 60.
            this.areaHeight = (short) (((this.leftSprite.height + 2) << 1) + this.rowPitch * this.visibleCount - 2);
            // startX is used as the top edge and startY as the available height, so the area is
            // centred: top = startX + (startY - areaHeight) / 2.
            top = (short) (this.startX + (this.startY - this.areaHeight >> 1));
            this.listY = (short) (top + this.leftSprite.height + 2);
            // Both arrows share one x. The subtraction binds before >> 1, so width 16 gives (128 -
            // 16) / 2 = 56.
            this.leftSprite.posX = (this.rightSprite.posX = (short) (128 - this.leftSprite.width >> 1));
            if (this.enabled[selected]) {
                this.selectedIndex = selected;
            } else {
                // A disabled starting item is replaced by the next enabled one going forward.
                this.selectedIndex = this.nextEnabledIndex(selected, false);
            }

            // focusIndex is the top visible row. Stepping back visibleCount / 2 enabled items (one
            // step for 3 rows) puts the selection in the middle row.
            this.focusIndex = this.selectedIndex;
            for (int step = 0; step < visibleCount >> 1; step++) {
                focusIndex = nextEnabledIndex(focusIndex, true);
            }

            for (int i = 0; i < this.itemCount; i++) {
                this.itemWidths[i] = this.font.textWidth(this.labels[i]);
            }

        } else {
            this.areaHeight = (short) (this.rowPitch * this.visibleCount - 2);
            // List mode centres the same way: (startY - areaHeight) / 2 below startX, plus one
            // line when a title sits above.
            short offset = (short) (this.startY - this.areaHeight >> 1);
            if (this.title != null) {
                this.listY = (short) (offset + this.startX + this.font.spacing);
            } else {
                this.listY = (short) (offset + this.startX);
            }

            this.selectedIndex = selected;
            this.focusIndex = 0;
            // Template sprite from the level's actorsByType; each enabled item gets its own copy
            // through spawn.
            Ship optionSprite = (Ship) GameController.instance.level.actorsByType[43];
            // Aligns the option sprite with its text row: spacing 12 and sprite height 5 give
            // listY + 3 - 2 = listY + 1, and the spawn adds 1 more.
            short y = (short) (this.listY + 3 - (this.font.spacing - 3 - optionSprite.heightFor((byte) 1)) / 2);
            this.optionSprites = new Ship[this.itemCount];
            for (int i = 0; i < this.itemCount; i++) {
                this.itemWidths[i] = this.font.textWidth(this.labels[i]);
                if (this.enabled[i]) {
                    // compact is still false while this constructor runs, because the short
                    // constructor sets it only afterwards. Sprites therefore start 10 pixels right
                    // of the centred label, and layoutItems later moves them to compactOffset.
                    int x = this.compact ? this.compactOffset : (128 - this.itemWidths[i] >> 1) + this.itemWidths[i] + 10;
                    this.optionSprites[i] = (Ship) optionSprite.spawn((short) x, (short) (y + 1), (byte) 0);
                    // Kept hidden until layoutItems shows the enabled ones.
                    this.optionSprites[i].visible = false;
                }
                y += this.rowPitch;
            }
        }

        if (this.title != null) {
            this.titleX = (short) (128 - this.font.textWidth(this.title) >> 1);
            // The title sits one row above the carousel's top edge, or above the first list row.
            this.titleY = (short) ((this.horizontal ? top : this.listY) - rowPitch);
        }
        this.cursorSprite.posX = (short) (128 - this.cursorSprite.width >> 1);
    }

    /**
     * Compact list with a fixed layout: 3 items at startX 55 and startY 50, no title, the first
     * item selected, and sprites and labels aligned at x 20 instead of centred.
     */
    Picker(Scene host, String[] items, boolean[] entries, Ship shipLeft, Ship shipRight, Ship cursorShip) {
        this(host, (short) 55, (short) 50, (byte) 3, items, null, entries, false, (byte) 0, shipLeft, shipRight, cursorShip);
        this.compactOffset = 20;
        this.compact = true;
    }

    /**
     * Steps one item forward, or back when backward is true, wrapping around: with 4 items, 0 back
     * gives 3 and 3 forward gives 0. Carousel mode keeps stepping until it lands on an enabled
     * item; list mode returns the neighbour whether or not it is enabled.
     */
    final byte nextEnabledIndex(byte currentIndex, boolean backward) {
        int direction;
        if (backward) {
            direction = -1;
        } else {
            direction = 1;
        }

        do {
            byte newIndex = (byte) (currentIndex + direction);
            if (newIndex < 0) {
                currentIndex = (byte) (this.itemCount - 1);
            } else {
                currentIndex = (byte) (newIndex % this.itemCount);
            }

            if (!this.horizontal) {
                break;
            }
        } while ((!this.enabled[currentIndex]));
        return currentIndex;
    }

    // Shows the sprites and places the cursor on the selected item
    public final void layoutItems() {
        this.rightSprite.visible = this.leftSprite.visible = (this.horizontal);
        this.cursorSprite.visible = true;
        if (this.horizontal) {
            short offset = (short) (this.startY - this.areaHeight >> 1);
            this.leftSprite.posY = (short) (offset + this.startX);
            this.rightSprite.posY = (short) (this.startX + this.startY - offset - this.leftSprite.height);
        } else {
            // Cursor y for item 0, centring the cursor on the text line; animate snaps the cursor
            // to headY + selectedIndex × rowPitch.
            this.headY = (short) (this.listY - (this.cursorSprite.height - this.font.spacing >> 1));
            byte itemIndex = (byte) this.optionSprites.length;
            for (byte index = 0; index < itemIndex; index = (byte) (index + 1)) {
                Actor option = this.optionSprites[index];

                // Disabled items have no sprite, so the null access throws and the catch skips
                // them.
                try {
                    option.visible = this.enabled[index];
                    // in compact mode the sprites line up at compactOffset
                    if (this.compact) {
                        option.posX = (this.compactOffset);
                    }
                } catch (Exception ignored) {
                }
            }
        }

        this.scrollOffset = 0;
        // The cursor row is the middle row in carousel mode (row 1 of 3) and the selected row in
        // list mode. It is centred vertically on the text, then moved down 1.
        this.cursorSprite.posY = (short) ((listY + (horizontal ? visibleCount >> 1 : selectedIndex) * rowPitch) - (cursorSprite.height - font.spacing >> 1));
        this.cursorSprite.posY++;
        // This also sends message 22 to the host and clears speedY.
        this.setScrollState((byte) 0);
    }

    public final void paint(Graphics graphics) {
        // start drawn at focusIndex
        byte index = this.focusIndex;
        int numberOfItemsDrawn = this.visibleCount;
        int posY = this.listY + (this.horizontal ? this.scrollOffset : 0);

        // carousel mode
        if (this.horizontal) {
            // Clips to the visible rows so labels scrolled past either edge are cut off.
            graphics.setClip(this.clipX, this.listY, 128, this.itemsSpan);
            // A forward scroll draws one extra row so the next label rises into view. A backward
            // scroll starts one row higher, with the previous enabled label.
            if (this.scrollState == 2) {
                numberOfItemsDrawn = this.visibleCount + 1;
            } else if (this.scrollState == 1) {
                posY -= this.rowPitch;
                index = this.nextEnabledIndex(index, true);
            }
        }

        this.cursorSprite.draw(graphics);
        if (this.title != null) {
            this.font.drawText(graphics, this.clipX + this.titleX, this.titleY, this.title);
        }
        int number = 0;
        while (number < numberOfItemsDrawn) {
            // The x pos where we draw the items.
            int itemX = this.compact ? this.compactOffset + this.optionSprites[number].width + (this.optionSprites[number].width >> 1) : 128 - this.itemWidths[index] >> 1;
            this.font.drawText(graphics, this.clipX + itemX, posY, this.labels[index]);
            posY += this.rowPitch;
            // In list mode this ignores enabled, so disabled labels are drawn too.
            index = this.nextEnabledIndex(index, false);
            ++number;
        }

    }

    public final void hideItems() {
        Actor left = this.leftSprite;
        Actor right = this.rightSprite;
        Actor cursor = this.cursorSprite;

        cursor.visible = (false);
        right.visible = (false);
        left.visible = (false);
        // Option sprites exist only in list mode, and only for enabled items.
        if (!this.horizontal) {
            for (int i = 0; i < this.itemCount; ++i) {
                if (this.enabled[i]) {
                    this.optionSprites[i].visible = (false);
                }
            }

        }
    }

    public final void animate() {
        if (this.scrollState == 1 || this.scrollState == 2) {
            // Carousel text moves 2 pixels per tick, up when scrolling forward. In list mode
            // scrollOffset only counts the steps, while the cursor moves by its speedY (±2).
            int add = this.scrollState == 2 ? -2 : 2;
            if (this.horizontal) {
                this.scrollOffset += add;
            } else {
                this.scrollOffset += (this.scrollState == 2 ? 2 : -2);
                this.cursorSprite.posY = (short) (this.cursorSprite.posY + this.cursorSprite.speedY);
            }

            // The scroll ends after one row: with rowPitch 14, that takes 7 ticks of 2 pixels. The
            // indices change only at that point.
            if (Math.abs(this.scrollOffset) >= this.rowPitch) {
                boolean backward = this.scrollState == 1;
                if (this.horizontal) {
                    this.focusIndex = (this.nextEnabledIndex(this.focusIndex, backward));
                    this.selectedIndex = (this.nextEnabledIndex(this.selectedIndex, backward));
                } else {
                    this.selectedIndex += (backward ? -1 : 1);
                    // Snaps the cursor to the same row position layoutItems uses, so the 2-pixel
                    // steps leave no drift.
                    this.cursorSprite.posY = (short) (this.headY + this.selectedIndex * this.rowPitch);
                    this.cursorSprite.posY++;
                }

                this.setScrollState((byte) 0);
            }

        }
    }

    /**
     * Starting a scroll sends message 11 to the host and puts the matching arrow in state 1.
     * Returning to 0 sends message 22 and clears the offset and speedY. In list mode, speedY is
     * the cursor's per-tick y step.
     */
    private void setScrollState(byte newScrollState) {
        this.scrollState = newScrollState;
        if (this.scrollState == 2) {
            this.host.onMessage((byte) 11, null, null);
            this.rightSprite.setState((byte) 1);
            if (!this.horizontal) {
                this.cursorSprite.speedY = 2;
            }
        } else if (this.scrollState == 1) {
            this.host.onMessage((byte) 11, null, null);
            this.leftSprite.setState((byte) 1);
            if (!this.horizontal) {
                this.cursorSprite.speedY = -2;
            }
        } else if (this.scrollState == 0) {
            this.host.onMessage((byte) 22, null, null);
            this.scrollOffset = (byte) 0;
            this.cursorSprite.speedY = 0;
        }

    }

    /**
     * Reacts only on the first tick of a press, so holding a key does not repeat. Up or down is
     * consumed even when list mode is at its first or last item and nothing scrolls; other keys
     * return false.
     */
    public final boolean handleKey(KeyInput input) {
        if (input.upPressed() && input.upTicks() == 0) {
            if (this.horizontal || this.selectedIndex != 0) {
                this.setScrollState((byte) 1);
            }

            return true;
        }
        if (input.downPressed() && input.downTicks() == 0) {
            if (this.horizontal || this.selectedIndex != this.itemCount - 1) {
                this.setScrollState((byte) 2);
            }

            return true;
        }

        return false;
    }
}
