/*
 * Loads up to maxLines text lines into an array that getString then reads by index. When is is
 * given, each line is read as plain text. Otherwise each line of sysis is a comma-separated list
 * of signed byte values, which are decoded as UTF-8.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public final class StringTable
{
  private String[] lines;

  public final boolean load( InputStream is, InputStream sysis, int lineBufferSize, int maxLines )
  {
    boolean isSucc = true;

    if( is != null )
    {
      Reader rd = new InputStreamReader(is);

      // readLine cuts lines longer than lineBufferSize characters. Every slot is read, so blank
      // lines and slots past the end of the stream hold null.
      char[] line = new char[lineBufferSize];
      lines = new String[maxLines];
      try
      {
        for( int i = 0; i < maxLines; i++ )
        {
          lines[i] = readLine( rd, line );
        }
      }

      catch (IOException ex)
        { isSucc = false; }
      finally
      {
          try { rd.close(); } catch (Exception e){}
      }
    }
    else
    {
      Reader rd = new InputStreamReader(sysis);
      char[] line = new char[lineBufferSize];
      // At most lineBufferSize / 2 values fit per line. More values, or a value outside -128..127,
      // throw an exception that is not an IOException, so it leaves load after rd is closed.
      byte[] byteLine = new byte[ lineBufferSize / 2 ];
      String str;
      lines = new String[maxLines];
      int bytePos;
      int cut1, cut2;
      int numElem;
      boolean cont;

      try
      {
        for( int i = 0; i < maxLines; i++)
        {
          str = readLine( rd, line );
          if( str != null )
          {
            // Parse the comma-separated byte values of the line.
            bytePos = 0;
            cut1 = -1;
            numElem = 0;
            cont = true;
            while( cont )
            {
              // Trace for "72,105": the first pass keeps cut1 at -1 with cut2 = 2 and takes "72".
              // The second pass moves cut1 to 2, finds no further comma, sets cut2 to 6 and takes
              // "105".
              if( numElem > 0 )
                cut1 = str.indexOf( ',', cut1 + 1 );
              cut2 = str.indexOf( ',', cut1 + 1 );
              if( cut2 == -1 )
              {
                cont = false;
                cut2 = str.length();
              }
              byteLine[bytePos++] = Byte.parseByte( str.substring( cut1 + 1, cut2 ) );
              numElem++;
            }

            byte[] rawByteStr = new byte[ numElem ];
            System.arraycopy( byteLine, 0, rawByteStr, 0, numElem );
            lines[i] = new String( rawByteStr, "UTF-8" );
          }
          else
           lines[i] = null;
        }
      }
      catch (IOException ex)
        { isSucc = false; }
      finally
      {
        try { rd.close(); } catch (Exception e) { }
      }
    }

    return isSucc;
  }

  private static String readLine(Reader input, char[] buffer) throws IOException
  {
    String string = null;
    int size = 0;
    boolean lineEnd = true;
    while (lineEnd)
    {
      int i = input.read();
      // Stop at '\n' or end of stream.
      if (i != 10 && i != -1)
      {
        // Skip '\r', and what does not fit in the buffer.
        if (i != 13 && size < buffer.length)
          buffer[size++] = (char) i;
      }
      else
        lineEnd = false;
    }
    if (size == 0) // Return null if end of file.
      string = null;
    else
      string = new String(buffer, 0, size);
    return string;
  }

  public final String getString( int index )
  {
    String name = null;
    // Only load sets lines, so calling this before load throws.
    if( index > -1 && index < lines.length )
      name = lines[index];
    return name;
  }
}
