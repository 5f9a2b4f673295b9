/*
 * Mutable holder for timeline view settings: tree weight, column sizes, zoom level, whether task
 * names are shown, and the ids of expanded folders.
 */
package com.belmemex.workplace.ui.objectnavigator;

public class TimeLineViewSettingBean
{
	private int treeWeight;
	private int[] columnSizes;
	private int zoomLevel;
	private boolean showTaskNames;
	private String[] expandedFoldersIds;
	
	/**
	 * The defaults are seven column sizes, a tree weight of 300, zoom level 4, no expanded folders
	 * and task names shown.
	 */
	public TimeLineViewSettingBean()
	{
		treeWeight = 300;
		columnSizes = new int[] { 100, 100, 100, 120, 80, 80, 50 };
		zoomLevel = 4;
		expandedFoldersIds = new String[0];
		showTaskNames = true;
	}
	
	
	/**
	 * Arrays are kept and returned by reference without copying, so a caller that changes an array
	 * it passed in or got back changes this bean's settings too. Null arrays are accepted without
	 * a check.
	 */
	public TimeLineViewSettingBean(int[] columnSizes, int treeWeight, int zoomLevel, String[] expandedFoldersIds, boolean showTaskNames)
	{
		this.columnSizes = columnSizes;
		this.treeWeight = treeWeight;
		this.zoomLevel = zoomLevel;
		this.expandedFoldersIds = expandedFoldersIds;
		this.showTaskNames = showTaskNames;
	}


	public int getTreeWeight()
	{
		return treeWeight;
	}


	public void setTreeWeight(int treeWeight)
	{
		this.treeWeight = treeWeight;
	}

	public int[] getColumnSizes()
	{
		return columnSizes;
	}

	
	public void setColumnSizes(int[] columnSizes)
	{
		this.columnSizes = columnSizes;
	}

	
	public int getZoomLevel()
	{
		return zoomLevel;
	}

	
	public void setZoomLevel(int zoomLevel)
	{
		this.zoomLevel = zoomLevel;
	}

	
	public String[] getExpandedFoldersIds()
	{
		return expandedFoldersIds;
	}


	public void setExpandedFoldersIds(String[] expandedFoldersIds)
	{
		this.expandedFoldersIds = expandedFoldersIds;
	}


	public boolean isShowTaskNames()
	{
		return showTaskNames;
	}


	public void setShowTaskNames(boolean showTaskNames)
	{
		this.showTaskNames = showTaskNames;
	}
	
	
}
