/*
 * Writes whole strings to, and reads them back from, app-private files through the given context.
 * All exceptions are swallowed. A failed write leaves no sign, and a failed read returns null.
 * Both directions use the platform default charset.
 */
package com.lannotec.doodleclock.helper;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

public class FileOperations {

	private Context mContext;

	public FileOperations(Context context) {
		super();
		this.mContext = context;
	}

	public void writeFile(String strToWrite, String strFileName) {

		// MODE_PRIVATE replaces any existing content, and try-with-resources closes the stream.
		try (FileOutputStream outputStream = mContext.openFileOutput(
				strFileName, Context.MODE_PRIVATE)) {
			outputStream.write(strToWrite.getBytes());

		} catch (Exception e) {

		}

	}

	public String readFile(String strFileName) {

		// Remains null if the file is missing or unreadable, whereas an empty file yields "".
		String ret = null;

		try (FileInputStream inputStream = mContext.openFileInput(strFileName)) {

			InputStreamReader inputStreamReader = new InputStreamReader(
					inputStream);
			BufferedReader bufferedReader = new BufferedReader(
					inputStreamReader);
			String receiveString = "";
			StringBuilder stringBuilder = new StringBuilder();

			// Lines are joined without their line breaks.
			while ((receiveString = bufferedReader.readLine()) != null) {
				stringBuilder.append(receiveString);
			}

			ret = stringBuilder.toString();
		} catch (Exception e) {

		}
		return ret;
	}

}
