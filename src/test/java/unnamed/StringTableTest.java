/*
 * Checks how StringTable loads texts. It reads either a plain file line by line or, when no plain
 * file is given, a file of comma-separated signed UTF-8 byte values; empty lines and indexes
 * outside the table read as null.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

public class StringTableTest {
    static InputStream stream(String s) {
        return new ByteArrayInputStream(s.getBytes());
    }

    @Test
    public void plainLinesWithEmptyOnesAsNull() {
        StringTable table = new StringTable();
        // The last two arguments are the line buffer size and the number of entries; a CRLF ending
        // leaves no carriage return in uno.
        assertTrue(table.load(stream("uno\r\n\ndos tres\n"), null, 100, 4));
        assertEquals("uno", table.getString(0));
        assertNull(table.getString(1));
        assertEquals("dos tres", table.getString(2));
        assertNull("past the end of the file", table.getString(3));
        assertNull("past the table", table.getString(4));
        assertNull(table.getString(-1));

        // A buffer of 4 keeps only abcd of abcdef, and the rest of that line is skipped instead of
        // becoming an entry of its own.
        assertTrue(table.load(stream("abcdef\nuno\n"), null, 4, 2));
        assertEquals("a line is cut at the buffer", "abcd", table.getString(0));
        assertEquals("the next line keeps its index", "uno", table.getString(1));
    }

    @Test
    public void linesOfUtf8ByteValuesWhenThereIsNoPlainFile() {
        StringTable table = new StringTable();
        assertTrue(table.load(null, stream("65,-61,-79,111\n\n33\n"), 100, 3));
        assertEquals("A\u00f1o", table.getString(0));
        assertNull(table.getString(1));
        assertEquals("!", table.getString(2));
    }
}
