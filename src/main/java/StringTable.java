import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Maps each section name to the non-empty lines under its "[name]" header, in file order.
 */
public final class StringTable
{

    private Hashtable sections;

    public StringTable()
    {
        sections = new Hashtable();
        new StringBuffer();
    }

    public StringTable(MIDlet midlet, String resource)
        throws IOException
    {
        sections = new Hashtable();
        new StringBuffer();
        parse(resource);
    }

    // Splits the text into "[section]" blocks of non-empty lines; lines are expected to end with "\r\n".
    private void parse(String resource)
        throws IOException
    {
        int i = 0;
        int j = 0;
        String s = null;
        String s1 = null;
        Vector vector = new Vector();
        String s2 = readText(resource);
        do
        {
            i = s2.indexOf("\n", i++);
            // The character just before '\n' is cut off, normally the '\r'. The last line has no
            // '\n' and is kept whole; for "[a]\r\nx=1" the lines are "[a]" and "x=1".
            s = s2.substring(j, i != -1 ? i - 1 : s2.length());
            // The last line is added here because the end-of-text branch below stores the section
            // and returns before the else branch runs.
            if (i == -1 && s1 != null && s != null && s.trim().length() > 0)
                vector.addElement(s);
            // A header or the end of text closes the current section. Sections without lines are
            // not stored, and a repeated name replaces the earlier section.
            if (s.startsWith("[") && s.endsWith("]") || i == -1)
            {
                if (s1 != null && vector.size() > 0)
                {
                    String as[] = new String[vector.size()];
                    vector.copyInto(as);
                    sections.put(s1, as);
                    vector = new Vector();
                }
                if (i == -1)
                    return;
                // "[menu]" becomes "menu". Lines before the first header are dropped while this is
                // still null.
                s1 = s.substring(1, s.length() - 1);
                vector = new Vector();
            } else
            if (s1 != null && s != null && s.trim().length() > 0)
                vector.addElement(s);
            // The next line starts just past the '\n'.
            j = ++i;
        } while (true);
    }

    // Decodes the resource as UTF-8 and drops everything before the first '['.
    private String readText(String resource)
        throws IOException
    {
        char ac[] = null;
        int i = 0;
        byte abyte0[];
        // A missing or unreadable resource surfaces here as an IOException.
        if ((abyte0 = readBytes(resource)) == null)
            throw new IOException("resource not found: " + resource);
        ac = new char[abyte0.length];
        int j = 0;
        int k;
        int l;
        int i1;
        while (j < abyte0.length)
        {
            k = abyte0[j] & 0xff;
            // The top four bits give the sequence length. 1 to 3 byte forms are decoded; any other
            // lead byte, a cut-off sequence or a bad continuation byte returns the whole buffer in
            // the platform default encoding, without the '[' trim.
            switch (k >> 4)
            {
            case 12: // '\f'
            case 13: // '\r'
                j += 2;
                if (j > abyte0.length)
                    return new String(abyte0, 0, abyte0.length);
                l = abyte0[j - 1];
                if ((l & 0xc0) != 128)
                    return new String(abyte0, 0, abyte0.length);
                // Example: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
                ac[i++] = (char)((k & 0x1f) << 6 | l & 0x3f);
                continue;

            case 14: // '\016'
                j += 3;
                if (j > abyte0.length)
                    return new String(abyte0, 0, abyte0.length);
                l = abyte0[j - 2];
                i1 = abyte0[j - 1];
                if ((l & 0xc0) != 128 || (i1 & 0xc0) != 128)
                    return new String(abyte0, 0, abyte0.length);
                // Example: E2 82 AC gives 0x2000 | 0x80 | 0x2C = 0x20AC.
                ac[i++] = (char)((k & 0xf) << 12 | (l & 0x3f) << 6 | i1 & 0x3f);
                continue;
            default:
                return new String(abyte0, 0, abyte0.length);

            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
                j++;
                break;
            }
            // Every char takes at least one byte, so ac sized to the byte count cannot overflow.
            ac[i++] = (char)k;
        }
        int j1;
        // Anything before the first '[' is skipped, such as a decoded byte-order mark. With no '['
        // the result is empty.
        for (j1 = 0; j1 < i && ac[j1] != '['; j1++);
        return new String(ac, j1, i - j1);
    }

    /**
     * Any exception while reading leaves the result null, even after some bytes were read. Both
     * streams are closed in every case.
     */
    private byte[] readBytes(String resource)
    {
        InputStream inputstream = null;
        ByteArrayOutputStream bytearrayoutputstream = null;
        byte abyte0[] = null;
        try
        {
            if ((inputstream = getClass().getResourceAsStream(resource)) != null)
            {
                bytearrayoutputstream = new ByteArrayOutputStream();
                int i;
                for (i = inputstream.read(); i >= 0; i = inputstream.read())
                    bytearrayoutputstream.write(i);

                abyte0 = bytearrayoutputstream.toByteArray();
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
        return abyte0;
    }

    /**
     * "sect.name" returns the trimmed text after '=' on the first line of "sect" whose trimmed key
     * equals "name". The split is at the first dot, so "a.b.c" looks up "b.c" in "a". A key
     * without a dot returns the first line of that section. Failures come back as "null: " or
     * "error: " strings and are never thrown.
     */
    public final String get(String key)
    {
        int i = 0;
        try
        {
            if (key == null)
                throw new NullPointerException("key is null");
            if (key.indexOf(".") == -1)
                return getValue(key, i);
            String s = key.substring(0, key.indexOf("."));
            String s1 = key.substring(key.indexOf(".") + 1, key.length());
            if (sections.get(s) == null)
                return "null: " + key;
            String as[] = (String[])sections.get(s);
            for (int j = 0; j < as.length; j++)
            {
                if (as[j].indexOf("=") == -1)
                    continue;
                String s2 = as[j].substring(0, as[j].indexOf("=")).trim();
                if (s2.equals(s1))
                    return as[j].substring(as[j].indexOf("=") + 1, as[j].length()).trim();
            }

            return "null: " + key;
        }
        catch (Exception exception)
        {
            return "error: " + key;
        }
    }

    /**
     * A line without '=' is returned whole. Otherwise the trimmed text after the first '=' is
     * returned.
     */
    private String getValue(String key, int i)
    {
        try
        {
            if (key == null)
                throw new NullPointerException("key is null");
            if (sections.get(key) == null)
                return "null: " + key + "[" + i + "]";
            String as[] = (String[])sections.get(key);
            if (i >= as.length)
                return "out: " + key + "[" + i + "]";
            if (as[i].indexOf("=") == -1)
                return as[i];
            return as[i].substring(as[i].indexOf("=") + 1, as[i].length()).trim();
        }
        catch (Exception exception)
        {
            return "error: " + key + "[" + i + "]";
        }
    }
}
