/*
 * Contract for one operation that works on a paired object input stream and object output stream.
 */
package com.ge.folders.thinapi.folderevents.interfaces;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public interface TransferBytes {
	
	public void execute(ObjectInputStream ois,ObjectOutputStream oos);
}
