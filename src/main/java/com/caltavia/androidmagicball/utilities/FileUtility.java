/*
 * Provides static helpers to read raw resources and assets as text or bytes, serialize objects and
 * strings to app-private files, and copy assets or streams to disk. Many helpers catch exceptions
 * and signal failure through null, "" or by doing nothing, so callers must check return values.
 * copyFdToFile, streamToFile, readRawToByteBuffer and toByteArray throw IOException instead. The
 * text readers and writers use the platform default charset, which is UTF-8 on Android, so strings
 * written by saveString read back the same through loadString.
 */
package com.caltavia.androidmagicball.utilities;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public  final class FileUtility {
	public static String readRawTextFile(Context ctx, int resId)
	{
	    InputStream inputStream = ctx.getResources().openRawResource(resId);
	    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	    try {
	        // Copies one byte at a time until read returns -1 at the end of the stream.
	        for(int i = inputStream.read(); i != -1; i = inputStream.read()) {
				byteArrayOutputStream.write(i);
			}
			inputStream.close();
		} catch (IOException e) {
			// Returns null on read failure, while readAssetText returns "" for the same case;
			// callers must handle each one differently.
			return null;
		}
	    return byteArrayOutputStream.toString();
	}
	
	public static String readAssetText(Context ctx, String assetName) {
		InputStream inputStream;
		try {
			inputStream = ctx.getAssets().open(assetName);
		} catch (IOException e1) {
			e1.printStackTrace();
			return "";
		}
	    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	    try {
	        for(int i = inputStream.read(); i != -1; i = inputStream.read()) {
				byteArrayOutputStream.write(i);
			}
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	    return byteArrayOutputStream.toString();
	}
	
	public static Object loadObject(Context ctx, String filename) {
		// try-with-resources closes the file stream. A missing file throws FileNotFoundException,
		// which is caught here, so the caller gets null.
		try (FileInputStream fis = ctx.openFileInput(filename)) {
			if (fis != null) {
				ObjectInputStream is = new ObjectInputStream(fis);					
				return is.readObject();
			}
		}	catch (Exception e) {
		    // Uses the file name in the log tag and falls back to the exception's class name when
		    // it has no message.
		    Log.w(FileUtility.class.getSimpleName() + ".loadObject('" + filename + "')", e.getMessage() != null?e.getMessage():e.getClass().getSimpleName());
		    e.printStackTrace();
		}
		return null;
	}
	
	public static void saveObject(Serializable data, Context ctx, String filename) {
		try {
			// Without MODE_APPEND, the existing file is replaced rather than extended.
			FileOutputStream fos = ctx.openFileOutput(filename, Context.MODE_PRIVATE); 
			if (fos != null) {
				ObjectOutputStream os = new ObjectOutputStream(fos);
				os.writeObject(data);
				os.close();
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same serialization as above, but to any absolute path instead of the app-private files
	 * directory.
	 */
	public static void saveObject(Serializable data, String fullPath) {
		try {
			FileOutputStream fos = new FileOutputStream(fullPath); 
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(data);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	public static String loadString(Context ctx, String filename) {
		try {
			FileInputStream fis = ctx.openFileInput(filename);
			if (fis != null) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();			
				int nRead;
				byte[] bData = new byte[1024];

				// Reads in 1024-byte chunks and writes only the nRead bytes actually filled on
				// each pass.
				while ((nRead = fis.read(bData, 0, bData.length)) != -1) {
				  buffer.write(bData, 0, nRead);
				}
				String rez = new String(buffer.toByteArray());
				fis.close();
				buffer.close();
				return rez;				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static void saveString(String data, Context ctx, String filename) {
		try {
			FileOutputStream fos = ctx.openFileOutput(filename, Context.MODE_PRIVATE); 
			fos.write(data.getBytes());
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies each entry listed under the asset directory into the target directory, creating the
	 * target directory first. Each entry is opened with its own try block, so one entry that
	 * cannot be opened as a descriptor, such as a compressed asset or a subdirectory, is logged
	 * and the loop continues with the rest.
	 */
	public static void copyAssetsDirContentToPath(Context ctx, String assetsDirAssetName, String targetDirPath, boolean bOverwriteExisting) {
		 AssetManager assetManager = ctx.getAssets();		 
		 String[] files = null;
		 try {
			 files = assetManager.list(assetsDirAssetName);
		 } catch (IOException e) {
			 e.printStackTrace();
			 return;
		 }
		 
		 File f = new File(targetDirPath);
		 f.mkdirs();
		 		 
		 for (String filename : files) {
			 try (AssetFileDescriptor afd = assetManager.openFd(assetsDirAssetName + File.separator + filename)) {
				 File outFile = new File(targetDirPath + File.separator + filename);
				 // Leaves existing files alone unless overwriting is requested.
				 if (!outFile.exists() || bOverwriteExisting) {
					 outFile.createNewFile();
					 // The asset is a slice of the packed app file; its stream reads only that slice.
					 streamToFile(afd.createInputStream(), outFile.getPath());
				 }																	
			}
			 catch (IOException e) {
				 e.printStackTrace();
			 }
		 }
	}
	
	public static void copyFdToFile(FileDescriptor src, File dst) throws IOException {
	    FileChannel inChannel = new FileInputStream(src).getChannel();
	    FileChannel outChannel = new FileOutputStream(dst).getChannel();
	    try
	    {
	        // Copies from position 0 up to the source's size as measured at call time.
	        inChannel.transferTo(0, inChannel.size(), outChannel);
	    }
	    finally
	    {
	        if (inChannel != null)
	            inChannel.close();
	        if (outChannel != null)
	            outChannel.close();
	    }		
	}
	
	 /**
	  * Writes in 1024-byte chunks. The input stream is not closed here, so closing it stays with
	  * the caller.
	  */
	 public static void streamToFile(InputStream in, String outputFile) throws IOException {	     
	      FileOutputStream out = new FileOutputStream(outputFile);
	      byte[] data = new byte[1024];
	      int count = -1;
	      while((count = in.read(data, 0, 1024)) != -1)
	        out.write(data, 0, count);	      
	      out.close();	    
	 }
	 /**
	     * Return true if application SD card is inserted and ready to use
	     */
	    public static boolean isSdCardPresent() {
	    	// True only for a read-write mount; a read-only mount reports a different state and
	    	// gives false.
	    	return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	    }

	public static ByteBuffer readRawToByteBuffer(Context context, int resId) throws IOException {
		try (InputStream input = context.getResources().openRawResource(resId)) {
			// Loads the whole resource into memory. The wrapped buffer starts at position 0 with
			// capacity equal to the resource length, which PhrasePlayer passes to BASS as the data
			// length.
			return ByteBuffer.wrap(toByteArray(input));
		}
	}

	public static byte[] toByteArray(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while (-1 != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
		}
		return output.toByteArray();
	}
}
