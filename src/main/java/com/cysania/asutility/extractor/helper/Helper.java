package com.cysania.asutility.extractor.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Helpers for the extractor.
 */
public class Helper {

	/**
	 * Deep copy of a Serializable object graph, made by writing it out and reading it back. null
	 * gives null.
	 */
	public static Object clone(Object object) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object);
		out.close();
		return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}
}
