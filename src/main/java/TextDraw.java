import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Text with the game's markup, and translucent fills.
// Markup: `sH a highlighted (bold) run, `sR a run in red, `cRRGGBB a run in that colour, `d back to the
// default; \n starts a line.
public final class TextDraw {
    private static final Font PLAIN = Font.getFont(0, 0, 8);
    private static final Font BOLD = Font.getFont(0, 1, 8);
    public static int lineHeight = PLAIN.getHeight() + 2;
    private static int[] rgb = new int[0];
    // the last translucent rectangle, kept while its size and colour stay the same
    private static Image shade;
    private static int shadeColor;

    // the text without its markup
    static String plain(String text) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '`' && i + 1 < text.length()) {
                char kind = text.charAt(i + 1);
                i += kind == 'c' ? 7 : (kind == 's' ? 2 : 1);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static int stringWidth(String text) {
        return BOLD.stringWidth(plain(text));
    }

    // splits the text at \n and where a line would pass the width (0: no width), markup kept
    static String[] wrap(String text, int width) {
        java.util.Vector lines = new java.util.Vector();
        int lineStart = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                lines.addElement(text.substring(lineStart, i));
                lineStart = i + 1;
            } else if (width > 0 && stringWidth(text.substring(lineStart, i + 1)) > width && i > lineStart) {
                lines.addElement(text.substring(lineStart, i));
                lineStart = i;
            }
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    // one line of markup text with its top left at x, y
    private static void drawLine(Graphics g, String line, int color, int shadow, int x, int y) {
        int c = color;
        Font font = PLAIN;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == '`' && i + 1 < line.length()) {
                char kind = line.charAt(i + 1);
                if (kind == 'c' && i + 7 < line.length()) {
                    c = Integer.parseInt(line.substring(i + 2, i + 8), 16);
                    i += 7;
                } else if (kind == 's' && i + 2 < line.length()) {
                    font = BOLD;
                    if (line.charAt(i + 2) == 'R') {
                        c = 0xff0000;
                    }
                    i += 2;
                } else {
                    c = color;
                    font = PLAIN;
                    i += 1;
                }
                continue;
            }
            g.setFont(font);
            if (shadow != 0 && shadow != color) {
                g.setColor(shadow);
                g.drawChar(ch, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(c);
            g.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
            x += font.charWidth(ch);
        }
    }

    // the text placed in the box x, y, w, h by the anchor (LEFT/HCENTER/RIGHT with TOP/VCENTER/BOTTOM)
    public static void drawText(Graphics g, String text, int color, int shadow, int x, int y, int w, int h, int unused, int anchor) {
        if (text == null) {
            return;
        }
        String[] lines = wrap(text, w);
        int total = lines.length * lineHeight;
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            top = y + (h - total) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top = y + h - total;
        }
        for (int i = 0; i < lines.length; i++) {
            int width = stringWidth(lines[i]);
            int left = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                left = x + (w - width) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                left = x + w - width;
            }
            drawLine(g, lines[i], color, shadow, left, top + i * lineHeight + 1);
        }
    }

    // one line at the point x, y, placed there by the anchor
    public static void drawString(Graphics g, String text, int color, int shadow, int x, int y, int a, int b, int c, int anchor) {
        int width = stringWidth(text);
        int left = (anchor & Graphics.HCENTER) != 0 ? x - width / 2 : ((anchor & Graphics.RIGHT) != 0 ? x - width : x);
        int top = (anchor & Graphics.BOTTOM) != 0 ? y - lineHeight : ((anchor & Graphics.VCENTER) != 0 ? y - lineHeight / 2 : y);
        drawLine(g, text, color, shadow, left, top);
    }

    // a rectangle in an ARGB colour: the alpha byte says how much of what is under it shows through
    public static void fillRect(Graphics g, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0) {
            return;
        }
        if ((argb >>> 24) == 0xff) {
            g.setColor(argb & 0xffffff);
            g.fillRect(x, y, w, h);
            return;
        }
        if (shade == null || shade.getWidth() != w || shade.getHeight() != h || shadeColor != argb) {
            if (rgb.length < w * h) {
                rgb = new int[w * h];
            }
            for (int i = 0; i < w * h; i++) {
                rgb[i] = argb;
            }
            shade = Image.createRGBImage(rgb, w, h, true);
            shadeColor = argb;
        }
        g.drawImage(shade, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void fillPanel(Graphics g, int x, int y, int w, int h, int argb) {
        fillRect(g, x, y, w, h, argb);
    }

    public static void drawBox(Graphics g, int x, int y, int w, int h, int argb) {
        fillRect(g, x, y, w, h, argb);
    }

    public static void fill(short[] values, int value, int from) {
        for (int i = from; i < values.length; i++) {
            values[i] = (short) value;
        }
    }
}
