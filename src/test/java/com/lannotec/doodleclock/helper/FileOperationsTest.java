/*
 * Checks that reading a stored file closes its stream. A ContextWrapper hands out input streams
 * that set the closed flag on close. The test writes a small feed through FileOperations and reads
 * it back.
 */
package com.lannotec.doodleclock.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileOperationsTest {

	private boolean closed;

	/** The app's files, with a note of whether the last file read was closed. */
	private final ContextWrapper files = new ContextWrapper(RuntimeEnvironment.getApplication()) {
		@Override
		public FileInputStream openFileInput(String name) throws FileNotFoundException {
			// Reset on every open, so the flag reflects only the stream of the most recent read.
			closed = false;
			return new FileInputStream(getFileStreamPath(name)) {
				@Override
				public void close() throws IOException {
					closed = true;
					super.close();
				}
			};
		}
	};

	@Test
	public void aReadFileIsClosed() {
		FileOperations fo = new FileOperations(files);
		fo.writeFile("<rss>\n<channel/>\n</rss>", "doodlexml");

		// The line breaks written are gone from what is read back, so this also pins down that
		// readFile joins lines without separators.
		assertEquals("<rss><channel/></rss>", fo.readFile("doodlexml"));
		assertTrue(closed);
	}
}
