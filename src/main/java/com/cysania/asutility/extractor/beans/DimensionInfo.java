/*
 * Collects the levels of one named dimension in a map keyed by each level's name, and rejects a
 * second level whose name is already present. Callers add levels one at a time through addLevel,
 * then read them back as a map or as a count.
 */
package com.cysania.asutility.extractor.beans;

import com.cysania.asutility.exceptions.DuplicateLevelException;

import java.util.HashMap;
import java.util.Map;

public class DimensionInfo {
	private String name;
	private Map<String, Level> levelList;

	
	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<String, Level> getLevelList() {
		return levelList;
	}

	
	/**
	 * Add each level of hierarchy in list 
	 * @param level
	 * @throws DuplicateLevelException
	 */
	public void addLevel(Level level) throws DuplicateLevelException {
		// The map is created on the first add, so getLevelList returns null until then while
		// getLevelCount reports 0.
		if (this.levelList == null) {
			this.levelList = new HashMap<String, Level>();
		}
		
		if(levelList.containsKey(level.getLevelName())){
			throw new DuplicateLevelException("Can not add same level again because level name are unique in same dimension.");
		}else{
			levelList.put(level.getLevelName(), level);
		}
	}

	public int getLevelCount(){
		if(levelList!=null){
			return levelList.size();
		}else{
			return 0;
		}
	}
	
		
	@Override
	public String toString() {
		return "DimensionInfo [name=" + name + ", level=" + levelList
				+ "]";
	}

}
