import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final public class TextLayout
{

    /**
     * Each layout keeps its own limit, the one it was constructed with.
     */
    protected int maxLines;
    private int lineCount;
    private int lineStarts[];
    private int lineWidths[];
    private StringBuffer text;
    private Font font;
    private int color;

    public TextLayout(int maxLines, StringBuffer text, Font font, int unused)
    {
        this.maxLines = maxLines;
        lineStarts = new int[maxLines + 2];
        lineWidths = new int[maxLines + 1];
        this.text = text;
        this.font = font;
        color = 0xffffff;
    }

    public final int getLineCount()
    {
        // lineCount holds the index of the last line, so the count is one more.
        return lineCount + 1;
    }

    // Breaks the text into lines at word boundaries or at a literal "\n" sequence.
    public final void layout(int maxWidth)
    {
        int i = 0;
        int j = 0;
        int k = 0;
        int l = 0;
        int lineWidthStart = 0;
        int flag = 0;
        lineStarts[0] = 0;
        do
        {
            new Marker();
            char c = text.charAt(i);
            int width = font.stringWidth((new StringBuffer()).append(c).toString());
            if (text.charAt(i) >= 'a' && text.charAt(i) <= 'z' || text.charAt(i) >= 'A' && text.charAt(i) <= 'Z')
            {
                if (flag == 0)
                {
                    l = i;
                    lineWidthStart = k;
                }
                flag = 1;
            } else
            {
                flag = 0;
            }
            k += width;
            
            // A literal backslash followed by 'n' forces a break. Both chars are removed from the
            // caller's buffer, so a second layout pass no longer sees them. i-- makes the loop
            // re-read the char that shifted into position i.
            if (String.valueOf(text.charAt(i)).equals("\\") && i + 1 < text.length() && String.valueOf(text.charAt(i + 1)).equals("n"))
            {
                lineWidths[j] = k - width;
                k = 0;
                j++;
                lineStarts[j] = i;
                text.deleteCharAt(i);
                text.deleteCharAt(i);
                i--;
            } else
            if (k > maxWidth)
            {
                // Overflow inside a word moves the break back to the word's start, so the whole
                // word goes to the next line, starting with the width of its first letter.
                // Otherwise the overflowing char starts the next line, and its width is carried over.
                if (flag != 0)
                {
                    i = l;
                    lineWidths[j] = lineWidthStart;
                    k = font.charWidth(text.charAt(l));
                } else
                {
                    lineWidths[j] = k - width;
                    k = width;
                }
                j++;
                lineStarts[j] = i;
            }
                
        } while(++i < text.length() && j < maxLines);
        // Records the final line's width and end index.
        lineWidths[j] = k;
        lineCount = j;
        lineStarts[j + 1] = i;
    }

    public final void paint(Graphics graphics, int x, int y, int width, int startLine, int endLine, int alignment, int lineSpacing)
    {
        if (alignment == 20)
        {
            for (int j = 0; j < endLine; j++)
            {
                if (startLine + j >= lineCount + 1)
                    return;
                // Centers each line. Example: width 100 and a line 60 wide gives x + 20.
                int drawX = x + (width - lineWidths[startLine + j]) / 2;
                int drawY = y + j * (font.getHeight() + lineSpacing);
                // Equivalent to substring(start, nextStart).
                String s = text.toString().substring(lineStarts[startLine + j], lineStarts[startLine + j] + (lineStarts[startLine + j + 1] - lineStarts[startLine + j]));
                graphics.setFont(font);
                graphics.setColor(color);
                graphics.drawString(s, drawX + 1, drawY + 1, 20);
            }

        } else
        if (alignment == 60)
            for (int k = 0; k < endLine; k++)
            {
                if (startLine + k >= lineCount + 1)
                    return;
                // Lines are drawn left-aligned at x + 1 with anchor 0, one font height plus
                // lineSpacing apart, at most endLine lines.
                int drawY = y + k * (font.getHeight() + lineSpacing);
                String s1 = text.toString().substring(lineStarts[startLine + k], lineStarts[startLine + k] + (lineStarts[startLine + k + 1] - lineStarts[startLine + k]));
                graphics.setFont(font);
                graphics.setColor(color);
                graphics.drawString(s1, x + 1, drawY + 1, 0);
            }

    }

}
