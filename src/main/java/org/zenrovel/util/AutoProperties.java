/*
 * Keeps a Properties table mirrored in one file. The constructors read the file, and every put,
 * remove or clear rewrites it at once. When the file is absent it is created and, if a seed table
 * was given, filled from it before reading. The typed setters store values as strings through
 * setProperty, which reaches the overridden put and so saves too.
 */
package org.zenrovel.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class AutoProperties extends Properties {
	private File propertiesFile;
	private String comments;
	private Properties pre;
	public File getPropertiesFile() {
		return propertiesFile;
	}
	public AutoProperties(File f) {
		propertiesFile = f;
		load();
	}
	public AutoProperties(File f, Properties pre) {
		propertiesFile = f;
		this.pre = pre;
		load();
	}
	
	
	
	public String getComments() {
		return comments;
	}
	public void setComments(String comments) {
		this.comments = comments;
	}
	public AutoProperties(Properties defaults, File f) {
		// Keys found only in defaults are read by the getters but are never written by store.
		super(defaults);
		propertiesFile = f;
		load();
	}
	public void setBooleanProperty(String key, boolean value) {
		super.setProperty(key, Boolean.toString(value));
	}
	public boolean getBooleanProperty(String key) {
		// Absent keys and any text other than a case-insensitive "true" read as false.
		return Boolean.parseBoolean(super.getProperty(key));
	}
	public boolean getBooleanProperty(String key, boolean defaultValue) {
		final String s = super.getProperty(key);
		if(s == null)
			return defaultValue;
		return Boolean.parseBoolean(s);
	}
	public void setLongProperty(String key, long value) {
		super.setProperty(key, Long.toString(value));
	}
	
	public long getLongProperty(String key) {
		// Throws NumberFormatException when the key is absent from both this table and its
		// defaults, or when its text is not a number.
		return Long.parseLong(super.getProperty(key));
	}
	
	public long getLongProperty(String key, long defaultValue) {
		final String s = super.getProperty(key);
		// The default applies only when the key is missing; malformed text still throws
		// NumberFormatException.
		if(s == null)
			return defaultValue;
		return Long.parseLong(s);
	}
	public void setIntProperty(String key, int value) {
		super.setProperty(key, Integer.toString(value));
	}
	
	public int getIntProperty(String key) {
		return Integer.parseInt(super.getProperty(key));
	}
	
	public int getIntProperty(String key, int defaultValue) {
		final String s = super.getProperty(key);
		if(s == null)
			return defaultValue;
		return Integer.parseInt(s);
	}

	@Override
	public Object put(Object key, Object value) {
		final Object i = super.put(key, value);
		// Saves after each single change, so n calls rewrite the file n times.
		save();
		return i;
	}

	@Override
	public Object remove(Object key) {
		final Object i = super.remove(key);
		save();
		return i;
	}

	@Override
	public void clear() {
		super.clear();
		save();
	}
	
	public void save() {
		FileOutputStream fos = null;
		try {
			 // Truncates and rewrites the whole file. Failures are printed, not thrown, so callers
			 // cannot tell that a save failed.
			 fos = new FileOutputStream(propertiesFile);
			 store(fos, comments);
			 
		 }catch (IOException e) {
			 e.printStackTrace();
		}finally {
			if(fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	public void load() {
		if(!propertiesFile.exists()) {
			try {
				// A failure here is only printed; the read below then fails and is printed too,
				// leaving the table unchanged.
				propertiesFile.createNewFile();
			} catch (IOException e) {
				 e.printStackTrace();
			}
			// Values from pre are used only when the file did not exist; they are saved before the
			// file is read.
			if(pre != null) {
				putAll(pre);
				save();
			}
		}
		FileInputStream fos = null;
		try {
			 fos = new FileInputStream(propertiesFile);
			 // Read into a separate table first: put saves the file, which would cut it short
			 // while it is still being read.
			 Properties read = new Properties();
			 read.load(fos);
			 // super::put skips the saving override. Entries already in memory are kept, and
			 // entries read from the file replace those with the same key.
			 read.forEach(super::put);
		 }catch (IOException e) {
			 e.printStackTrace();
		}finally {
			if(fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}

}
