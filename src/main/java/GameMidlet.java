/*
 * Manages the MIDlet lifecycle around a single GameScreen canvas. It persists a small array of
 * byte records, including the settings and a saved value, as one serialized blob in a record
 * store. It loads game data from packed resource bundles, switching bundles through a lookup
 * table. It also loads a localized string table chosen by the device locale and provides a linear
 * congruential random generator. Resource lookups report size and flags through shared static
 * fields, so a caller reads those right after a lookup.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameMidlet
extends MIDlet
{
	/**
	 * Assigned in loadSettings; in the shown code it is only used when resetSettings deletes that
	 * store.
	 */
	private String recordStoreName;
	private String dataStoreName;
	
	protected static GameScreen canvas;
	
	public static Display display;
	
	/**
	 * Record ID n lives in slot n + 2, so IDs run from -2 to 2. ID -2 holds the two-byte saved
	 * value and ID -1 holds the settings array.
	 */
	private byte[][] records; // [5][]
	
	boolean soundsEnabled;

	boolean musicEnabled;
	
	/**
	 * Six bytes. After loadSettings this is the same array object as record -1, so values changed
	 * by setSetting are written out by the next saveSettings without another storeRecord call.
	 */
	byte[] settings;
	
	/**
	 * The size of the last opened resource item
	 */
	protected static int resourceSize;
	
	/**
	 * Set with resourceSize by findEntryStream, and by the array path of readEntryBytes, for the
	 * entry last found.
	 */
	protected static int resourceFlags;
	
	/**
	 * Contents of the currently loaded bundle, or null after unloadResources or a failed read.
	 */
	static byte[] resourceData;
	
	/**
	 * Loaded once from /table.raw on the first loadResourceSet and kept for the rest of the run.
	 */
	private static byte[] resourceSetTable;
	
	/**
	 * Stays 0 until the first loadResourceSet, so any real set number differs from it.
	 */
	private static int currentResSet;
	
	static long randomSeed;
	
	/**
	 * Parallel to stringKeys, which must be in ascending order for the binary search in
	 * getLocalizedString.
	 */
	private String[] localizedStrings;
	
	private int[] stringKeys;
	
	private String iniPath;
	
	private String locale;

	static
	{
		System.gc();
		
		randomSeed = System.currentTimeMillis();
	}
	
	public static InputStream getResourceStream(String resourceName)
	{
		return resourceName.getClass().getResourceAsStream(resourceName);
	}

	public static void skipFully(InputStream stream, long count)
		throws IOException
	{
		long skippedCount = 0;
		// InputStream.skip may skip fewer bytes than asked, so it repeats until the running total
		// reaches count.
		while( skippedCount != count)
		{
			skippedCount += stream.skip(count - skippedCount);
		}
	}
	
	public final void setSetting(int index, int value)
	{
		// The value is stored first for every index. Only indices 0, 1 and 4 have side effects,
		// and an index outside the array throws.
		settings[index] = (byte) value;
	    
		boolean flag = value != 0;
		
		switch(index)
		{
			case 4:
				canvas.setVolume(value);
				return;
			case 0:
				soundsEnabled = flag;
				if(flag)
				{
					// Sounds and music exclude each other. The recursive call clears the other
					// switch and, through its off branch, stops all sounds.
					if(musicEnabled)
					{
						// Music goes off when sounds are turned on
						setSetting(1, 0);
					}
				}
				if(!flag)
				{
					canvas.stopAllSounds();
					return;
				}
				return;
	
			case 1:
				musicEnabled = flag;
				if(flag)
				{
					if(soundsEnabled)
					{
						// Sounds go off when music is turned on
						setSetting(0, 0);
					}
				}
				if(!flag)
				{
					canvas.stopAllSounds();
					return;
				}
				return;
	
			case 2:
				return;
	
			case 3:
				return;
		}
	}

	public final int getSetting(int index)
	{
		return settings[index];
	}

	/**
	 * Defaults are 0 for indices 0 and 1, 100 for index 4, 1 for indices 2 and 3, and 0 from index
	 * 5 up. defaultSettingFor overrides index 5.
	 */
	public static byte defaultSetting(int index)
	{
		if(index == 4)
			return 100;
		if(index == 0 || index == 1)
			return 0;
		if(index < 5)
			return 1;
		else
			return 0;
	}

	public final int isSettingZero(int index)
	{
		return getSetting(index) == 0 ? 1 : 0;
	}

	public static final String resourcePath(int resourceID, String extension)
	{
		// For example, ID 26 with "raw" gives "/_1A.raw".
		return (new StringBuffer()).
				append("/_").
				append(Integer.toHexString(resourceID).toUpperCase()).
				append(".").
				append(extension).toString();
	}
	
	public final void loadSettings()
	{
		DataInputStream stream;
		
		records = new byte[5][];
		recordStoreName = "RSHS7";
		dataStoreName = "RSAD8";
		
		try
		{
			if( (stream = openRecordStream(dataStoreName)) != null)
			{
				// Layout: an int count, then for each slot an int length followed by that many
				// bytes, where length 0 means empty. A failure part way through keeps the slots
				// read so far.
				int recordCount = stream.readInt();
				for(int recordIndex = 0; recordIndex < recordCount; recordIndex++)
				{
					int recordSize;
					if( (recordSize = stream.readInt()) > 0)
					{
						byte[] recordData = new byte[recordSize];
						stream.readFully(recordData, 0, recordSize);
						records[recordIndex] = recordData;
					}
				}
			}
		}
		catch(Exception exception)
		{
			// Ignore
		}

		byte recordData[] = getRecord(-2);
		if(recordData != null)
		{
			// Little-endian: bytes {0x34, 0x12} give 0x1234. The high byte is not masked, so it
			// keeps its sign.
			canvas.savedValue = (recordData[0] & 0xff) | recordData[1] << 8;
		}
		
		settings = getRecord(-1);
		if(settings == null)
		{
			settings = new byte[6];
			for(int index = 0; index < settings.length; index++)
			{
				settings[index] = defaultSettingFor(index);
			}
		}
		
		// The two sound switches follow the stored settings 0 and 1.
		soundsEnabled = settings[0] != 0;
		musicEnabled = settings[1] != 0;
		
		// Links the settings array into slot 1 so saveSettings serializes it.
		storeRecord(-1, settings, false);
	}

	public final void storeRecord(int recordID, byte[] data, boolean saveSettings)
	{
		// Only replaces the slot in memory. Nothing reaches the record store unless saveSettings
		// is true or called later.
		records[recordID + 2] = data;
		
		if(saveSettings)
		{
			saveSettings();
		}
	}

	public final byte[] getRecord(int recordID)
	{
		return records[recordID + 2];
	}

	public static byte[] readRecordStore(String recordStoreName)
	{
		// Record store names are limited to 32 characters, so longer names are cut to fit.
		if(recordStoreName.length() > 32)
		{
			recordStoreName = recordStoreName.substring(0, 32);
		}
		
		try
		{
			RecordStore recordStore;
			RecordEnumeration recordEnum;
			// Opens without creating. It returns the first enumerated record, or null when the
			// store is missing, empty or fails.
			if((recordEnum = (recordStore = RecordStore.openRecordStore(recordStoreName, false)).enumerateRecords(null, null, false)).hasNextElement())
			{
				byte recordData[] = recordEnum.nextRecord();
				recordStore.closeRecordStore();
				return recordData;
			} else
			{
				recordStore.closeRecordStore();
			}
		}
		catch(Exception exception)
		{
			// Ignore
		}
		
		return null;
	}

	public final DataInputStream openRecordStream(String recordStoreName)
	{
		byte[] recordData;
		
		if( (recordData = readRecordStore(recordStoreName)) != null)
		{
			return new DataInputStream(new ByteArrayInputStream(recordData));
		} else
		{
			return null;
		}
	}

	public final void writeRecordStore(String recordStoreName, byte[] data)
	{
		if(recordStoreName.length() > 32)
			recordStoreName = recordStoreName.substring(0, 32);
		
		RecordStore recordStore = null;
		int recordID;
		
		try
		{
			RecordEnumeration recordEnum;
			
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			recordID = -1;
			if(recordStore.getNumRecords() > 0)
			{
				recordID = (recordEnum = recordStore.enumerateRecords(null, null, false)).nextRecordId();
				recordEnum.destroy();
			}
			
			// Add the new record before removing the old one
			recordStore.addRecord(data, 0, data.length);
			if(recordID != -1)
				recordStore.deleteRecord(recordID);
			recordStore.closeRecordStore();
		}
		catch(Exception exception)
		{
			try {
				if (recordStore != null)
				{
					recordStore.closeRecordStore();
				}
			}
			catch (RecordStoreException e) {
				// Ignore
			}
		}
	}
	
	public final void resetSettings()
	{
		try	{ RecordStore.deleteRecordStore(dataStoreName); }  catch(Exception exception1) { }
		try { RecordStore.deleteRecordStore(recordStoreName); } catch(Exception exception2) { }
		
		// Clears every slot, then restores the defaults into the existing settings array and links
		// it back as record -1.
		for(int index = records.length - 1; index >= 0; records[index--] = null);
		for(int index = settings.length - 1; index >= 0; index--)
		{
			settings[index] = defaultSettingFor(index);
		}
		storeRecord(-1, settings, false);
	}

	public final void saveSettings()
	{
		try
		{
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteStream);
			// Writes the same layout that loadSettings reads, and any error drops the save
			// silently.
			dataOutputStream.writeInt(records.length);

			for(int index = 0; index < records.length; index++)
			{
				byte[] recordData;
				if( (recordData = records[index]) == null)
				{
					dataOutputStream.writeInt(0);
				} else
				{
					dataOutputStream.writeInt(recordData.length);
					dataOutputStream.write(recordData);
				}
			}

			writeRecordStore(dataStoreName, byteStream.toByteArray());
		}
		catch(Exception exception)
		{
			// Ignore
		}
	}

	public static byte[] readResource(String resourceName)
	{
		try
		{
			DataInputStream stream;
			stream = new DataInputStream(openResource(resourceName));
			
			int chunkSize;
			// A .raw file starts with a big-endian int length. Any other file is copied byte by
			// byte until end of stream.
			if( (resourceName.endsWith(".raw")) )
			{
				// Raw resources start with their length
				byte[] recordData = new byte[ (chunkSize = stream.readInt()) ];
				stream.readFully(recordData);
				stream.close();
				
				return recordData;
			}
			
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			while( (chunkSize = stream.read()) != -1)
			{
				byteStream.write(chunkSize);
			}
			stream.close();
			
	        return byteStream.toByteArray();
		}
		catch (Throwable exception)
		{
			// Ignore
		}
		
		// Reached on any failure, including a missing resource, because the null stream throws on
		// the first read.
		return null;
	}

	public static InputStream openResource(String resourceName)
	{
		return getResourceStream(resourceName);
	}

	static int getResourceFlags()
	{
		return resourceFlags;
	}

	public static void loadResourceSet(int resourceSet)
	{
		if(resourceSetTable == null)
		{
			resourceSetTable = readResource("/table.raw");
		}
		
		String resourcePath;
		
		// Set 1 maps to "/res.raw", and set n otherwise to "/res" + n + ".raw", for example
		// "/res3.raw".
		if(resourceSet == 1)
			resourcePath = "/res.raw";
		else
			resourcePath = (new StringBuffer()).
							append("/res").
							append(resourceSet).
							append(".raw").
							toString();
		
		// Drops the old bundle before reading the new one so both are never held at once.
		unloadResources();

		currentResSet = resourceSet;
		resourceData = readResource(resourcePath);
	}

	public static void unloadResources()
	{
		resourceData = null;
		System.gc();
	}
	
	private static void selectResourceFor(int resourceID)
	{
		int resourceSet = 1;

		// The table holds pairs of resource id and resource set
		for(int index = 0; index < resourceSetTable.length; index += 2)
		{
			if((resourceSetTable[index] & 0xff) == resourceID)
			{
				resourceSet = resourceSetTable[index + 1];
				break;
			}
		}

		if(resourceSet != currentResSet)
		{
			loadResourceSet(resourceSet);
		}
	}
	
	public static DataInputStream findEntryStream(int resourceID)
	{
		try
		{
			selectResourceFor(resourceID);
			// Covers a bundle that was unloaded or failed to load, by reloading the current set or
			// set 1.
			if(resourceData == null)
			{
				int resourceSet = 1;
				if(currentResSet != 0)
				{
					resourceSet = currentResSet;
				}
				loadResourceSet(resourceSet);
			}
			
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(resourceData));
			
			// Bundle layout: one count byte, then count 10-byte entries, each an ID byte, a flags
			// byte, a big-endian int offset and a big-endian int size. Entry data follows the
			// directory, and each offset counts from the end of the directory.
			int remaining = stream.read() & 0xff;
			int dataOffset = 0;
			int dataSize = 0;
			int flags = 0;
			
			int bytesRead = 0;
			int id;
			do {
				bytesRead++;
				id = stream.readByte() & 0xff;
				
				if (resourceID == id)
				{
					flags = stream.readByte() & 0xff;
					dataOffset = stream.readInt();
					dataSize = stream.readInt();
					break;
				}
				
				// Skips the flags, offset and size of a non-matching entry.
				skipFully(stream, 9);
			}
			while(bytesRead < remaining);
			
			if(resourceID != id)
			{
				stream = null;
			} else
			{
				// Skip the rest of the 10-byte entry headers and the data before the entry
				skipFully(stream, (remaining - bytesRead) * 10 + dataOffset);
				resourceSize = dataSize;
				resourceFlags = flags;
			}

			return stream;
		}
		catch(Exception exception1)
		{
			// Ignore
		}
		
		return null;
	}

	public static int[] readIntTable(int resourceID)
	{
		byte[] entryBytes;
		if((entryBytes = readEntryBytes(resourceID)) == null)
		{
			return null;
		} else
		{
			// Decodes big-endian ints, so bytes 00 00 01 02 give 258. Trailing bytes beyond a
			// multiple of four are ignored.
			int[] intArray = new int[entryBytes.length >> 2];
			int offset = intArray.length - 1 << 2;
			
			for(int index = intArray.length - 1; index >= 0; index--)
			{
				intArray[index] = ((entryBytes[offset] & 0xff) << 24 | (entryBytes[offset + 1] & 0xff) << 16 | (entryBytes[offset + 2] & 0xff) << 8 | entryBytes[offset + 3] & 0xff);
				offset -= 4;
			}

			return intArray;
		}
	}

	public static byte[] readEntryBytes(int resourceID)
	{
		try
		{
			if(resourceData != null)
			{
				// This must come before reading the directory because it may swap resourceData for
				// another bundle.
				selectResourceFor(resourceID);
				
				int entryCount = resourceData[0] & 0xff;
				int index = 0;
				
				int position = 1;
				int id;
				int flags;
				int dataOffset;
				int dataSize;
				
				do
				{
					id = resourceData[position] & 0xff;
					flags = resourceData[position + 1] & 0xff;
					dataOffset = (resourceData[position + 2] & 0xff) << 24 | (resourceData[position + 3] & 0xff) << 16 | (resourceData[position + 4] & 0xff) << 8 | resourceData[position + 5] & 0xff;
					dataSize = (resourceData[position + 6] & 0xff) << 24 | (resourceData[position + 7] & 0xff) << 16 | (resourceData[position + 8] & 0xff) << 8 | resourceData[position + 9] & 0xff;
					index++;
					position += 10;
				}
				while(index < entryCount && resourceID != id);
	
				if(resourceID == id)
				{
					resourceFlags = flags;
					byte[] entryData = new byte[dataSize];
		
					// position lies just past the matched entry. The remaining (entryCount -
					// index) entries are skipped, and dataOffset then reaches the data.
					System.arraycopy(resourceData, position + ((entryCount - index) * 10 + dataOffset), entryData, 0, dataSize);
	
					return entryData;
				}
			} else
			{
				DataInputStream resourceStream;
				if((resourceStream = findEntryStream(resourceID)) != null)
				{
					byte[] entryData = new byte[resourceSize];
					resourceStream.readFully(entryData);
					resourceStream.close();
					
					return entryData;
				}
			}

			// Used when the bundle has no entry with this ID: the entry is loaded from its own
			// length-prefixed file instead.
			return readResource(resourcePath(resourceID, "raw"));
		}
		catch(IOException ioException)
		{
			return null;
		}
	}

	public static int nextRandom(int limit)
	{
		// Linear congruential step; the seed simply wraps on overflow.
		randomSeed = randomSeed * 1091289595L + 2542161L;
		return (int)((randomSeed >> 16 & 0xffffL) * limit / 0x10000L);
	}

	/**
	 * Start or resume application.
	 */
	public void startApp()
	{
		// On a resume the existing canvas is reused; only a first start builds it and sets the
		// display.
		if ( canvas != null )
		{
			canvas.startThread();
			canvas.showNotify();
			
			return;
		}

		try
		{
			canvas = createCanvas();
		}
		catch ( Exception exception )
		{
			// If the canvas can't be created, the MIDlet ends.
			notifyDestroyed();
			return;
		}

		display = Display.getDisplay( this );
		display.setCurrent( canvas );

		canvas.startThread();
		canvas.setMode(4096);
	}

	/**
	 * Pause the application.
	 */
	public void pauseApp()
	{
		if ( canvas != null )
		{
			// Sounds are released on pause, and a resume only restarts the thread and calls
			// showNotify.
			canvas.hideNotify();
			canvas.releaseAllSounds();
		}
		
		notifyPaused();
	}

	/**
	 * Stores the saved value and the settings before the application exits.
	 */
	public void destroyApp( boolean conditional )
	{
		canvas.hideNotify();
		canvas.stopThread();
		
		try
		{
			// Stored little-endian to match the decoding in loadSettings, and saved before
			// saveSettings so it goes into the same blob.
			storeRecord(-2, new byte[] { (byte) canvas.savedValue,  (byte) (canvas.savedValue >> 8) }, false);
			saveSettings();
			canvas.pauseSounds();
		}
		catch (Exception e) {
			// Ignore
		}

		canvas = null;
		notifyDestroyed();
	}
	
	public final byte defaultSettingFor(int index)
	{
		if(index == 5)
			return 1;
		else
			return defaultSetting(index);
	}
	
	public final String getLocalizedString(int stringID)
	{
		if(localizedStrings == null)
		{
            try
            {
            	if(locale == null)
            	{
            		// The locale comes from the platform property when it is absent, or "" when
            		// that property is absent, and it is lowercased.
            		if((locale = System.getProperty("microedition.locale")) == null)
            		{
            			locale = "";
            		}
            		locale = locale.toLowerCase();
            	}
            	
            	selectIniFile();

            	DataInputStream stream;
            	int val = 4;
            	// The ini file starts with an int language count. Each language then has a UTF
            	// code (a two-byte length plus bytes) and an int absolute offset of its table.
            	int languageCount = (stream = new DataInputStream(openResource(iniPath))).readInt();  
            	int languageIndex = 0;
            	
            	// Find the string table matching the locale
            	
            	String string;
            	int tableOffset;
            	do
            	{
            		string = (stream.readUTF());
            		tableOffset = (stream.readInt());
            		// val tracks bytes consumed from the file start, beginning with the 4-byte
            		// count. It counts one byte per character, which equals readUTF's byte count
            		// for ASCII codes.
            		val += 4 + string.length() + 2;
            	} while (++languageIndex < languageCount && !locale.startsWith(string));

            	skipFully(stream, tableOffset - val);
            	
            	int stringCount = stream.readInt();
            	// The second header int is read only to advance past it.
            	stream.readInt();
            	
            	localizedStrings = new String[stringCount];
            	stringKeys = new int[stringCount];
            	
            	// Each table entry is an int key followed by a UTF string.
            	for(int index = 0; index < stringCount; index++)
            	{
            		stringKeys[index] = (stream.readInt());
            		localizedStrings[index] = (stream.readUTF());
            	}
            	
            	stream.close();
            }
           	catch(Exception exception)
            {
           		// Ignore
            }
		}
		
		int keyIndex = -1;
		
		// Binary search algorithm
		
		int low = 0;
		int mid = 0;
		// A failed search returns null rather than a fallback string.
		int high = stringKeys.length - 1;
		
		while (low <= high) {
			mid = (low + high) >> 1;
	        if (stringID == stringKeys[mid]) {
	            keyIndex = mid;
	            break;
	        }

	        if (stringID > stringKeys[mid]) {
	            low = mid + 1;
	        } else if (stringID < stringKeys[mid]) {
	            high = mid - 1;
	        }
		}
		
		if(keyIndex != -1)
			return localizedStrings[keyIndex];
		else
			return null;
	}
	
	static String checkResourceExists(String resourceName)
	{
		if(openResource(resourceName) != null)
			return resourceName;
		else
			return null;
	}
	
	public final void setLocale(String newLocale)
	{
		locale = newLocale;
		// Clearing the cache makes the next getLocalizedString reload using newLocale, which is
		// used as given without lowercasing.
		localizedStrings = null;
		stringKeys = null;
	}
	
	public final void selectIniFile()
	{
		
		// Tries the full locale, then its first two characters, then the default file. iniPath
		// ends up null if none exists.
		if((iniPath = checkResourceExists((new StringBuffer()).
				append("/sr_").
				append(locale).
				append(".ini").
				toString())) != null)
			return;
		if(locale.length() > 2 && (iniPath = checkResourceExists((new StringBuffer()).
				append("/sr_").
				append(locale.substring(0, 2)).
				append(".ini").
				toString())) != null)
			return;
		if((iniPath = checkResourceExists("/sr.ini")) != null)
			return;
	}

	public static Image createImage(int resourceID)
		throws IOException
	{
		byte rawImage[];
		// Decodes the entry's bytes with the platform image decoder.
		return Image.createImage(rawImage = readEntryBytes(resourceID), 0, rawImage.length);
	}

	public final GameScreen createCanvas()
		throws IOException
	{
        return new GameScreen(this);
	}
}
