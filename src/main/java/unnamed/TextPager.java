/*
 * Keeps a fixed-capacity ring of display rows, word-wraps styled text segments into it at the view
 * width, and paints a window of those rows with a one-paragraph selection and an optional
 * scrollbar. append wraps segments and passes each finished row to addLine, which overwrites the
 * oldest row once the ring is full and moves the view and selection down so they stay on the same
 * rows. Navigation and painting use logical row numbers (0 = oldest), mapped to slots as (row +
 * head + unfilled) % capacity. originY and shifted form a pair: every method that flips shifted
 * also moves originY by lineHeight - viewHeight % lineHeight, so the partly visible last row is
 * either top- or bottom-aligned. getSelectedText reads the selected rows back as text, optionally
 * with $b, $u and $c markup.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Scrollable, selectable view over a ring buffer of word-wrapped lines.
 * Each line is an array of parts; the first char of a part holds its
 * style attributes, and a '\r' right after it marks the start of a paragraph.
 */
public final class TextPager {
    private int originX;
    /**
     * y of the first painted row; while shifted it sits above the view top so the extra partial
     * row ends flush with the bottom.
     */
    private int originY;
    private int width;
    /**
     * One less than the height passed in.
     */
    private int viewHeight;
    private int lineHeight;
    /**
     * Rows painted per frame, counting one that is only partly visible.
     */
    private int visibleLines;
    /**
     * Number of slots; once all are used, each new row replaces the oldest.
     */
    private final int capacity;
    /**
     * Slot the next row is written to.
     */
    private int head;
    private int topIndex;
    /**
     * Slots not yet written, so capacity - unfilled is the row count; while it is above zero, head
     * + unfilled equals capacity and logical row r sits in slot r.
     */
    private int unfilled;
    /**
     * Inclusive logical row range of the selected paragraph; both are -1 after reset.
     */
    private int selectionEnd;
    private int selectionStart;
    private int fontSize;
    private boolean scrollbarVisible;
    private boolean shifted;
    private String[][] lines;

    /**
     * Row height comes from the plain system font at the given size; reset runs last so the view
     * starts empty with no selection.
     */
    public TextPager(int x, int y, int w, int h, int cap, int fs, boolean showScroll) {
        topIndex = 0;
        shifted = false;
        selectionStart = -1;
        selectionEnd = -1;
        fontSize = fs;
        originX = x;
        originY = y;
        width = w;
        viewHeight = h - 1;
        scrollbarVisible = showScroll;
        lineHeight = Font.getFont(0, 0, fontSize).getHeight();
        // Example: viewHeight 99 and lineHeight 12 give 8 full rows plus one partial, so 9.
        visibleLines = viewHeight / lineHeight + 1;
        capacity = cap;
        reset();
    }

    public final void resize(int y, int w, int h) {
        width = w;
        viewHeight = h - 1;
        // Keeps an existing shift, recomputed for the new height; with y 20, viewHeight 99 and
        // lineHeight 12 the shift is 12 - 3 = 9, so originY is 11.
        originY = shifted ? y - (lineHeight - viewHeight % lineHeight) : y;
        visibleLines = viewHeight / lineHeight + 1;
        if (isAtBottom()) scrollToBottom();
    }

    /**
     * Returns false only when the selection ends on the last row and that row is already on
     * screen. With no selection yet, the first paragraph gets selected.
     */
    public final boolean scrollDown() {
        if (selectionEnd >= capacity - unfilled - 1) {
            if (topIndex + visibleLines >= capacity - unfilled) return false;
        }
        // Row selectionEnd + 1 is on screen only up to topIndex + visibleLines - 1; if it is
        // below, the view moves one row and the selection stays.
        if (selectionEnd + 1 > topIndex + visibleLines) {
            ++topIndex;
            if (!shifted) {
                // The first step away from the top bottom-aligns the partial row; later steps keep
                // that shift.
                originY -= lineHeight - viewHeight % lineHeight;
                shifted = true;
            }
            return true;
        }
        selectionEnd++;
        selectionStart = selectionEnd;
        // Extends the new selection until the next row whose first part begins with '\r', or past
        // the last row, then steps back one so selectionEnd is the paragraph's last row.
        for (selectionEnd++; selectionEnd < capacity - unfilled && lines[(selectionEnd + head + unfilled) % capacity][0].charAt(1) != '\r'; selectionEnd++)
        ;
        if (selectionEnd <= capacity - unfilled) {
            selectionEnd--;
        }
        if (selectionStart + 1 > topIndex + visibleLines) {
            ++topIndex;
            if (!shifted) {
                shifted = true;
                originY -= lineHeight - viewHeight % lineHeight;
            }
        }
        return true;
    }

