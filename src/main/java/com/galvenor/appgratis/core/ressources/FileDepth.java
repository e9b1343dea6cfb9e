/*
 * Enum of four file-lookup depths, each holding an even integer level from 0 to 6.
 */
package com.galvenor.appgratis.core.ressources;

public enum FileDepth {

	ANYWERE(0),
	DEFAULT_REGION(2),
	LOCALIZED(4),
	LOCALIZED_STRICT(6);
	
	
	private FileDepth(int level){
		this.level = level;
	}
	
	public int getLevel(){
		return level;
	}
	
	
	private int level;
}
