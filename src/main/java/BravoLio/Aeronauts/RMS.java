/*
 * Keeps int and byte[] records in one static in-memory table and mirrors it to the activity's
 * private SharedPreferences. load() copies every stored entry into the table, turning strings back
 * into byte arrays. put and the getters touch only the table, so nothing reaches storage until
 * save() or saveSingle() writes entries back: ints as ints, byte arrays as Base64 strings.
 */
package BravoLio.Aeronauts;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.Hashtable;

/**
 * The game's record store: int and byte[] values by key, kept in memory and written to the
 * activity's private preferences, the store Aeronauts.getAppProperty reads.
 */
public class RMS {
	/**
	 * Shared by every caller of the class; keys are Strings and values are Integer or byte[].
	 */
	private static Hashtable values = new Hashtable();

	private static SharedPreferences store() {
		return Setup.instance.getPreferences(Context.MODE_PRIVATE);
	}

	/**
	 * Reads every stored record. False when nothing was stored yet.
	 */
	public static boolean load() {
		java.util.Map all = store().getAll();
		for (Object key : all.keySet()) {
			Object value = all.get(key);
			if (value instanceof String) {
				// write() stores every byte[] as a Base64 string, so any string found here is
				// decoded back to bytes; int entries arrive as Integer and pass unchanged.
				value = Base64.decode((String) value, Base64.DEFAULT);
			}
			values.put(key, value);
		}
		return !all.isEmpty();
	}

	public static void put(String key, int value) {
		values.put(key, Integer.valueOf(value));
	}

	public static void put(String key, byte[] value) {
		values.put(key, value);
	}

	public static int getAsInteger(String key) {
		// A missing key unboxes null and throws NullPointerException; a byte[] record throws
		// ClassCastException.
		return ((Integer) values.get(key)).intValue();
	}

	public static byte[] getAsData(String key) {
		return (byte[]) values.get(key);
	}

	public static void save() {
		SharedPreferences.Editor editor = store().edit();
		for (Object key : values.keySet()) {
			write(editor, (String) key);
		}
		editor.commit();
	}

	public static void saveSingle(String key) {
		SharedPreferences.Editor editor = store().edit();
		write(editor, key);
		editor.commit();
	}

	private static void write(SharedPreferences.Editor editor, String key) {
		Object value = values.get(key);
		if (value instanceof Integer) {
			editor.putInt(key, ((Integer) value).intValue());
		} else if (value != null) {
			editor.putString(key, Base64.encodeToString((byte[]) value, Base64.NO_WRAP));
		}
	}
}