    /**
     * Returns false only when the selection starts at row 0 and the view is at the top.
     */
    public final boolean scrollUp() {
        if (selectionStart <= 0) {
            if (topIndex <= 0) return false;
        }
        // The selection's first row is above the view, so the view moves up one row and the
        // selection stays.
        if (selectionStart < topIndex) {
            --topIndex;
            if (shifted) {
                originY += lineHeight - viewHeight % lineHeight;
                shifted = false;
            }
            return true;
        }
        selectionStart--;
        selectionEnd = selectionStart;
        // Scans back to the row that opens the previous paragraph, stopping at row 0.
        while (selectionStart > 0 && lines[(selectionStart + head + unfilled) % capacity][0].charAt(1) != '\r') {
            selectionStart--;
        }
        if (selectionEnd < topIndex) {
            --topIndex;
            if (shifted) {
                shifted = false;
                originY += lineHeight - viewHeight % lineHeight;
            }
        }
        return true;
    }

    /**
     * Example with 9 visible rows: a selection on rows 0-1 does not cover row 8, so only the
     * selection moves to the paragraph holding row 8; the next call finds row 8 covered, jumps
     * topIndex to 9 and selects the paragraph holding row 17.
     */
    public final boolean pageDown() {
        if (topIndex + visibleLines >= capacity - unfilled) {
            return scrollToBottom();
        }
        if (selectionStart <= topIndex + visibleLines - 1 && selectionEnd >= topIndex + visibleLines - 1) {
            topIndex += visibleLines;
        }
        // When the jump would reach the last row, the view is pinned to the bottom instead.
        if (topIndex + visibleLines >= capacity - unfilled) return scrollToBottom();
        if (!shifted) {
            shifted = true;
            originY -= lineHeight - viewHeight % lineHeight;
        }

        // Selects the whole paragraph containing the bottom visible row: back to its '\r' row,
        // then forward to the row before the next one.
        selectionEnd = topIndex + visibleLines - 1;
        for (selectionStart = selectionEnd; selectionStart > 0 && lines[(selectionStart + head + unfilled) % capacity][0].charAt(1) != '\r'; selectionStart--) {
        }
        for (selectionEnd = selectionStart + 1; selectionEnd < capacity - unfilled && lines[(selectionEnd + head + unfilled) % capacity][0].charAt(1) != '\r'; selectionEnd++) {
        }
        if (selectionEnd <= capacity - unfilled) {
            selectionEnd--;
        }
        return true;
    }

    /**
     * Mirrors pageDown from the top row, falling back to scrollToTop when the jump would go above
     * row 0.
     */
    public final boolean pageUp() {
        if (topIndex == 0) return scrollToTop();
        if (selectionStart <= topIndex && selectionEnd >= topIndex) {
            topIndex -= visibleLines;
        }
        if (topIndex < 0) return scrollToTop();
        if (shifted) {
            shifted = false;
            originY += lineHeight - viewHeight % lineHeight;
        }

        // Selects the paragraph containing the new top row.
        selectionEnd = topIndex;
        for (selectionStart = selectionEnd; selectionStart > 0 && lines[(selectionStart + head + unfilled) % capacity][0].charAt(1) != '\r'; selectionStart--) {
        }
        for (selectionEnd = selectionStart + 1; selectionEnd < capacity - unfilled && lines[(selectionEnd + head + unfilled) % capacity][0].charAt(1) != '\r'; selectionEnd++) {
        }
        if (selectionEnd <= capacity - unfilled) {
            selectionEnd--;
        }
        return true;
    }

