/*
 * Reads a UTF-8 text resource laid out as "[section]" headers followed by lines, and keeps each
 * section's non-empty lines as a String array in a hashtable. The resource-taking constructor runs
 * readBytes, readText and parse in that order; the no-argument constructor leaves the table empty.
 * get matches "section.name" against "name = value" lines, or returns a section's first line for a
 * key without a dot. Lookups never throw; misses come back as text starting "null: ", "out: " or
 * "error: ".
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public final class StringTable
{

    private Hashtable sections;

    public StringTable()
    {
        sections = new Hashtable();
    }

    public StringTable(MIDlet midlet, String resource)
        throws IOException
    {
        sections = new Hashtable();
        parse(resource);
    }

    // Splits the text into "[section]" blocks of non-empty lines; lines are expected to end with "\r\n".
    private void parse(String resource)
        throws IOException
    {
        int newline = 0;
        int start = 0;
        String line = null;
        String section = null;
        Vector lines = new Vector();
        String text = readText(resource);
        do
        {
            // The post-increment is overwritten by the assignment, so the search starts at
            // newline's old value, which the loop's last step set just past the previous '\n'.
            newline = text.indexOf("\n", newline++);
            // Ending at newline - 1 drops the '\r' before each '\n': in "[a]\r\nx=1\r\n" the first
            // '\n' is at 4, giving substring(0, 3) = "[a]". After the last '\n', the rest of the
            // text is taken whole.
            line = text.substring(start, newline != -1 ? newline - 1 : text.length());
            // A final line with no '\n' after it must be added here, because once newline is -1
            // the branch below runs instead of the else.
            if (newline == -1 && section != null && line != null && line.trim().length() > 0)
                lines.addElement(line);
            if (line.startsWith("[") && line.endsWith("]") || newline == -1)
            {
                // Sections with no non-empty lines are never stored, so get reports them as
                // missing.
                if (section != null && lines.size() > 0)
                {
                    String sectionLines[] = new String[lines.size()];
                    lines.copyInto(sectionLines);
                    sections.put(section, sectionLines);
                    lines = new Vector();
                }
                if (newline == -1)
                    return;
                section = line.substring(1, line.length() - 1);
                lines = new Vector();
            } else
            if (section != null && line != null && line.trim().length() > 0)
                lines.addElement(line);
            start = ++newline;
        } while (true);
    }

    // Decodes the resource as UTF-8 and drops everything before the first '['.
    private String readText(String resource)
        throws IOException
    {
        char chars[] = null;
        int count = 0;
        byte bytes[];
        if ((bytes = readBytes(resource)) == null)
            throw new IOException("resource not found: " + resource);
        chars = new char[bytes.length];
        int pos = 0;
        int lead;
        int second;
        int third;
        while (pos < bytes.length)
        {
            lead = bytes[pos] & 0xff;
            // Dispatches on the lead byte's top four bits: 0-7 is one byte, 12-13 is two bytes and
            // 14 is three bytes. Any other lead, or a short or malformed sequence, returns all the
            // bytes in the default encoding, without skipping to the first '['.
            switch (lead >> 4)
            {
            case 12: // '\f'
            case 13: // '\r'
                pos += 2;
                if (pos > bytes.length)
                    return new String(bytes, 0, bytes.length);
                second = bytes[pos - 1];
                if ((second & 0xc0) != 128)
                    return new String(bytes, 0, bytes.length);
                // E.g. bytes C3 A9: (0x03 << 6) | 0x29 = 192 + 41 = 233.
                chars[count++] = (char)((lead & 0x1f) << 6 | second & 0x3f);
                continue;

            case 14: // '\016'
                pos += 3;
                if (pos > bytes.length)
                    return new String(bytes, 0, bytes.length);
                second = bytes[pos - 2];
                third = bytes[pos - 1];
                if ((second & 0xc0) != 128 || (third & 0xc0) != 128)
                    return new String(bytes, 0, bytes.length);
                // E.g. bytes E2 82 AC: (0x2 << 12) | (0x02 << 6) | 0x2C = 8192 + 128 + 44 = 8364.
                chars[count++] = (char)((lead & 0xf) << 12 | (second & 0x3f) << 6 | third & 0x3f);
                continue;
            default:
                return new String(bytes, 0, bytes.length);

            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
                pos++;
                break;
            }
            // Every char takes at least one byte, so chars sized to the byte count cannot overflow.
            chars[count++] = (char)lead;
        }
        int first;
        // With no '[' in the text, first reaches count and the result is empty, so parse stores no
        // sections.
        for (first = 0; first < count && chars[first] != '['; first++);
        return new String(chars, first, count - first);
    }

    private byte[] readBytes(String resource)
    {
        InputStream inputstream = null;
        ByteArrayOutputStream bytearrayoutputstream = null;
        byte bytes[] = null;
        try
        {
            // A missing resource or a read error leaves bytes null, because toByteArray is never
            // reached; readText turns that null into an IOException.
            if ((inputstream = getClass().getResourceAsStream(resource)) != null)
            {
                bytearrayoutputstream = new ByteArrayOutputStream();
                int b;
                for (b = inputstream.read(); b >= 0; b = inputstream.read())
                    bytearrayoutputstream.write(b);

                bytes = bytearrayoutputstream.toByteArray();
            }
        }
        catch (Exception exception) { }
        finally
        {
            try
            {
                if (inputstream != null)
                    inputstream.close();
            }
            catch (Exception exception2) { }
            try
            {
                if (bytearrayoutputstream != null)
                    bytearrayoutputstream.close();
            }
            catch (Exception exception3) { }
        }
        return bytes;
    }

    public final String get(String key)
    {
        int index = 0;
        try
        {
            if (key == null)
                throw new NullPointerException("key is null");
            if (key.indexOf(".") == -1)
                return getValue(key, index);
            String section = key.substring(0, key.indexOf("."));
            String name = key.substring(key.indexOf(".") + 1, key.length());
            if (sections.get(section) == null)
                return "null: " + key;
            String lines[] = (String[])sections.get(section);
            // The first line whose trimmed text before its first '=' equals name wins, and lines
            // without '=' are skipped. E.g. "menu.start" against " start = Play " returns "Play".
            for (int j = 0; j < lines.length; j++)
            {
                if (lines[j].indexOf("=") == -1)
                    continue;
                String lineKey = lines[j].substring(0, lines[j].indexOf("=")).trim();
                if (lineKey.equals(name))
                    return lines[j].substring(lines[j].indexOf("=") + 1, lines[j].length()).trim();
            }

            return "null: " + key;
        }
        catch (Exception exception)
        {
            // A null key also ends here, returning "error: null".
            return "error: " + key;
        }
    }

    private String getValue(String key, int index)
    {
        try
        {
            if (key == null)
                throw new NullPointerException("key is null");
            if (sections.get(key) == null)
                return "null: " + key + "[" + index + "]";
            String lines[] = (String[])sections.get(key);
            if (index >= lines.length)
                return "out: " + key + "[" + index + "]";
            // A line without '=' is returned whole and untrimmed.
            if (lines[index].indexOf("=") == -1)
                return lines[index];
            return lines[index].substring(lines[index].indexOf("=") + 1, lines[index].length()).trim();
        }
        catch (Exception exception)
        {
            return "error: " + key + "[" + index + "]";
        }
    }
}
