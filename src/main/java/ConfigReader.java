/*
 * Loads a line-based resource into a table keyed by each line's leading integer, then copies the
 * settings the game uses into public static fields, which stay false or 0 until loadConfig
 * succeeds. Lookups go through rawField, which splits a stored line on commas and remembers the
 * last record it fetched. The table is dropped once the fields are filled, so every later lookup
 * answers absent.
 */
import java.io.InputStream;
import java.util.Hashtable;

/**
 * boxal.inf text reader: one comma-separated record per line, keyed by its first field
 */
public final class ConfigReader {

	public static boolean fixedFrameDelay = false;
	public static int frameDelay = 0;
	
	public static boolean pauseOnPaintGap = false;
	public static int paintGapLimit = 0;
	
	public static boolean musicEnabled = false;

	public static boolean customScreenSize = false;
	
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	
	public static boolean customSoftKeys = false;
	public static int leftSoftKeyCode = 0;
	public static int rightSoftKeyCode = 0;
	
	public static boolean volumeControl = false;
	public static int volumeLevel = 0;
	
	public static boolean prefetchSounds = false;
	public static boolean deallocateOnStop = false;
	public static boolean closeOnStop = false;
	public static boolean loopForever = false;
	public static boolean landscape = false;
	public static boolean scaleImages = false;

	public static boolean portraitLock = false;
	
	public static boolean portraitOnly = false;
	public static boolean ignoreSoftKeyCodes = false;
	public static boolean pauseOnSuspend = false;
	
	/**
	 * Maps an Integer key to its whole trimmed line; null outside a load, which makes every
	 * accessor report absent.
	 */
	private static Hashtable records = null;
	/**
	 * Last record fetched, so the run of intValue calls on key 41 does one table lookup; -1 means
	 * nothing is cached.
	 */
	private static int cachedKey = -1;
	private static String cachedLine;
	
	static boolean strictMode = false;

	/**
	 * Reads boxal.inf in root directory and initializes
	 */
	public static boolean loadConfig() {

		String fileName = "/boxal.inf";
		boolean result = false;
		int next = 0;
		InputStream stream = null;
		
		try {
			// A leading slash names the resource from the root of the class path; a missing file
			// returns false before the table is built.
			if ((stream = fileName.getClass().getResourceAsStream(fileName)) == null) {
				closeOnStop = false;
				System.out.println("no stream");
				return false;

			}
			try {
				StringBuffer data = new StringBuffer();
				records = new Hashtable();
				next = 0;
				char c;				
				// Bytes are read one at a time and cast straight to char, so no character decoding
				// happens; only a newline ends a record, so text after the last newline is
				// dropped.
				for(;;){
					next = stream.read();
					if(next == -1)
						break;
					c = (char)next;
					if(c == '\n'){
						int index = -1;
						String s = data.toString().trim();
						index=s.indexOf(',');
						// The line is trimmed, so a line with no comma is all key: "12" and "12\r"
						// both parse as 12. An empty line is skipped.
						if(index == -1)
							index=s.length();
						if(s.length() > 0)
							records.put(new Integer(Integer.parseInt(s.substring(0, index))),s);
						data.delete(0,data.length());
					}
					else{
						data.append(c);
					}
				}
				stream.close();
				strictMode = hasValue(278);
				ignoreSoftKeyCodes = hasValue(277);
				hasValue(1);
				fixedFrameDelay = hasValue(2);
				frameDelay = intValue(2,1);
				
				pauseOnPaintGap = hasValue(11);
				paintGapLimit = intValue(11,1);
				
				musicEnabled = hasValue(12);
				hasValue(13);
				hasValue(14);
				customScreenSize = hasValue(21);
				screenWidth = intValue(21,1);
				screenHeight = intValue(21,2);
				scaleImages = hasValue(223);
				hasValue(22);
				hasValue(25);
				hasValue(26);

				hasValue(28);
				customSoftKeys = hasValue(41);

				leftSoftKeyCode = intValue(41,1);
				rightSoftKeyCode = intValue(41,2);
				intValue(41,3);
				intValue(41,4);
				intValue(41,5);
				intValue(41,6);
				intValue(41,7);
				intValue(41,8);
				intValue(41,9);
				intValue(41,10);
				intValue(41,11);
				intValue(41,12);
				intValue(41,13);
				intValue(41,14);
				intValue(41,15);
				intValue(41,16);
				intValue(41,17);
				intValue(41,18);
				intValue(41,19);
				hasValue(61);
				hasValue(73);
				volumeControl = hasValue(74);
				volumeLevel = intValue(74,1);
				prefetchSounds = hasValue(77);
				hasValue(78);
				deallocateOnStop = hasValue(79);
				closeOnStop  = hasValue(80);
				hasValue(81);
				hasValue(82);
				loopForever = hasValue(83);
				portraitLock = hasValue(131);
				// Portrait only when the field is exactly 1; a missing or empty field gives
				// -999, which leaves it off.
				portraitOnly = intValue(131,1)==1?true:false;
				landscape = hasValue(208);
				pauseOnSuspend = hasValue(213);
				hasValue(231);
				result = true;
				// Dropping the table makes later hasValue and intValue calls return false and
				// -999.
				records = null;
			} catch (Exception e) {
				System.out.println(e.toString());
				stream.close();
			}
		} catch (Exception e) {
			System.out.println(e.toString());

		}
		return result;
	}

	/**
	 * Field 0 is the key text, which is never empty for a stored line, so this is true exactly
	 * when the record exists.
	 */
	private static boolean hasValue(int key){
		if(records == null)
			return false;
		String value;
		if((value = rawField(key,0))!= null){
			if(value.equals(""))
				return false;
			return true;
		}
		return false;
	}
	
	/**
	 * Returns -999 for a missing record, field or empty field; a non-numeric field throws
	 * NumberFormatException, which ends loadConfig with false.
	 */
	private static int intValue(int key, int parameter){
		if(records == null)
			return -999;
		String value;
		if((value = rawField(key,parameter))!= null){
			if(value.equals(""))
				return -999;
			return Integer.valueOf(value).intValue();
		}
		return -999;
	}
	
	/**
	 * Skips parameterIndex commas and returns the trimmed text up to the next comma: for the line
	 * "21, 240 ,320", field 1 is "240", field 2 is "320" and field 3 is null.
	 */
	private static String rawField(int key,int parameterIndex){
		if(records == null)
			return null;
		
		if(cachedKey != key){
			if((cachedLine = (String)records.get(new Integer(key)))== null){
				// cachedLine is now null, so the key is cleared to keep the next call from reusing
				// it.
				cachedKey = -1;
				return null;
			}			
			cachedKey = key;
		}
		int start=-1,end = -1;
		int counter = 0;
		while(counter < parameterIndex){
			start=cachedLine.indexOf(',',start+1);
			if(start == -1)
				return null; // parameter does not exists
			counter++;
		}
		end = cachedLine.indexOf(',',start+1);
		if(end == -1)
			return cachedLine.substring(start+1).trim(); // last field on the line
		return cachedLine.substring(start+1,end).trim();
	}
}