    /**
     * Always returns true; on an empty ring both selection ends become -1 and topIndex clamps to
     * 0.
     */
    public final boolean scrollToBottom() {
        // From the top, fewer rows than visibleLines leaves the view unshifted so short content
        // stays top-aligned.
        if (!shifted && topIndex + visibleLines - 1 < capacity - unfilled) {
            shifted = true;
            originY -= lineHeight - viewHeight % lineHeight;
        }
        topIndex = capacity - unfilled - visibleLines;
        if (topIndex < 0) topIndex = 0;
        selectionStart = (selectionEnd = capacity - unfilled - 1);
        while (selectionStart > 0 && lines[(selectionStart + head + unfilled) % capacity][0].charAt(1) != '\r') {
            selectionStart--;
        }
        return true;
    }

    /**
     * Undoes any shift, shows row 0 and selects the first paragraph.
     */
    public final boolean scrollToTop() {
        if (shifted) {
            shifted = false;
            originY += lineHeight - viewHeight % lineHeight;
        }
        // False tells the caller nothing moved, or that there is nothing to select; the shift is
        // undone either way.
        if (topIndex == 0 && selectionStart == 0 || unfilled == capacity) return false;

        selectionStart = (selectionEnd = (topIndex = 0));
        for (selectionEnd++; selectionEnd < capacity - unfilled && lines[(selectionEnd + head + unfilled) % capacity][0].charAt(1) != '\r'; selectionEnd++) {
        }
        if (selectionEnd <= capacity - unfilled) {
            selectionEnd--;
        }
        return true;
    }

    /**
     * Concatenates every part of every selected row; bold, underline and color state carry across
     * rows so markup is written only where it changes.
     */
    public final String getSelectedText(boolean includeFormatting) {

        int lastFg = -1;
        int lastBg = -1;
        int boldOn = 0;
        int underlineOn = 0;
        int colorOff = 0;

        String t = "";
        if (selectionStart == -1 || selectionEnd == -1) return t;
        int row = selectionStart;
        while (row <= selectionEnd) {
            // Same slot mapping as elsewhere: when the ring is not full, logical row and slot are
            // equal.
            String[] lineParts = this.lines[unfilled == 0 ? (row + head) % capacity : row];
            int part = 0;
            while (part < lineParts.length) {
                char attr = lineParts[part].charAt(0);
                String text = TextUtil.unescape(lineParts[part].substring(1));
                // The paragraph marker is not part of the returned text.
                if (text.charAt(0) == '\r') {
                    text = text.substring(1);
                }
                if (includeFormatting) {
                    // Low nibble is the foreground, the next nibble the background; bit 0x100 is
                    // bold and 0x400 underline, each written as a toggle when the bit turns on and
                    // again when it turns off.
                    final int fg = (attr & 0xF);
                    final int bg = (attr >> 4) & 0xF;
                    if ((attr & 256) != 0) {
                        if (boldOn == 0) {
                            t += "$b";
                            boldOn = 1;
                        }
                    }else if(boldOn != 0) {
                        t += "$b";
                        boldOn = 0;
                    }
                    if((attr&0x400)!=0){
                        if(underlineOn ==0){
                            t += "$u";
                            underlineOn = 1;
                        }
                    }else if(underlineOn !=0) {
                        t += "$u";
                        underlineOn=0;
                    }
                    // Example: a row's first part with attribute 0x0152 gives "$b$c02" (background
                    // left out for a first part); a following part 0x0035 gives "$b$c05,03",
                    // turning bold off and adding the changed background.
                    if(lastFg !=fg ||lastBg!=bg) {
                        colorOff = ((attr&-2049) ==-2049)?1:0;
                        t += "$c" + (colorOff == 0 ? (fg < 10 ? "0" + fg : "" + fg)
                                + (lastBg != bg && part > 0 ? "," + (bg < 10 ? "0" + bg : "" + bg) : "") : "$c");

                    }
                    lastFg=fg;
                    lastBg=bg;

                }
                t += text;
                ++part;
            }
            ++row;
        }
        // With formatting, the color run is closed by a final $c.
        return t + (includeFormatting && colorOff == 0 ? "$c" : "");

    }

    /**
     * Also true for an empty ring, where both sides are -1.
     */
    public final boolean isAtBottom() {
        if (selectionEnd == capacity - unfilled - 1)
            return true;
        else
            return false;
    }

    private void addLine(String[] line) {
        lines[head] = line;
        head = (head + 1) % capacity;
        // While free slots remain, nothing is evicted and existing indices stay valid.
        if (unfilled > 0) {
            unfilled--;
            return;
        }
        // The write replaced the oldest row, so every logical index drops by one; view and
        // selection follow, clamped at 0.
        if (selectionEnd > 0) {
            topIndex--;
            if (topIndex < 0) topIndex = 0;
            selectionStart--;
            if (selectionStart < 0) selectionStart = 0;
            selectionEnd--;
        }
    }

