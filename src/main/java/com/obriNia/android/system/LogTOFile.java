/*
 * Writes timestamped text lines to numbered files in external storage on one background thread.
 * instance() lazily creates the single object and starts its thread. log() appends to m_list under
 * LIST_LOCK and wakes the writer. The writer takes messages in arrival order and writes each to
 * pushLog<N>.txt, moving to the next number after 200 successful writes.
 */
package com.obriNia.android.system;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LogTOFile implements Runnable {
	private static final Object LIST_LOCK = new Object();

	private List<String> m_list = new ArrayList<String>();
	private static LogTOFile m_log2File = null;
	
	public static synchronized LogTOFile instance() {
		if(m_log2File == null) {
			m_log2File = new LogTOFile(); 
			new Thread(m_log2File).start();
		}
		
		return m_log2File;
	}
	
	public void log(String str) {
		String msg = Calendar.getInstance().getTime().toString() + " # " + str + "\r\n";
		
		try {
			synchronized (LIST_LOCK) {
				m_list.add(msg);
				LIST_LOCK.notifyAll();
			}
		} catch (Exception e) {
		}
	}
	
	private LogTOFile() {
	}

	@Override
	public void run() {
		File log2File = null;
		FileOutputStream out = null;
		int recordCount = 0;
		int fileNum = 0;
		
		// The starting file number is the count of entries in the external storage root, or 0 if
		// listing it fails.
		try {
			File startPath = Environment.getExternalStorageDirectory();
			File [] files = startPath.listFiles();
			fileNum = files.length;
			files = null;
		} catch (Exception e) {
		}
		
		String aMsg = "";
		while (true)
		{
			// A message that failed to write is still in aMsg, so the queue is skipped and the
			// same message is retried.
			if (aMsg.length() <= 0) {
				try {
					synchronized (LIST_LOCK) {
						int nMsg = m_list.size();
						if (nMsg <= 0)
						{
							// After wait returns, aMsg is still empty, so the loop runs again and
							// rechecks the queue.
							LIST_LOCK.wait();
						} else {
							aMsg = m_list.get(0);
							m_list.remove(0);
						}
					}
				} catch(Exception e) {
				}
			}
			
			if (aMsg != null && aMsg.length() > 0)
			{
				try 
				{
					if (log2File == null) {
						
						log2File = new File(Environment.getExternalStorageDirectory(), "pushLog" + fileNum + ".txt");
						
						if(!log2File.exists()) {
							log2File.createNewFile();
						}
						
						// FileOutputStream(File) opens the file from its start, replacing any
						// earlier contents of a file with that name.
						out = new FileOutputStream(log2File);
					}

					out.write(aMsg.getBytes());
					out.flush();
					
					aMsg = "";
					// only successfully written records count towards the file rotation
					recordCount++;
				} catch(Exception e) 
				{
					if (out != null)
					{
						try { out.close(); } catch(Exception e1) { }
						out = null;
					}
					
					if (log2File != null)
					{
						log2File = null;
					}
				}
				
				if (recordCount >= 200) {
					fileNum++;
					recordCount = 0;
					
					if (out != null)
					{
						try { out.close(); } catch(Exception e) { }
						out = null;
					}
					
					if (log2File != null)
					{
						log2File = null;
					}
				}
			}
		}
	}

}
