/*
 * Persists one game session and a local high-score table in MIDP record stores. saveGame writes
 * the GameView2 fields through a DataOutputStream into a single record of the "sav" store.
 * loadGame must read them back in exactly the same order and widths, so a field added to one must
 * be added to the other at the same position. The ranking is one record in the "rank" store: an
 * int count, then name and score pairs. submitScore rewrites that record after reading it through
 * loadRanking. Failures come back as false or null rather than as exceptions.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveStore
{
private SaveStore()
  {} 

  public static boolean saveGame( GameView2 gc )
  {
	boolean ok = true;
	RecordStore rs = null;
		
	try 
	{
	  // Delete the Save before adding a new one.
	  deleteSave();
	  // The store is deleted and recreated, so the new record is its first and gets record ID 1,
	  // which is the ID that hasSave and loadGame read. An exception after this point returns
	  // false, and by then the earlier save has already been removed.
	  rs = RecordStore.openRecordStore("sav", true);
	  
	  ByteArrayOutputStream os = new ByteArrayOutputStream();
	  DataOutputStream dos = new DataOutputStream(os);
	  
	  dos.writeUTF( gc.playerName );
	  // Stage stack: count followed by the entries, top first.
	  int length = gc.stageMenu.size();
	  dos.writeShort( length );
	  for( short n = 0; n < length; n++ )
		dos.writeShort( gc.stageMenu.fromTop( n ) );
	  // Cooldowns.
	  length = gc.cooldowns.length;
	  // No count is written for the cooldowns, so loadGame relies on gc.cooldowns having the same
	  // length when it reads. The same holds for the fixed six flags and four stats below.
	  for( short n = 0; n < length; n++ )
		dos.writeLong( gc.cooldowns[n] );
	  // Current room.
	  Room room = gc.stage;
	  dos.writeShort( room.roomId );
	  dos.writeShort( room.focus );
	  // Flags have been unlocked.
	  for( short n = 0; n < 6; n++ )
		dos.writeBoolean( gc.isUnlocked(n) );
	  // Stats at the time of saving.
	  for( byte n = 0; n < 4; n++ )
		dos.writeShort( gc.getStat( n ) );
	  // Timestamps.
	  dos.writeLong( gc.gameStart );
	  dos.writeLong( gc.lastIdleEvent );
	  dos.writeLong( gc.playStart );
	  dos.writeLong( gc.lastDayStart );
	  dos.writeLong( gc.playTime );
	  // End count.
	  dos.writeByte( gc.actionCount );
	  // The actual log.
	  for( int n = 0; n < gc.actionCount + 1; n++ )
	    for( int i = 0; i < gc.actionLog[n].length; i++ )
		  dos.writeLong( gc.actionLog[n][i] );
	  
	  dos.close();
	  byte[] buffer = os.toByteArray();
	  rs.addRecord( buffer, 0, buffer.length );
	  
	  os.close();
	}
	catch( Exception e )
	  { ok = false; }
	finally
	{
	  if( rs != null )
		try { rs.closeRecordStore(); } catch ( Exception e ) {}
	}
	
	return ok;
  }
  
  public static boolean deleteSave()
  {
	boolean ok = true;
	try 
	  { RecordStore.deleteRecordStore( "sav" ); } 
	catch ( Exception e )
	  { ok = false; }
	return ok;
  }
  
  // Checks whether a save record exists.
  public static boolean hasSave()
  {
	boolean ok = true;
	RecordStore rs = null;

	try 
	{
	  // Opening without creating throws when no store exists, and getRecord(1) throws when the
	  // record is absent; both land in the catch and give false.
	  rs = RecordStore.openRecordStore("sav", false);
      byte[] buffer = rs.getRecord( 1 );
      if( buffer == null )
	    ok = false;
	}
	catch ( Exception e )
	  { ok = false; }
	finally
	{
	  if( rs != null )
		try { rs.closeRecordStore(); } catch ( Exception e ) {}
	}

	return ok;
  }
  
  public static boolean loadGame( GameView2 gc )
  {
	boolean ok = true;
	RecordStore rs = null;

	try 
	{
	  rs = RecordStore.openRecordStore("sav", false);

      byte[] buffer = rs.getRecord( 1 );
      if( buffer == null )
	    ok = false;
	  else
	  {
	    ByteArrayInputStream is = new ByteArrayInputStream( buffer );
	    DataInputStream dis = new DataInputStream( is );
	    
	    gc.playerName = dis.readUTF();
	    // stack[0] holds the entry that was on top when saved.
	    short[] stack = new short[ dis.readShort() ];
	    for( short n = 0; n < stack.length; n++ )
	      stack[n] = dis.readShort();
	    // Push back in reverse order to restore the stack.
	    for( int n = stack.length - 1; n > -1; n-- )
          gc.stageMenu.push( stack[n] );
	    // Cooldowns.
	    int length = gc.cooldowns.length;
	    for( short n = 0; n < length; n++ )
	      gc.cooldowns[n] = dis.readLong();
	    // The room ID comes first, then focus. focus is held until the six flags are restored, and
	    // only then is it passed to loadPage.
	    gc.switchState( dis.readShort(), false );
	    short focus = dis.readShort();
	    for( short n = 0; n < 6; n++ )
		  if( dis.readBoolean() )
		    gc.unlock( n );		  
        gc.loadPage( focus, true );
	    // Saved stats.
	    for( byte n = 0; n < 4; n++ )
	      gc.setStat( n, dis.readShort() );
	    
	    gc.gameStart = dis.readLong();
	    gc.lastIdleEvent = dis.readLong();
	    gc.playStart = dis.readLong();
	    // The offline bonus is the time since the saved playStart, capped at one hour, at 2 points
	    // per whole 5000 ms. The leftover milliseconds set lastHitTime back from now. For example,
	    // an elapsed 12300 gives 12300 / 5000 = 2, so the bonus is 4 and lastHitTime is now -
	    // 2300. At the cap, 720 steps give 1440, which fits the short.
	    long elapsed = System.currentTimeMillis() - gc.playStart;
	    // Cap at one hour.
	    if( elapsed > 3600000 )
	      elapsed = 3600000;
	    gc.bonus = (short) ( 2 * ( elapsed / 5000L ) );
        elapsed %= 5000L;
	    gc.lastHitTime = System.currentTimeMillis() - elapsed;
	    
	    gc.lastDayStart = dis.readLong();
	    gc.playTime = dis.readLong();
	    gc.updateTimers();
	    // actionCount was written with writeByte, so it comes back as a signed byte and
	    // round-trips only within -128..127. The loop then reads actionCount + 1 rows, each as
	    // long as the matching gc.actionLog row.
	    gc.actionCount = dis.readByte();
	    for( int n = 0; n < gc.actionCount + 1; n++ )
          for( int i = 0; i < gc.actionLog[n].length; i++ )
   	        gc.actionLog[n][i] = dis.readLong();
	    
	    dis.close();
	    is.close();
	  }
	}
	catch ( Exception e )
	  { ok = false; }
	finally
	{
	  // Clean up.
	  if( rs != null )
		try { rs.closeRecordStore(); } catch ( Exception e ) {}
	}

	return ok;
  }
  
  // Saves the player's name and score
  // according to the current local ranking.
  public static boolean submitScore( String playerName, long score )
  {
	// ok becomes true only when the score takes first place or starts a new table. Every other
	// outcome returns false, including failing to open the store.
	boolean ok = false;
	Object[][] ranks = loadRanking();
		
	// Open the ranking store.
	RecordStore rs;
	try 
	  { rs = RecordStore.openRecordStore("rank", true); } 
	catch ( Exception e1 )
	  { rs = null; }
		
	if( rs != null )
	{
	  // Basic format:
	  // number of rankings => UTF string, and Long value	
	  Object[][] copy;
	  if( ranks != null )
	  {
		// Fewer than 10 entries: append a placeholder slot.
		if( ranks.length != 10 )
		{
	      // The placeholder carries playerName with Long.MIN_VALUE, so any higher score lands at
	      // or above it. A table already holding 10 entries is used as it is, and the shift drops
	      // its last entry. Example: scores 500 and 300 plus a new 400 become 500, 300, MIN. The
	      // loop finds 400 > 300 at n = 1, moves 300 to slot 2 and writes 400 into slot 1, and ok
	      // stays false.
	      copy = new Object[ ranks.length + 1][2];
  	      for( int n = 0; n < ranks.length; n++ )
		    copy[n] = ranks[n];
		  copy[ ranks.length ][0] = playerName;
		  copy[ ranks.length ][1] = new Long( Long.MIN_VALUE );
		}
		else
		  copy = ranks;
	    // Insert score into table if possible.
	    for( int n = 0; n < copy.length; n++ )
	    {
		  if( score > ((Long) copy[n][1]).longValue() )
		  {
	        if( n == 0 )
	          ok = true;
		    // Push ranks down, discarding the last one.
		    for( int i = copy.length - 1; i > n; i-- )
		    {
		  	  copy[i][0] = copy[i - 1][0];
		  	  copy[i][1] = copy[i - 1][1];
		    }
		    copy[n][0] = playerName;
	        copy[n][1] = new Long( score );
		    break;
		  }
	    }
	  }
	  else
	  {
	    copy = new Object[1][2];
	    copy[0][0] = playerName;
	    copy[0][1] = new Long( score );
	    ok = true;
	  }
	  
	  ByteArrayOutputStream os; DataOutputStream dos;
	  try 
	  {
	    os = new ByteArrayOutputStream();
	    dos = new DataOutputStream( os );
	    // This layout must match what loadRanking reads: an int count, then a UTF name and a long
	    // score per entry.
	    dos.writeInt( copy.length );
	    for( int n = 0; n < copy.length; n++ )
	    {
		  dos.writeUTF( (String) copy[n][0] );
		  dos.writeLong( ((Long) copy[n][1]).longValue() );
	    }
		 
        dos.close();
	    os.close();
	    // Replace the existing record, or add the first one.
  	    byte[] buffer = os.toByteArray();
	    // If a ranking loaded, record 1 exists and is overwritten. Otherwise the record is added,
	    // taking ID 1 in a new store.
	    if( ranks != null )
	      rs.setRecord( 1, buffer, 0, buffer.length );
	    else
	      rs.addRecord( buffer, 0, buffer.length );
 	  }
	  catch ( Exception e )
	    { ok = false; }
	  finally
	  {
	    try { rs.closeRecordStore(); } catch ( Exception e2 ) {}
	  }
	}

    return ok;
  }  

  // Loads the nick-score structure internally.
  public static Object[][] loadRanking()
  {
	// ranks stays null when the store is missing, record 1 cannot be read, or it is null.
	Object[][] ranks = null;
	
	RecordStore rs;
	try 
	  { rs = RecordStore.openRecordStore("rank", false); } 
	catch (Exception e1) 
	  { rs = null; }
		
	if( rs != null )
	{
	  try 
	  {
	    byte[] buffer = rs.getRecord( 1 );
	    if( buffer != null )
	    {
		  ByteArrayInputStream is = new ByteArrayInputStream( buffer );
	      DataInputStream dis = new DataInputStream( is );
	      int cnt = dis.readInt();
	      ranks = new Object[cnt][2];
	      for( int n = 0; n < ranks.length; n++ )
	      {
		    ranks[n][0] = dis.readUTF();
		    ranks[n][1] = new Long( dis.readLong() );
	      }
		
		  dis.close();
		  is.close();
		}
	  }
	  catch ( Exception e )
	  {
      }
	  finally
	  {
	    try { rs.closeRecordStore(); } catch ( Exception e2 ) {}
      }
    }
		
	return ranks;
  }
}
