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
        int pos = 0;
        int line = 0;
        int lineWidth = 0;
        int wordStart = 0;
        int lineWidthStart = 0;
        int inWord = 0;
        lineStarts[0] = 0;
        do
        {
            char c = text.charAt(pos);
            int width = font.stringWidth(String.valueOf(c));
            if (text.charAt(pos) >= 'a' && text.charAt(pos) <= 'z' || text.charAt(pos) >= 'A' && text.charAt(pos) <= 'Z')
            {
                if (inWord == 0)
                {
                    wordStart = pos;
                    lineWidthStart = lineWidth;
                }
                inWord = 1;
            } else
            {
                inWord = 0;
            }
            lineWidth += width;
            
            // A literal backslash followed by 'n' forces a break. Both chars are removed from the
            // caller's buffer, so a second layout pass no longer sees them. pos-- makes the loop
            // re-read the char that shifted into position pos.
            if (String.valueOf(text.charAt(pos)).equals("\\") && pos + 1 < text.length() && String.valueOf(text.charAt(pos + 1)).equals("n"))
            {
                lineWidths[line] = lineWidth - width;
                lineWidth = 0;
                line++;
                lineStarts[line] = pos;
                text.deleteCharAt(pos);
                text.deleteCharAt(pos);
                pos--;
            } else
            if (lineWidth > maxWidth)
            {
                // Overflow inside a word moves the break back to the word's start, so the whole
                // word goes to the next line, starting with the width of its first letter.
                // Otherwise the overflowing char starts the next line, and its width is carried over.
                if (inWord != 0)
                {
                    pos = wordStart;
                    lineWidths[line] = lineWidthStart;
                    lineWidth = font.charWidth(text.charAt(wordStart));
                } else
                {
                    lineWidths[line] = lineWidth - width;
                    lineWidth = width;
                }
                line++;
                lineStarts[line] = pos;
            }
                
        } while(++pos < text.length() && line < maxLines);
        // Records the final line's width and end index.
        lineWidths[line] = lineWidth;
        lineCount = line;
        lineStarts[line + 1] = pos;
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
                String lineText = text.toString().substring(lineStarts[startLine + j], lineStarts[startLine + j] + (lineStarts[startLine + j + 1] - lineStarts[startLine + j]));
                graphics.setFont(font);
                graphics.setColor(color);
                graphics.drawString(lineText, drawX + 1, drawY + 1, 20);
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
                String lineText = text.toString().substring(lineStarts[startLine + k], lineStarts[startLine + k] + (lineStarts[startLine + k + 1] - lineStarts[startLine + k]));
                graphics.setFont(font);
                graphics.setColor(color);
                graphics.drawString(lineText, x + 1, drawY + 1, 0);
            }

    }

}
