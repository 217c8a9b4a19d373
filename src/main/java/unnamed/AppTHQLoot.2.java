package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQLoot extends MIDlet implements Runnable
{
	// Command layout: type in bits 28-31, sound id in bits 22-27, parameter in bits 15-21, value in bits 0-14.
	private static final boolean playSound( final int command )
	{
		// The masked shift keeps the id in 0..63, so it always indexes inside sprites only if
		// sprites holds at least 64 entries; here it has 34, so ids above 33 throw.
		final int soundId = ( command & 0xfc00000 ) >> 22;
		final int param = ( command & 0x3f8000 ) >> 15;
		final int value = command & 0x7fff;
		final int type;
		
		// The type field is shifted arithmetically, so a type of 8 or more comes out negative;
		// channel is type - 1, which makes type 1 use channel 0 and types 2 and 3 use channels 1
		// and 2.
		final int channel = ( type = ( command & 0xf0000000 ) >> 28 ) - 1;
		
		// A sound with no table entry counts as handled, so the caller drops the command instead
		// of retrying it.
		if( sprites[ soundId ] == null )
		{
			return true;
		}
		
		// Type 1 restarts a sound: any instance still playing is stopped first and the active
		// count lowered to match.
		if( type == 1 ) 
		{
			if( dirty2 )
			{
				return true;
			}
			
			if( entityHandlers[ soundId ] != null && entityHandlers[ soundId ].isActive( true ) )
			{
				entityHandlers[ soundId ].stop( 0 );
				activeCount--;
			}
		}
		else 
		{
			// A sound that already owns channel 1 or 2 is only updated in place; false asks the
			// caller to keep the command when no live handler is found.
			if( soundId == channelOwners[ 1 ] || soundId == channelOwners[ 2 ] )
			{
				if( dirty2 )
				{
					return false;
				}
				
				final EntityHandler entity;
				
				if( ( entity = findActiveHandler( soundId ) ) != null )
				{
					entity.update( value, param );
					return true;
				}
				
				return false;
			}

			// A sound already playing elsewhere is updated and takes over this channel instead of
			// starting a second instance.
			for( int k = 0; k < 34; k ++ )
			{
				if( entityHandlers[ k ] != null && 
					entityHandlers[ k ].isActive( true ) && 
					entityHandlers[ k ].getSound().getId() == soundId )
				{
					findActiveHandler( soundId ).update( value, param );
					channelOwners[ channel ] = soundId;
					return true;
				}
			}
		}
		
		// Playback is attempted only while the group is enabled and its level is not zero;
		// otherwise the command falls through to the resumable check at the end.
		if( !dirty2 && ( flags[ channel ]  && counts[ channel ] != 0 ) )
		{
			if( channel != 0 && channelOwners[ channel ] != -1 )
			{
				// A higher-priority sound already owning the channel wins, and the new command is
				// dropped.
				if( findActiveHandler( channelOwners[ channel ] ).getPriority() > sprites[ soundId ].getPriority() )
				{
					return true;
				}
			}

			// Only one MIDI sound may play at a time
			if( sprites[ soundId ].getMimeType().equals( "audio/midi" ) )
			{
				int midiCount 		= 0;
				int midiIndex 		= -1;
				int lowestPriority	= 0x7fffffff;

				for( int k = 0; k < 34; k ++ )
				{
					final EntityHandler entity;

					if( ( entity = entityHandlers[ k ] )  != null && 
						entity.isActive( true ) && 
						entity.getSound().getMimeType().equals( "audio/midi" ) )
					{
						// A finishing MIDI handler is always the preferred victim, since its
						// priority is counted as 0.
						if( midiCount == 0 || entity.getSound().getPriority() < lowestPriority || entity.isFinishing() )
						{
							midiIndex 		= k;
							lowestPriority	= entity.isFinishing() ? 0 : entity.getSound().getPriority();
						}
						
						midiCount++;
					}
				}
				
				if( midiCount >= 1 )
				{
					// The new MIDI sound does not outrank the weakest one playing; group 0 sounds
					// are dropped, others report false so they can be retried.
					if( sprites[ soundId ].getPriority() <= lowestPriority )
					{
						if( sprites[ soundId ].getGroup() == 0 )
						{
							return true;
						}
						else 
						{
							return false;
						}
					}
					else
					{
						if( midiIndex >= 0  )
						{
							entityHandlers[ midiIndex ].stop( 0 );
							activeCount--;
						}
					}
				}
			}
			
			// At most two sounds play at once: stop the weakest one to make room
			if( activeCount >= 2 )
			{
				final int priority 	= sprites[ soundId ].getPriority();
				final int group 	= sprites[ soundId ].getGroup();
				
				int 	  victim	    = -1;
				int 	  lowest		= 0x7FFFFFFF;

				for( int idx = 0; idx < 34; idx ++ )
				{
					if( entityHandlers[ idx ] == null || 
						!entityHandlers[ idx ].isActive( true ) )
					{
						continue;
					}
							
					final int handlerPriority = entityHandlers[ idx ].getPriority();
					final int handlerGroup = entityHandlers[ idx ].getSound().getGroup();
							
					if( ( handlerGroup == 0 && handlerPriority <= priority && handlerPriority <= lowest ) || 
						( handlerGroup != 0 && group == 0 && handlerPriority < priority && handlerPriority < lowest ) || 
						( handlerGroup != 0 && group != 0 && handlerPriority <= priority && handlerPriority < lowest ) )
					{
						victim = idx;
						lowest = handlerPriority;
					}
				}

				if( victim != -1 )
				{
					final boolean resumable = entityHandlers[ victim ].getSound().isResumable();
					final int victimId = entityHandlers[ victim ].getSound().getId();
					final int victimGroup = entityHandlers[ victim ].getSound().getGroup();
					final int victimPosition = entityHandlers[ victim ].getPosition();
								
					stopSounds( packEntry( 4 + victimGroup, victimId, 0, 0  ) );

					// A resumable victim from another group is put back in the queue at its
					// current position, unless a pending stop-all (type 7), a stop of this sound
					// or its group, or a replay of it is already queued.
					if( resumable && victimGroup != group )
					{
						boolean requeue = true;
									
						for( int idx = 0; idx < activeEntries; idx++ )
						{
							final int entryType = ( channelBits[ idx ] & 0xf0000000 ) >> 28;
							final int entryId = ( channelBits[ idx ] & 0xfc00000 ) >> 22;
										
							if( entryType == 7 || 
								( entryType == 4 + victimGroup && ( entryId == -1 || entryId == victimId ) ) || 
								( entryType == 1 + victimGroup && entryId == victimId ) )
							{
								requeue = false;
								break;
							}
						}
						
						if( requeue )
						{
							enqueueEntry( 1 + victimGroup, victimId, victimPosition, 0 );
						}
					}
					
					EntityHandler entity = entityHandlers[ victim ];
				}
			}
								
			// Stays at 2 when no victim qualified; the command is then treated as handled and
			// dropped.
			if( activeCount < 2 )
			{
				if( entityHandlers[ soundId ].start( value, param ) )
				{
					activeCount++;
								
					if( channel != 0 )
					{
						channelOwners[ channel ] = soundId;
					}
								
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				return true;
			}
		}
						
		// Reached when playback is disabled or muted: resumable sounds return false so they stay
		// pending, others are dropped.
		if( !sprites[ soundId ].isResumable() )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private static final void stopSounds( final int command )
	{
		final int soundId = ( command & 0xfc00000 ) >> 22;
		final int value = command & 0x7fff;
		
		final int type;
		// Stop commands use types 4 to 6, so group is 0 to 2.
		final int group = ( type = ( command & 0xf0000000 ) >> 28 ) - 4;

		// Sound id 63 stops every sound of the group
		for( int idx = 0; idx < 34; idx ++ )
		{
			if( entityHandlers[ idx ] != null && 
				entityHandlers[ idx ].isActive( true ) && 
				entityHandlers[ idx ].getSound().getGroup() == group && 
				( soundId == 63 || entityHandlers[ idx ].getSound().getId() == soundId ) )
			{
				entityHandlers[ idx ].stop( value );
				activeCount--;
			}
		}

		// Group 0 has no channel owner to clear.
		if( group != 0 )
		{
			channelOwners[ group ] = -1;
		}
	}

	static boolean isGroupPlaying( final int group )
	{
		return dirty[ group ];
	}

	private static void loadSoundTable(  )
	{
		if( !soundTableLoaded )
		{
			try
			{
				final InputStream in = instance.getClass(  ).getResourceAsStream( resolvePath( "/audio" ) );
				final DataInputStream stream;
				( stream = new DataInputStream( in ) ).skipBytes( 3 );
				final int count = stream.readUnsignedByte(  );
				int offset = 4;

				for( int idx = 0; idx < count; idx++ )
				{
					offset++;

					if( stream.readBoolean(  ) )
					{
						final boolean firstFlag = stream.readBoolean(  );
						final int firstByte = stream.readUnsignedByte(  );
						final int secondByte = stream.readUnsignedByte(  );
						final int thirdByte = stream.readUnsignedByte(  );
						final boolean secondFlag = stream.readBoolean(  );
						final byte shared = stream.readByte(  );
						offset += 6;

						// -1 means the sound has its own data; otherwise it reuses the data of the given sound
						int source = shared;
						if( shared == -1 )
						{
							source = idx;
						}

						int dataOffset = offset;
						if( source != idx )
						{
							// The source sound must appear earlier in the table, or its entry is
							// still null here.
							dataOffset = sprites[ source ].getDataOffset(  );
						}

						sprites[ idx ] = new Actor( idx, firstByte, secondByte, thirdByte, firstFlag, secondFlag, source, dataOffset );

						if( shared == -1 )
						{
							final int size = stream.readInt(  );
							stream.skipBytes( size );
							offset += size + 4;
						}
					}
				}

				stream.close(  );
			}
			catch( Exception ex )
			{
			}

			soundTableLoaded = true;
		}
	}

	private static final byte[] readSoundData( final Actor sound )
	{
		try
		{
			// The stream only moves forward: pendingCount is the position already consumed, so
			// sounds must be read in rising offset order.
			dataStream.skipBytes( sound.getDataOffset(  ) - pendingCount );
			final int size;
			final byte[] data = new byte[ size = dataStream.readInt(  ) ];
			readFully( dataStream, data, 0, size );
			// Records the position just past the 4-byte size and the data, e.g. offset 100 with
			// size 20 leaves pendingCount at 124.
			pendingCount = sound.getDataOffset(  ) + 4 + size;
			return data;
		}
		catch( Exception ex )
		{
			return null;
		}
	}

	private static final boolean sharesSource( final int source, final int index )
	{
		if( labelTable[ index ] == null && sprites[ index ] != null && isSoundNeeded( index ) && sprites[ index ].getSourceIndex(  ) == source )
		{
			return true;
		}

		return false;
	}

	private static void assignSound( final int index, final Object data )
	{
		labelTable[ index ] = data;

		if( entityHandlers[ index ] != null )
		{
			entityHandlers[ index ].release(  );
		}

		entityHandlers[ index ] = new DefaultEntityHandler(  );
		entityHandlers[ index ].load( sprites[ index ] );
	}

	private static boolean loadNextSound(  )
	{
		if( imageIndex < 34 )
		{
			final boolean needed = isSoundNeeded( imageIndex );
			final boolean loadOwn = labelTable[ imageIndex ] == null && needed;
			final int current = imageIndex;
			boolean shared = false;

			for( int idx = current + 1; idx < 34; idx++ )
			{
				if( sharesSource( current, idx ) )
				{
					shared = true;
					break;
				}
			}

			if( loadOwn || shared )
			{
				Object data;

				// Loads from the stream only when this sound needs its own data or a later sound
				// shares it and nothing is cached yet.
				if( !loadOwn && ( !shared || labelTable[ imageIndex ] != null ) )
				{
					data = labelTable[ imageIndex ];
				}
				else
				{
					data = readSoundData( sprites[ imageIndex ] );
				}

				if( loadOwn )
				{
					assignSound( imageIndex, data );
				}

				if( shared )
				{
					for( int idx = imageIndex + 1; idx < 34; idx++ )
					{
						if( sharesSource( imageIndex, idx ) )
						{
							assignSound( idx, data );
						}
					}
				}
			}

			if( needed )
			{
				counters[ 1 ]++;
			}

			imageIndex++;
		}

		// The stream is closed once all 34 entries are visited; true tells the caller loading is
		// complete.
		if( imageIndex == 34 )
		{
			if( dataStream != null )
			{
				try
				{
					dataStream.close(  );
				}
				catch( Exception ex ){}

				dataStream = null;
			}

			return true;
		}

		return false;
	}

	static final void restartChannel( final int channel )
	{
		if( channel != 1 && channel != 2 )
		{
			return;
		}

		final int soundId;
		if( ( soundId = channelOwners[ channel ] ) == -1 )
		{
			return;
		}

		final Actor sound;
		if( ( sound = sprites[ soundId ] ) == null )
		{
			return;
		}

		final EntityHandler entity;
		if( ( entity = findActiveHandler( soundId ) ) == null )
		{
			return;
		}

		final int position = entity.getPosition(  );
		// Queues a stop of the whole channel group, then a replay from the saved position so the
		// sound resumes where it was.
		enqueueEntry( channel + 4, 63, 0, 0 );

		if( sound.isResumable(  ) )
		{
			enqueueEntry( channel + 1, soundId, position, 0 );
		}
	}

	private static boolean isSoundNeeded( final int index )
	{
		if( sprites[ index ] != null && matchesRecord( decodeValue( 7, index, 0 ), activeBytes ) )
		{
			return true;
		}

		return false;
	}

	private static final void setGroupEnabled( final boolean enabled, int flagIndex )
	{
		if( enabled != flags[ flagIndex ] )
		{
			flags[ flagIndex ] = enabled;

			if( enabled )
			{
				if( groupDefaults[ flagIndex ] != 0 )
				{
					counts[ flagIndex ] = groupDefaults[ flagIndex ];
				}
				else
				{
					// A group re-enabled with no saved level starts at level 3.
					counts[ flagIndex ] = 3;
				}
				
				if( flagIndex != 0 )
				{
					for( int idx = 0; idx < 34; idx ++ )
					{
						if( entityHandlers[ idx ] != null && entityHandlers[ idx ].getSound() != null && entityHandlers[ idx ].getSound().getGroup() == flagIndex )
						{
							entityHandlers[ idx ].resume();
							dirty[ flagIndex ] = true;
						}
					}
				}
			}
			else
			{
				// The level is saved so re-enabling restores it.
				groupDefaults[ flagIndex ] = counts[ flagIndex ];
				counts[ flagIndex ] = 0;
				
				if( flagIndex == 0 )
				{
					enqueueEntry( 4, 63, 0, 0 );
				}
				else
				{
					for( int idx = 0; idx < 34; idx ++ )
					{
						if( entityHandlers[ idx ] != null && entityHandlers[ idx ].getSound() != null && entityHandlers[ idx ].getSound().getGroup() == flagIndex )
						{
							entityHandlers[ idx ].setPlaying( false );
							dirty[ flagIndex ] = false;
						}
					}
				}
			}
		}
	}

	static final int getGroupLevel( final int group )
	{
		return counts[ group ];
	}

	private static String getString( final int index )
	{
		if( index < 0 )
		{
			return null;
		}

		return stringTable[ index ];
	}

	private static String getLabel( final int index )
	{
		if( index >= 48 )
		{
			// Indices of 48 and above map into extraStrings starting at index 3, e.g. 48 reads
			// extraStrings[3].
			return extraStrings[ index + 3 - 48 ];
		}

		return stringTable[ index + 2 ];
	}

	private static void loadStringOffsets(  )
	{
		try
		{
			final DataInputStream stream;
			( stream = new DataInputStream( instance.getClass(  ).getResourceAsStream( "/loot" + "en" ) ) ).readUnsignedByte(  );
			stream.readUnsignedByte(  );
			stream.readUnsignedByte(  );
			final int count = stream.readUnsignedShort(  );
			int offset = 5;

			for( int idx = 0; idx < count; idx++ )
			{
				final int stringId = stream.readUnsignedShort(  );
				offset += 2;
				// Each offset points at the length field of a string, just after its 2-byte id.
				stringOffsets[ stringId ] = offset;
				final int length = stream.readUnsignedShort(  );
				stream.skipBytes( length );
				offset += length + 2;
			}

			stream.close(  );
			return;
		}
		catch( Exception ex )
		{
			return;
		}
	}

	private static int cos( int angle, int scale )
	{
		return sin( angle + 128, scale );
	}

	// Angle in 512 steps per turn; the table holds a quarter wave in 16.16 fixed point
	private static int sin( int angle, int scale )
	{
		int index = angle & 0x1ff;
		long value = 0L;

		// Each of the four quadrants spans 128 steps; the table holds 129 entries so index 128 (a
		// quarter turn) is in range.
		switch ( index >> 7 )
		{
			case 0 :
				value = sineTable[ index ];
				break;

			case 1 :
				value = sineTable[ 256 - index ];
				break;

			case 2 :
				value = -sineTable[ index - 256 ];
				break;

			case 3 :
				value = -sineTable[ 512 - index ];
				break;
		}

		// For example angle 128 with scale 100 gives the table peak, 65536, times 100, shifted
		// down by 16: 100.
		return (int)(value * scale >> 16);
	}

	private static int randomInt( final int range )
	{
		// Rng.next() returning Integer.MIN_VALUE stays negative after absValue, which gives a
		// negative result.
		return absValue( Rng.next() ) % range;
	}

	private static final EntityHandler findActiveHandler( final int soundId )
	{
		for( int idx = 0; idx < 34; idx ++ )
		{
			final EntityHandler entity;
			if( ( entity = entityHandlers[ idx ] ) != null && 
				entity.getSound() != null && 
				entity.getSound().getId() == soundId && 
				entity.isActive( true ) )
			{
				return entity;
			}
		}
		
		return null;
	}

	private static int countStrings(  )
	{
		int count = 0;

		for( int idx = 0; idx < 337; idx++ )
		{
			int addr;
			if( matchesRecord( addr = decodeValue( 5, idx, 0 ), activeBytes ) )
			{
				if( stringTable[ idx ] == null && stringOffsets[ idx ] != 0 )
				{
					count++;
				}
			}
			else
			{
				stringTable[ idx ] = null;
			}
		}
		
		return count;
	}

	private static void openStringStream(  )
	{
		if( dataStream == null )
		{
			dataStream = new DataInputStream( instance.getClass(  ).getResourceAsStream( "/" + "loot" + "en" ) );
			pendingCount = 0;
			imageIndex = -1;
			advanceIndex(  );
		}
	}

	private static boolean readNextString(  )
	{
		boolean done = false;
		
		while( imageIndex < 337 && !done )
		{
			try
			{
				// Same forward-only seek as readSoundData; strings must be visited in rising
				// offset order.
				dataStream.skipBytes( stringOffsets[ imageIndex ] - pendingCount );
				final int length = dataStream.readUnsignedShort(  );

				if( stringTable[ imageIndex ] == null )
				{
					stringTable[ imageIndex ] = dataStream.readUTF(  );
					// One string is read per call, which spreads loading across frames.
					counters[ 1 ]++;
					done = true;
				}
				else 
				{
					dataStream.skipBytes( length );
				}

				pendingCount = stringOffsets[ imageIndex ] + 2 + length;
				advanceIndex(  );
			}
			catch( Exception ex )
			{
			}
		}
		
		if( imageIndex == 337 )
		{
			try 
			{
				dataStream.close(  );
			}
			catch( Exception ex ){}

			dataStream = null;
			return true;
		}
		
		return false;
	}

	// Loads the strings of entry 39, checks each text against its layout box and builds a report of the texts that do not fit
	static final void buildCheckReport()
	{
		// A second call while a report is shown just clears it and redraws.
		if(currentText!=null) {
			currentText = null;
			markDirty(true);
			return;
		}
		// The active record is swapped for entry 39 and restored after the check, reloading
		// strings each time.
		byteBuffer = activeBytes;
		activeBytes = readEntry(39);
		countStrings();
		openStringStream();
		while(!readNextString());
		StringBuffer reportBuf = new StringBuffer();
		StringBuffer lineBuf = new StringBuffer();
		try
		{
			DataInputStream in = new DataInputStream(AppTHQLoot.instance.getClass().getResourceAsStream(AppTHQLoot.resolvePath("/" + "$" + "check")));
			// The check data is a list of groups ended by id -1, each with a count of entries.
			for (short groupId = in.readShort(); groupId != -1; groupId = in.readShort())
			{
				lineBuf.setLength(0);
				for (int groupCount = in.readByte(), groupIdx = 0; groupIdx < groupCount; groupIdx++)
				{
					int type = in.readByte(); 
					int rowType = in.readUnsignedByte();
					int y1 = in.readByte(); 
					int y2 = y1;
					if (type != 0) y2 = in.readByte(); 
					String text = AppTHQLoot.getString(groupId);
					if(text!=null) {
						boolean flag2 = type==2;
						boolean flag1 = type!=0;
						int status = 0;
						long p2 = -1L;
						switch(rowType) {
							case 5: p2 = ScreenLayout.textBox5; break;
							case 41: p2 = ScreenLayout.textBox41; break;
							case 42: p2 = ScreenLayout.textBox42; break;
							case 44: p2 = ScreenLayout.textBox44; break;
							case 64: p2 = ScreenLayout.textBox64; break;
							case 74: p2 = ScreenLayout.textBox74; break;
							case 75: p2 = ScreenLayout.textBox75; break;
							case 76: p2 = ScreenLayout.textBox76; break;
							case 82: p2 = ScreenLayout.textBox82; break;
							case 87: p2 = ScreenLayout.textBox87; break;
							case 89: p2 = ScreenLayout.textBox89; break;
							case 90: p2 = ScreenLayout.textBox90; break;
							case 91: p2 = ScreenLayout.textBox91; break;
							case 98: p2 = ScreenLayout.textBox98; break;
							case 100: p2 = ScreenLayout.textBox100; break;
							case 152: p2 = ScreenLayout.textBox152; break;
							case 153: p2 = ScreenLayout.textBox153; break;
							case 156: p2 = ScreenLayout.textBox156; break;
							case 157: p2 = ScreenLayout.textBox157; break;
							case 162: p2 = ScreenLayout.textBox162; break;
						}
						// Height limit in the low 16 bits, width limit in the next 16 bits
						int rh = (int)p2&0xFFFF; int rw = (int)(p2>>16)&0xFFFF; 
						int c;
						if(flag1) {
							if( !flag2 ) {
								// Status 5 means the text is too tall, 4 too wide; the codes from
								// checkTextFit are 3 and 6.
								if((c=AppTHQLoot.wrappedTextHeight(rw, rh, text, y2, y1))>rh) status = 0x5;
							}
							else {
								if((c=AppTHQLoot.getFontHeight(text.indexOf("{h}")>=0?y2:y1))>rh&&rh>0) status = 0x5;
							}
							if(status == 0) {
								if((c=AppTHQLoot.checkTextFit(text, rw, y2, y1, flag2)) != 0) {
									status = c;
								}
							}
						}
						else {
							if((c=AppTHQLoot.textWidth(y1, text))>rw&&rw>0) status = 0x4;
							else if((c=AppTHQLoot.getFontHeight(y1))>rh&&rh>0) status = 0x5;
						}
						if(status!=0) {
							if( lineBuf.length() != 0 )
							{
								lineBuf.append( "," );
							}
							lineBuf.append(groupIdx).append(":");
							lineBuf.append(status);
						}
					}
				}
				if( lineBuf.length() != 0 )
				{
					if( reportBuf.length() != 0 )
					{
						reportBuf.append("; ");
					}
					reportBuf.append(groupId).append("=").append(lineBuf);
				}
			}
			in.close();
			System.gc();
			try
			{
				Thread.sleep( 50 );
			}
			catch( Exception ex )
			{
			}
		}
		catch( Exception ex )
		{
		}
		activeBytes = byteBuffer;
		countStrings();
		openStringStream();
		while(!readNextString());
		currentText = reportBuf.toString();
	}

	private static void advanceIndex(  )
	{
		for( imageIndex++; imageIndex < 337; imageIndex++ )
		{
			int addr;
			if( matchesRecord( addr = decodeValue( 5, imageIndex, 0 ), activeBytes ) && 
				stringOffsets[ imageIndex ] != 0 )
			{
				break;
			}
		}
	}

	private static final int checkTextFit( String s, int width, int font2, int font1, boolean f ) {
		int pos = 0, prev = -1, len = s.length(), lines = 0;
		int step;
		while(pos<len&&(step=findBreakIndex(prev=getBreakType(prev,s,pos,font2,font1),width,s,pos))!=0) {
			lines++;
			if((pos+=step)>=len) {
				break;
			}
			char c = s.charAt(pos-1);
			// A line that does not end on a space, hyphen, soft hyphen, zero-width space or '|'
			// was split inside a word.
			if( c != ' ' && c != '-' && c != 0xAD && c != '\u200B' &&
				    c != '|' ) {
				// line broken inside a word
				return 3;
			}
		}
		// Limits are 128 lines when f is set, 20 otherwise.
		if(f?(lines>128):(lines>20)) return 6;
		return 0;
	}

	private static int absValue(final int v)
	{
		if(v<0) return -v;
		return v;
	}

	static final int max(final int v, final int m)
	{
		if(v>m) return v;
		return m;
	}

	static final int min( final int v, final int m )
	{
		if(v<m) return v;
		return m;
	}

	static final int clamp( final int v, final int l, final int h )
	{
		if(v<l) return l;
		if(v>h) return h;
		return v;
	}

	private static int isqrt( int v )
	{
		int out = 0;

		// Bitwise integer square root; it starts at bit 28, so it handles values up to the
		// positive int range, e.g. 10 gives 3.
		for (int i = 0x10000000; i != 0; i >>= 2)
		{
			final int n = out + i;
			out >>= 1;
			if (n <= v)
			{
				v -= n;
				out += i;
			}
		}

		return out;
	}

	// Writes the value as zero-padded decimal digits and returns the number of significant digits (at least 1)
	private static int formatDigits( char[] digits, int value )
	{
		int count = 0;

		for( int idx = digits.length - 1; idx >= 0; idx-- )
		{
			if( value > 0 )
			{
				count++;
			}

			// Negative values are written as wrong characters, since the remainder is negative.
			digits[ idx ] = (char)( 48 + value % 10 );
			value /= 10;
		}

		return max( 1, count );
	}

	// Replaces every "{n}" placeholder whose number equals the given index
	private static void replaceParameter( StringBuffer buffer, int index, String value )
	{
		for( int pos = 0; pos < buffer.length(); pos++ )
		{
			if( buffer.charAt( pos ) == '{' )
			{
				int number = 0;
				int end = pos + 1;

				// At most three digits are read after '{'.
				while( end < pos + 4 && end < buffer.length() )
				{
					int digit;
					if( ( digit = buffer.charAt( end ) - 48 ) >= 0 && digit < 10 )
					{
						number = number * 10 + digit;
						end++;
						continue;
					}

					// 77 is '}' - '0'
					if( digit == 77 && number == index )
					{
						end++;
						buffer.delete( pos, end );
						buffer.insert( pos, value );
						// Skips past the inserted text so a value that itself contains "{n}" is
						// not replaced again.
						pos += value.length() - 1;
					}

					break;
				}
			}
		}
	}
	
	private static GameCanvas canvas;
	static AppTHQLoot instance;
	private static Object lock = new Object();
	private static byte[] rawData;
	private static Graphics graphics;
	private static int gameState;
	private static int nextState;
	private static int tickCount;
	private static int frameTime;

	private static int[] channelVolumes = new int[ 24 * 3 ];
	private static int loadStep;

	private static final int[] channelBits = new int[ 16 ];
	private static int activeEntries;

	private static int activeCount;

	protected static final Object[] labelTable = new Object[ 34 ];
	private static Actor[] sprites = new Actor[ 34 ];
	private static EntityHandler[] entityHandlers = new EntityHandler[ 34 ];

	private static boolean[] flags = { true, false, false };
	private static boolean soundTableLoaded;
	private static boolean dirty2;
	private static int[] counts = { 3, 0, 0 };
	private static int[] groupDefaults = { 3, 0, 0 };
	private static boolean[] dirty = new boolean[ 3 ];
	private static int[] channelOwners = { -1, -1, -1 };

	private static String[] stringTable = new String[ 337 ];
	private static final int[] stringOffsets = new int[ 337 ];
	static String currentText;

	private static int[] sineTable = new int[ 129 ];
	private static int[] counters;
	private static byte[] buffer2;
	private static DataInputStream dataStream;
	private static byte[] activeBytes;
	private static byte[] byteBuffer;
	private static int imageIndex;
	private static int pendingCount;
	private static int layoutX;
	private static int layoutY;
	private static Font[] fonts;
	private static int selection;
	private static int screenMode;
	private static Thread[] threads;
	private static String[] extraStrings;
	private static int bufferStart;
	private static int cursorStart;

}
