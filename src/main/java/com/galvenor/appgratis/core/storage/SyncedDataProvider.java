/*
 * Gives the writer a rising change counter, the data snapshot and the file name.
 */
package com.galvenor.appgratis.core.storage;

import java.io.Serializable;

public interface SyncedDataProvider<T extends Serializable> {

	public int getState();
	public T getData();
	public String getFileName();

}
