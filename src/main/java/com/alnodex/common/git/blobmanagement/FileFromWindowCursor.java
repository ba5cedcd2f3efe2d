/*
 * Reads the directory of the object database behind a JGit WindowCursor by reflection. The static
 * block looks up WindowCursor's private db field and FileObjectDatabase's getDirectory method
 * once, and makes them accessible. getDirectoryFromWindowCursor then reads the field and invokes
 * the method on its value.
 */
package com.alnodex.common.git.blobmanagement;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Used to get access to compressed blobs on filesystem
 */
public class FileFromWindowCursor{
	
	/**
	 * Set before the static block runs, because static initializers run in textual order. It is
	 * null when the class or field is not found.
	 */
	private static final Field dbFieldGetter = getDbField(); 
	private static final Method directoryFieldGetter;

	static {
		if (dbFieldGetter != null){
			dbFieldGetter.setAccessible(true);
		}
		directoryFieldGetter = getDirectoryField();
		if (directoryFieldGetter != null){
			directoryFieldGetter.setAccessible(true);
		}
	}

	private static Field getDbField() {
		try {
			Class<?> clazz = Class.forName("org.eclipse.jgit.internal.storage.file.WindowCursor");
			return clazz.getDeclaredField("db");	
		} catch (NoSuchFieldException | ClassNotFoundException e){
			return null;
		}
	}
	
	private static Method getDirectoryField(){
		try{
			Class<?> clazz = Class.forName("org.eclipse.jgit.internal.storage.file.FileObjectDatabase");
			return clazz.getDeclaredMethod("getDirectory");	
		} catch (NoSuchMethodException | ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * 
	 * @param windowCursor
	 * Window cursor of the object database
	 * @return
	 * Directory of the object database, or null if it cannot be obtained
	 */
	public static File getDirectoryFromWindowCursor(Object windowCursor){
		try {
			// If either lookup failed, using its null handle throws NullPointerException, which
			// the catch turns into a null return.
			Object db = dbFieldGetter.get(windowCursor);
			Object result = directoryFieldGetter.invoke(db);
			if(!(result instanceof File)){
				return null;
			}
			return (File) result;
		} catch (InvocationTargetException | IllegalAccessException | NullPointerException e) {
			return null;
		}
	}
}
