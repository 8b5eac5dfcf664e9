package unnamed;

import com.renrolia.games.common.midp20.Painter;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextUtil
{
  /**
   * Random source and buffers shared by every call, so drawWrappedText must not run on two threads
   * at once.
   */
  private static Random random = new Random();
  private static StringBuffer wordBuffer = new StringBuffer();
  private static StringBuffer lineBuffer = new StringBuffer();

  /**
   * Both ends are inclusive. For (3, 5) the remainder modulo 3 is made non-negative, giving 3 to
   * 5.
   */
  public final static int randomRange( int min, int max )
  {
	return min + Math.abs( random.nextInt() % ( max - min + 1 ) );
  }

  /**
   * Requests garbage collection, then sleeps 50 ms.
   */
  public final static void pause()
  {
	System.gc();
	
	try
	  { Thread.sleep( 50 ); }
	catch ( InterruptedException e )
      { e.printStackTrace(); }
  }
  
  /**
   * True only for the listed keyCode/action pairs. isRightSoftKey follows the same pattern with
   * its own codes.
   */
  public final static boolean isLeftSoftKey( int keyCode, int action )
  {
	if( 
		( action == 0 && keyCode == -21 ) ||
		( ( action == Integer.MIN_VALUE ) || action == 0 ) && keyCode == -6 ||
		( ( action == Canvas.FIRE ) || action == 0 ) && keyCode == -1 ||
		( action == 0 && keyCode == 57345 ) ||
		( action == Canvas.FIRE && keyCode == -6 ) ||
		( action == 0 && keyCode == 21 )
	  )
	  return true;
  
	return false;
  }
  
  public final static boolean isRightSoftKey( int keyCode, int action )
  {
	if( 
		( action == 0 && keyCode == -22 ) ||
		( ( action == Integer.MIN_VALUE ) || action == 0 ) && keyCode == -7 ||
		( ( action == Canvas.FIRE ) || action == 0 ) && keyCode == -4 ||
		( action == 0 && keyCode == 57346 ) ||
		( action == Canvas.FIRE && keyCode == -7 ) ||
		( action == 0 && keyCode == 22 )
	  )
	  return true;
  
	return false;
  }

  /**
   * Returns null when the image cannot be created.
   */
  public static Image loadImage( String path )
  {
	Image i = null;
	try 
	  { i = Image.createImage( path ); } 
	catch (Exception e) 
	  {}
	return i;
  }

  /**
   * Draws a string word-wrapped inside a region of the given width, either with
   * a system font or with a bitmap font.  When g is null nothing is drawn, but the
   * resulting height is still measured.
   *
   * @param s string
   * @param drawX left of the region
   * @param drawY top of the first line
   * @param regW width of the displayable region.
   * @param bmpFont bitmap font, used when useSystemFont is FALSE
   * @param smallFont system font, used when useSystemFont is TRUE
   * @param isCentered TRUE to center each line horizontally, FALSE to keep it left aligned.
   * @param useSystemFont TRUE to draw with smallFont, FALSE to draw with bmpFont.
   * @param color color used with the system font
   * @return the y position below the last line
   */
  public static int drawWrappedText( Graphics g, Painter p, String s, int drawX, int drawY,
                                     int regW, BitmapFont bmpFont, Font smallFont,
                                     boolean isCentered, boolean useSystemFont, int color)
  {
	if( g != null && useSystemFont )
	{
	  g.setFont( smallFont );
	  g.setColor( color );
	}

	boolean hasSpaces;
	// TRUE while the current character belongs to a word.
	boolean inWord;
	final int lineBreak;
	// Only the font chosen by useSystemFont is ever used, so the other one may be null.
	if( useSystemFont )
	  lineBreak = smallFont.getHeight();
	else
	  lineBreak = bmpFont.cellHeight;
	// The x where the next word or space would start on the current line.
	int startX = drawX;

	// Width of the current word or space.
	int sizes;

	int x;
	int anchor;
	int l = s.length();

    wordBuffer.setLength( 0 );
    lineBuffer.setLength( 0 );
    // Check for spaces in the string.
    hasSpaces = ( s.indexOf( ' ' ) != -1 );
    // Without spaces the string is never wrapped and is drawn as one line, even if it is wider
    // than regW.
    if( hasSpaces )
    {
	  char c;
    for( int k = 0; k < l; /* Skip the space. */ k++ )
    {
      // Extract word until whitespace or string end.
      do
      {
	    // k moves past each character it reads, including the space that ends a word.
	    c = s.charAt( k++ );
	    inWord = ( c != ' ' );
	    if( inWord )
	      wordBuffer.append( c );
      }
      while( inWord && k < l );
      // Check the size of the word, starting from startX.
      if( wordBuffer.length() > 0 )
      {
        String word = wordBuffer.toString();
        if( useSystemFont )
	      sizes = smallFont.stringWidth( word );
        else
	      sizes = bmpFont.measureText( word );
        // Check if the word reaches the limit of the text area.
        if( ( startX + sizes ) > ( drawX + regW ) )
        {
          // Print the line so far, and proceed to next line.
          startX = drawX;
	      x = drawX; anchor = 0;
	      // Trimming drops the trailing space after the last word, so it does not shift the
	      // centering.
	      String s2 = lineBuffer.toString().trim();
	      if( isCentered )
	      {
	        if( useSystemFont )
	        {
	          x = drawX + regW / 2;
	          anchor = Graphics.TOP | Graphics.HCENTER;
	        }
	        else
	        {
	          // Offset by half the line width for centering.
	          int w = bmpFont.measureText( s2 );
	          // For regW 100, drawX 10 and a 40 px line, x = 50 + 10 - 20 = 40.
	          x = regW / 2 + drawX - ( w >> 1 );
	        }
	      }
	      // Draw the line.
	      if( g != null )
	      {
	        if( useSystemFont )
	          g.drawString( s2, x, drawY, anchor );
	        else
	          bmpFont.drawString( g, p, x, drawY, s2 );
	      }
   	      // Jump to next line.
	      drawY += lineBreak;
	      lineBuffer.setLength( 0 );
	    }
      // Append the word.
      lineBuffer.append( (Object) wordBuffer );
      // Advance X by the width of the word.
      startX += sizes;
	  }

      // A space ended the word.
      if( !inWord )
      {
        if( useSystemFont )
          sizes = smallFont.charWidth( ' ' );
        else
          sizes = bmpFont.cellWidth;
        // A space that would cross the right edge ends the line by itself.
        if( ( startX + sizes ) > ( drawX + regW ) )
        {
          // Print the line so far, and proceed to next line.
          startX = drawX;
	      x = drawX; anchor = 0;
	      String s2 = lineBuffer.toString();
	      if( isCentered )
		  {
	  	    if( useSystemFont )
	  	    {
	  	      x = drawX + regW / 2;
	  	      anchor = Graphics.TOP | Graphics.HCENTER;
	  	    }
	  	    else
	  	    {
		      int w = bmpFont.measureText( s2 );
		      x = regW / 2 + drawX - ( w >> 1 );
	      	}
	      }
	      if( g != null )
          {
	        if( useSystemFont )
	          g.drawString( s2, x, drawY, anchor );
	        else
	          bmpFont.drawString( g, p, x, drawY, s2 );
	      }
          // Jump to next line.
	      drawY += lineBreak;
	      lineBuffer.setLength( 0 );
	    }
        // No leading space at the start of a line.
        if( startX != drawX )
        {
          startX += sizes;
          lineBuffer.append(' ');
        }
        // Step back so the loop increment skips the space.
        k--;
      }

	  wordBuffer.setLength( 0 );
      }
	}

    // Flush the remaining characters in the line that was not completed.
	x = drawX; anchor = 0;
	String tmp;
	// The last line is always drawn, even when it is empty.
	if( hasSpaces )
	  tmp = lineBuffer.toString();
    else
	  tmp = s;

	if( isCentered )
	{
	  if( useSystemFont )
	  {
        anchor = Graphics.TOP | Graphics.HCENTER;
	  	x = drawX + regW / 2;
	  }
      else
      {
        sizes = bmpFont.measureText( tmp );
		x = regW / 2 + drawX - ( sizes >> 1 );
      }
	}
	if( g != null )
	{
      if( useSystemFont )
        g.drawString( tmp, x, drawY, anchor );
      else
        bmpFont.drawString( g, p, x, drawY, tmp );
    }

    // The flushed line counts too, so the result is at least drawY + lineBreak.
    return drawY + lineBreak;
  }
}
