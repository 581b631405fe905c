/*
 * Keeps game data in app-private files: a main file whose first byte is the record count, and one
 * file per record, named after the store with an underscore and the id, holding an id byte, a
 * 4-byte big-endian length and the data. open creates the main file with a zero count when it
 * cannot be read. addRecord and setRecord re-read the count, write a record file, then rewrite the
 * main file. getRecord reads only record 1 back. The instance fields hold the values of the last
 * read or write.
 */
package javax.microedition.rms;

import android.content.Context;
import android.util.Log;

import com.dorverel.app.AppContext;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class RecordStore
{
	private String fileName = null;
	private int recordCount = 0;
	/**
	 * Set by addRecord to the id it writes; getRecord overwrites it with the id byte read from
	 * record 1's file.
	 */
	private int nextRecordId = 0;

	/**
	 * Length of the last record written or read.
	 */
	private int recordSize = 0;

	private static int readInt (FileInputStream stream) throws IOException
	{
		byte buffer[] = new byte[4];
		for (int i = 0; i < buffer.length; i ++ ) 
		{
			// At end of file read returns -1, which the cast turns into 0xFF, so a short file
			// yields 0xFF bytes rather than an exception.
			buffer[i] = (byte)stream.read();
		}
		// Decodes big-endian, for example bytes 00 00 01 2C give 300, the layout that writeRecord
		// produces.
		return ((buffer[0] & 0xFF) << 24)
			| ((buffer[1] & 0xFF) << 16)
			| ((buffer[2] & 0xFF) << 8 )
			| ((buffer[3] & 0xFF));
	}
	
	/**
	 * Wraps the private constructor and, on failure, throws a fresh RecordStoreNotFoundException
	 * through rethrow, so callers need no throws clause.
	 */
	public static RecordStore open(String name)
	{
		RecordStore record = null;
		RecordStoreNotFoundException exception = null;
		try{
			record = new RecordStore(name);
		}
		catch(RecordStoreNotFoundException e) {
			if(AppContext.debug)
				Log.e("RMS WRAPPER", "RecordStoreNotFoundException Thrown");
			exception = new RecordStoreNotFoundException();			
		}
		
		if (exception != null) {
			if(AppContext.debug)
				Log.e("RMS WRAPPER", "RecordStoreNotFoundException Thrown to GAME");
			throw rethrow(exception);
		}
		return record;
	}

	/** Throws a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// At the call site T is inferred as RuntimeException and the cast is erased, so the
		// checked exception passes the compiler and is thrown unchanged; the return type lets
		// callers write throw rethrow(...).
		throw (T) thrown;
	}

	@SuppressWarnings("unused")
	private void writeRecord (int id, byte data[], int dataSize) 
		throws IOException 
	{
		FileOutputStream fos = null;
		try 
		{
			fos = AppContext.getContext().openFileOutput(fileName + "_" + id, 
					Context.MODE_PRIVATE);			
			// Only the low 8 bits of the id are stored, so an id of 256 is written as 0.
			fos.write(id);
			
			byte b[] = new byte[4];
			recordSize = dataSize;
			// Writes the size big-endian, for example 300 becomes 00 00 01 2C, matching readInt.
			b[0] = (byte) (recordSize >> 24);
			b[1] = (byte) (recordSize >> 16);
			b[2] = (byte) (recordSize >> 8);
			b[3] = (byte) recordSize;
			fos.write(b);
			fos.write(data,0,dataSize);	
		} 
		catch (Exception e) 
		{
			throw e;
		}
		finally 
		{
			if (fos != null) 
			{
				try 
				{
					fos.close();
				}
				catch (IOException e) 
				{
				}
			}
		}
	}

	private void readRecordCount () throws IOException 
	{
			FileInputStream fis; 
			fis = AppContext.getContext().openFileInput(fileName);
			// The count is a single byte, 0 to 255; an empty file reads -1, which is clamped to 0.
			recordCount = fis.read();
			
			if (recordCount < 0)
				recordCount = 0;
			
			fis.close();
	}

	public final int getNumRecords() throws RecordStoreIOException 
	{
		try 
		{
			readRecordCount();
		}
		catch (Exception e) 
		{
			// Any failure, including a missing main file, is reported as an IO exception.
			throw new RecordStoreIOException ((byte) 0);
		}

		return recordCount;
	}

	private RecordStore(String name) throws RecordStoreNotFoundException
	{
		// openFileInput and openFileOutput reject names that contain a path separator, so each '/'
		// is replaced.
		fileName = name.replace('/', 'S');
		
		FileInputStream fis=null;
		
	 	try 
		{
			fis = AppContext.getContext().openFileInput(fileName);
			
			// The cast makes counts above 127 negative, and an empty file gives -1 here, with no
			// clamping as in readRecordCount.
			recordCount = (byte) fis.read();	
			fis.close();
		}
	 	catch (Exception e1) 
		{ 	 		
			FileOutputStream fos = null;
			
			try
			{
				fos = AppContext.getContext().openFileOutput(fileName, 
						Context.MODE_PRIVATE);	
				
				// A missing or unreadable main file is created holding one zero byte, meaning no
				// records; if that also fails, the constructor throws not-found.
				fos.write(0);
				recordCount = 0;
				fos.close();
			}
			catch (Exception e2)
			{				
				if (AppContext.debug)
					Log.e ("RECORDSTORE ERROR:", "openRecordStore FAILED");
				throw new RecordStoreNotFoundException();
			}
			if (AppContext.debug)
				Log.d("Recordstore: ", "File doesnt exist. creating one.");
		}
	}
	
	/**
	 * Uses the fixed name game2.sav, and a failure to create it is only logged, never thrown.
	 */
	private RecordStore()
	{
		fileName = new String("game2.sav");
						
		FileInputStream fis=null;
		
	 	try 
		{
			fis = AppContext.getContext().openFileInput(fileName);
			
			recordCount = (byte) fis.read();	
			fis.close();
		}
	 	catch (Exception e1) 
		{ 
		 		
			FileOutputStream fos = null;
			
			try {
				fos = AppContext.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
			
				fos.write(0);
				recordCount = 0;
				fos.close();
			}
			catch (Exception e2) {
				
				if (AppContext.debug)
					Log.e ("RECORDSTORE ERROR:", "openRecordStore FAILED");
			}
			if (AppContext.debug)
				Log.d("Recordstore: ", "File doesnt exist. creating one.");
		}
	}
	
	/**
	 * Returns the new record id, or 0 when the main file cannot be read; a failed write throws.
	 */
	public final int addRecord(byte data[], int length) throws RecordStoreIOException
	{
		FileOutputStream fos = null;
		
		try {
			readRecordCount ();
		} 
		catch (Exception e1) {		
			if (AppContext.debug)
				Log.e("RecordStore ERROR", "the game is trying to do a addRecord on a non existing file!!");
		    return 0;
		}
		
		try {
			// The new id follows the stored count, for example a count of 2 writes the record file
			// with suffix _3.
			nextRecordId = recordCount + 1;
			// Gravar recorde
			writeRecord (nextRecordId, data, length);
			
			// Opening with MODE_PRIVATE truncates the main file, so it is opened only once the
			// record is written, and the new count must be written before close or it is lost.
			fos = AppContext.getContext().openFileOutput(fileName, 
					   Context.MODE_PRIVATE);
			
			// Gravar nova contagem de recordes
			fos.write(recordCount+1);
		}
		catch (Exception e1)
		{
			if (AppContext.debug)
				Log.e("RECORDSTORE ERROR:", "addRecord FAILED");
			throw new RecordStoreIOException();
		} 
		finally {
			if (fos != null) {
				try {
					fos.close();
				}
				catch (IOException e) {
				}
			}
		}
		// The cached count is updated only after both files have been written.
		recordCount = nextRecordId;
		return nextRecordId;
	}
	
	/**
	 * Always overwrites record 1 and keeps the count as it is; it does nothing when there is no
	 * record yet, and a failed write throws.
	 */
	public final void setRecord(byte data[], int length) throws RecordStoreIOException
	{
		FileOutputStream fos = null;
		
		try {
			try {
				readRecordCount ();
				// With no records it returns without writing anything, so the first record has to
				// come through addRecord.
				if (recordCount <= 0) {
					if (AppContext.debug)
						Log.e("RecordStore ERROR", "There are no records on the file. please use AddRecord to add the first record.");
					return;
				}
		 	} 
			catch (Exception e1) {		
				if (AppContext.debug)
					Log.e("RecordStore ERROR", "the game is trying to do a setRecord on a non existing file!!");
			    return;
		    }
		
			try {
				// Opening truncates the main file, which then gets the same count back before
				// record 1 is rewritten.
				fos = AppContext.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
				// Gravar nova contagem de recordes
				fos.write(recordCount);
				// ATENCAO: este RMS so suporta 1 registro
				// Gravar recorde
				writeRecord(1, data, length);
			}
			catch (Exception e1)
			{
				throw e1;
			} 
			finally {
				if (fos != null) {
					try {
						fos.close();
					}
					catch (Exception e) {
					}
				}
			}
		}
		catch (Exception e1)
		{
			if (AppContext.debug)
				Log.e("RECORDSTORE ERROR", "setRecord: writting to a file FAILED");
			throw new RecordStoreIOException();
		}
	}
	
	public final byte[] getRecord()
	{
		byte record[] = null;
		FileInputStream fis = null; 
		
		try {
			fis = AppContext.getContext().openFileInput(fileName + "_" 
					+ 1);
			nextRecordId = (byte) fis.read();
			recordSize = readInt(fis);
			// A corrupt or truncated file can decode a negative size, for example FF FF FF FF
			// gives -1, and the allocation then throws into the catch below.
			record = new byte [recordSize];
			fis.read(record,0, recordSize);
			fis.close();
		}
		catch (Exception e1) {
			if (AppContext.debug)
				Log.e("RECORDSTORE ERROR:", "getRecord FAILED");
			record = null;
			try {
				if (fis != null)
					fis.close();
			}
			catch (IOException e) {
			}
		}
		    			
		// The result is null on any failure, including when no record 1 file exists.
		return record;
	}
	
}
