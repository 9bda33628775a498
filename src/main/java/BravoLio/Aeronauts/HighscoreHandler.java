/*
 * Keeps a ten-row score table, best first, in static arrays that every instance shares. The
 * constructor blanks the rows and then reloads them from the stored record. gotHighscore tests an
 * entry and add inserts it. storeData writes the table back as ten pairs of a UTF name and an int.
 */
package BravoLio.Aeronauts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The ten best Grand Prix scores, best first, kept in RMS under "hs".
 */
public class HighscoreHandler {
	private static final String RMS_HIGHSCORES = "hs";

	static String[] names = new String[10];

	static int[] values = new int[10];

	public HighscoreHandler() {
		for (int i = 0; i < names.length; i++) {
			names[i] = "";
			values[i] = 0;
		}
		byte[] data = RMS.getAsData(RMS_HIGHSCORES);
		if (data != null) {
			try {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
				for (int i = 0; i < names.length; i++) {
					names[i] = dis.readUTF();
					values[i] = dis.readInt();
				}
			} catch (IOException e) {
				// The rows read before the failure stay, and the rest keep their blank values.
				e.printStackTrace();
			}
		}
	}

	/**
	 * True when the points would enter the table, above its last row.
	 */
	public boolean gotHighscore(int points) {
		// A score equal to the last row does not get in.
		return points > values[values.length - 1];
	}

	/**
	 * Puts the entry in its place and moves the lower rows down; the last row drops out.
	 */
	public void add(String name, int points) {
		int pos = 0;
		// An equal score goes below the existing ones. With values 500, 400, 400, adding 400 lands
		// at index 3.
		while (pos < values.length && values[pos] >= points) {
			pos++;
		}
		if (pos == values.length) {
			return;
		}
		for (int i = values.length - 1; i > pos; i--) {
			names[i] = names[i - 1];
			values[i] = values[i - 1];
		}
		names[pos] = name;
		values[pos] = points;
	}

	public void storeData() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bytes);
		try {
			// Writes the same layout the constructor reads, ten rows, all of them, blanks
			// included.
			for (int i = 0; i < names.length; i++) {
				dos.writeUTF(names[i]);
				dos.writeInt(values[i]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		RMS.put(RMS_HIGHSCORES, bytes.toByteArray());
		RMS.saveSingle(RMS_HIGHSCORES);
	}
}
