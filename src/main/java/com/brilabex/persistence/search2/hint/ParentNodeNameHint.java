package com.brilabex.persistence.search2.hint;

/**
 * Hints the network name is set as a child with a max depth
 *
 */
public class ParentNodeNameHint implements INetworkNameHint{
	/**
	 * Neither field is checked, so a null name or any depth, including zero or negative, is stored
	 * as given.
	 */
	private String parentNodeName;
	private int maxDepth;
	
	/**
	 * Constructor, sets the parentNodeName as the {@code networkName}
	 * and the {@code maxDepth} for the search.
	 * 
	 * @param parentNodeName
	 * @param maxDepth
	 */
	public ParentNodeNameHint(String parentNodeName, int maxDepth){
		this.parentNodeName = parentNodeName;
		this.maxDepth = maxDepth;
	}

	/**
	 * @return the parentNodeName
	 */
	public String getParentNodeName() {
		return parentNodeName;
	}

	/**
	 * @return the maxDepth
	 */
	public int getMaxDepth() {
		return maxDepth;
	}

}