    /**
     * Each element is one styled segment whose first char is its attribute; segments flow onto
     * shared rows, each row collecting one part per segment piece, and the call always ends on a
     * finished row.
     */
    public final synchronized void append(String[] newLines) {
        Vector vector = new Vector();
        Vector vector2 = new Vector();
        int lineWidth = 0;
        int trailingSpace = 0;
        for (int i = 0; i < newLines.length; i++) {
            String wrappedString = null;
            String string = null;
            char c = newLines[i].charAt(0);
            // The caller's array element is replaced by the text without its attribute char.
            newLines[i] = newLines[i].substring(1);

            // Clears 0x800 so the style nibble given to Font.getFont holds only bits 0x100-0x400;
            // the cleared value is what each stored part carries.
            if ((c & 2048) == 2048) {
                c ^= 2048;
            }
            final Font font2 = Font.getFont(0, (c >> 8) & 15, fontSize);
            String[] words = TextUtil.split(newLines[i], " ");
            for (int j = 0; j < words.length; j++) {
                if (string == null) {
                    string = words[j];
                    // The wrap limit is width - 5; this is the case where a segment's first word
                    // overflows the current row.
                    if (lineWidth + font2.stringWidth(string) > width - 5) {
                        // After a segment ending in a space, the word moves whole to the next row;
                        // "" flushes the row without adding a part from this segment.
                        if (trailingSpace != 0) {
                            wrappedString = "";
                            string = " " + string;
                        } else {
                            // Otherwise the word continues the previous text and is cut: with
                            // lineWidth 80, limit 100 and 6-pixel chars, cut stops at 4 (104 is
                            // not under 100), so 3 chars stay and the rest starts the next row.
                            int cut;
                            for (cut = 1;
                                 lineWidth + font2.stringWidth(string.substring(0, cut)) < width - 5;
                                 ++cut) {
                            }
                            wrappedString = string.substring(0, cut - 1);
                            string = " " + string.substring(cut - 1);
                        }
                        lineWidth = 0;
                    }
                    lineWidth += font2.stringWidth(string);

                } else if (lineWidth + font2.stringWidth(" " + words[j]) > width - 5) {
                    wrappedString = string;
                    string = " " + words[j];
                    lineWidth = font2.stringWidth(string);
                } else {
                    string = string + " " + words[j];
                    lineWidth += font2.stringWidth(" " + words[j]);

                }
                // Emits the finished row; while the carried text is still wider than the limit, it
                // is cut again and each piece becomes a row of its own.
                while (wrappedString != null) {
                    if (!wrappedString.equals("")) {
                        vector.addElement(wrappedString);
                        vector2.addElement(new Character(c));
                    }
                    String[] parts = new String[vector.size()];
                    for (int n = 0; n < parts.length; n++) {
                        parts[n] = ((Character) vector2.elementAt(n)).charValue() + (String) vector.elementAt(n);
                    }
                    addLine(parts);
                    vector.removeAllElements();
                    vector2.removeAllElements();
                    if (font2.stringWidth(string) > width - 5) {
                        int cut = 1;
                        while (font2.stringWidth(string.substring(0, cut)) < width - 5) {
                            ++cut;
                        }
                        wrappedString = string.substring(0, cut - 1);
                        string = string.substring(cut - 1);
                        lineWidth = font2.stringWidth(string);
                    } else {
                        wrappedString = null;
                    }
                }
            }
            // The unfinished remainder stays pending so the next segment can continue the same
            // row.
            vector.addElement(string);
            vector2.addElement(new Character(c));
            // Decides, for the next segment's first word, between moving it whole and cutting it.
            if (string.length() > 0 && string.charAt(string.length() - 1) == ' ') {
                trailingSpace = 1;
            } else {
                trailingSpace = 0;
            }


        }
        // Flushes the last pending row, so the next append starts on a fresh row.
        if (vector.size() > 0 && vector2.size() > 0) {
            final String[] parts = new String[vector.size()];
            for (int k = 0; k < parts.length; k++) {
                parts[k] = ((Character) vector2.elementAt(k)).charValue() + (String) vector.elementAt(k);
            }
            addLine(parts);
            vector.removeAllElements();
            vector2.removeAllElements();
        }
    }
    public final void paint(final Graphics g) {
        g.setFont(Font.getFont(0, 0, fontSize));
        g.setColor(0);
        for (int i = 0; i < visibleLines; i++) {
            int x = originX + 1;
            // Same logical-to-slot mapping as the navigation methods.
            final int index = (head + unfilled + topIndex + i) % lines.length;
            final String[] array = lines[index];
            char lastAttr = '\0';
            // An unwritten slot means there are no more rows to draw.
            if (array == null) {
                break;
            }
            // A continuation row's leading space becomes an indent of one space width; the space
            // itself is dropped below.
            if (array[0].charAt(1) == ' ') {
                x += g.getFont().stringWidth(" ");
            }
            // Selected rows get a light fill and a border: top line on the first selected row,
            // bottom line on the last, and both sides on each.
            if (i >= selectionStart - topIndex && i <= selectionEnd - topIndex) {
                g.setColor(235, 249, 254);
                g.fillRect(originX, originY + i * lineHeight, width - 1, lineHeight);
                g.setColor(151, 202, 249);
                if (i == selectionStart - topIndex) {
                    g.drawLine(originX, originY + i * lineHeight, width - 3, originY + i * lineHeight);

                }
                if (i == selectionEnd - topIndex) {
                    g.drawLine(originX, originY + (i + 1) * lineHeight - 1, width - 3, originY + (i + 1) * lineHeight - 1);
                }
                g.drawLine(originX, originY + i * lineHeight, originX, originY + (i + 1) * lineHeight - 1);
                g.drawLine(width - 3, originY + i * lineHeight, width - 3, originY + (i + 1) * lineHeight - 1);
            }

            for (int j = 0; j < array.length; j++) {
                char c = array[j].charAt(0);
                if ((c & 2048) == 2048) {
                    c ^= 2048;
                }
                String s = array[j].substring(1);
                if (s.charAt(0) == '\r') {
                    s = s.substring(1);
                }
                if(!s.equals("")) {
                    if (s.charAt(0) == ' ' && j == 0) {
                        s = s.substring(1);
                    }
                    // Font and colors change only when the attribute differs from the previous
                    // part in this row; the background nibble is filled behind the text unless it
                    // maps to white.
                    if (c != lastAttr) {
                        g.setFont(Font.getFont(0, (c >> 8) & 15, fontSize));
                        g.setColor(TextUtil.colorOf((c >> 4) & 15));
                        if (g.getColor() != 0xFFFFFF) g.fillRect(x, originY + i * lineHeight, g.getFont().stringWidth(s), lineHeight);
                        g.setColor(TextUtil.colorOf(c & 15));
                        lastAttr = c;
                    }
                    g.drawString(s, x, originY + i * lineHeight, Graphics.TOP | Graphics.LEFT);
                    x += g.getFont().stringWidth(s);
                }
            }
        }
        // Drawn only when rows exceed visibleLines, which also keeps the divisor below above zero.
        if (scrollbarVisible && capacity - unfilled > visibleLines) {
            // Example: viewHeight 99, lineHeight 12, 30 rows, 9 visible: at topIndex 21 the thumb
            // offset is 21 * 87 / 21 = 87, ending at the track bottom.
            final int thumbOffset = topIndex * (viewHeight - lineHeight) / (capacity - unfilled - visibleLines);
            g.setColor(200, 200, 200);
            // The track is placed at the unshifted origin so it does not move when rows shift.
            g.fillRect(width - 2, shifted ? (originY + (lineHeight - viewHeight % lineHeight)) : originY, 2, viewHeight);
            g.setColor(0, 0, 0);
            g.fillRect(width - 2, (shifted ? (originY + (lineHeight - viewHeight % lineHeight)) : originY) + thumbOffset, 2, lineHeight);
        }
    }

    /**
     * Drops all rows by allocating a new array, clears the selection and returns originY to its
     * unshifted place.
     */
    public final void reset() {
        lines = new String[capacity][];
        unfilled = capacity;
        head = topIndex = 0;
        selectionStart = (selectionEnd = -1);
        originY = shifted ? (originY + (lineHeight - viewHeight % lineHeight)) : originY;
        shifted = false;
    }
}
