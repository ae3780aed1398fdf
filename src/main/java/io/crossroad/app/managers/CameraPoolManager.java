/*
 * Keeps a queue of picture URIs in an app-private file, one URI per line, each ending in "\r\n".
 * appendNewPicture adds a line while holding a lock on the file's channel. getPicture takes the
 * same lock, reads every line, deletes the file and returns the lines, which empties the queue.
 * I/O errors are printed and swallowed; on failure getPicture returns an empty list.
 */
package io.crossroad.app.managers;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class CameraPoolManager {
	private static final String POOL_FILE = "CameraPoolFile";

	public void appendNewPicture(Context context, String uri){
		try {
			// MODE_APPEND keeps earlier entries, and openFileOutput creates the file if it is
			// absent.
			FileOutputStream fos = context.openFileOutput(POOL_FILE, Context.MODE_PRIVATE | Context.MODE_APPEND);
			FileLock lock = fos.getChannel().lock();
			if (lock != null) {
				BufferedOutputStream buf = new BufferedOutputStream (fos);
				// The "\r\n" terminator is what readLine in getPicture splits on.
				String output = uri + "\r\n";
				buf.write(output.getBytes(Charset.forName("UTF-8")));
				lock.release();
				buf.close();
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public List<String> getPicture(Context context){
		List<String> list;

		try {
			// Makes sure the file exists so openFileInput below does not fail on a first call.
			createIfNotPresent(context);
			list = new ArrayList<String>();

			// The output stream is only opened to hold the lock on the pool file while reading it
			FileOutputStream fos = context.openFileOutput(POOL_FILE, Context.MODE_PRIVATE | Context.MODE_APPEND);
			FileLock lock = fos.getChannel().lock();
			if (lock != null) {
				FileInputStream fis = context.openFileInput(POOL_FILE);
				BufferedReader buf = new BufferedReader(new InputStreamReader(fis));

				String input = buf.readLine();
				// Reading ends at end of file or at the first empty line.
				while(input != null && !"".equals(input)) {
					list.add(input);
					input = buf.readLine();
				}

				buf.close();
				fis.close();
				// The file is removed while the lock is still held; the next appendNewPicture
				// recreates it through openFileOutput.
				this.deletePool(context);
				lock.release();
				fos.close();
				return list;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached after a caught exception or a null lock, so callers always get a list and never
		// null.
		list = new ArrayList<String>();
		return list;
	}

	/**
	 * Resolves the pool file inside getFilesDir and throws IOException only when createNewFile
	 * reports failure.
	 */
	private File createIfNotPresent(Context context) throws IOException {
		File file = new File(context.getFilesDir(), POOL_FILE);
		if(!file.exists()) {
			if (!file.createNewFile()){
				throw(new IOException("CameraPoolFile could not be created"));
			}
		}
		return file;
	}

	/**
	 * The result of delete is not checked.
	 */
	private void deletePool(Context context){
		File folder = context.getFilesDir();
		File pool = new File(folder, POOL_FILE);
		if (pool !=null && pool.exists()) {
			pool.delete();
		}


	}
}
