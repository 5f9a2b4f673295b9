/*
 * Creates sample content in a folder of a new dynamic space: notes, tasks, discussions with their
 * items, copied files and links. Each batch method reads a "number" property for its sample type
 * and calls the single-object creator with indexes 0 to number-1. The creator looks up its values
 * under keys built by getPropertySufix, so index 1 and "subject" read "1.subject" from that type's
 * property group. Every creator except createDiscussionItem adds the new object to the given
 * folder, stores it and records a "Create " operation with WPStatisticService. Free-text
 * properties go through serializeStyledText so they are stored in the discussion XML format rather
 * than as plain strings.
 */
package com.belmemex.workplace.init;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.util.FileUtils;
import com.belmemex.database.Personal;
import com.belmemex.models.base.AObject;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.WPStatisticService;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.discussions.DiscussionItemXMLSerializer;
import com.belmemex.workplace.ui.documents.DocumentWrapper;
import com.belmemex.workplace.util.SampleObjectPropertiesHelper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

/**
 * Helper class to create some sample objects in new shared space.
 */
public class SampleObjectCreationHelper 
{
	/**
	 * Joins a sample index and a property name into a lookup key, such as "0.text".
	 */
	private final static String SEPARATOR = ".";

	private static Log log = LogService.getLog(SampleObjectCreationHelper.class);

	
	/**
	 * Creates a note in the default folder.
	 * 
	 * @param dsAdapter
	 * @param defaultFolder
	 */
	public static BObject  createNote(IDynamicSpaceAdapter dsAdapter, Folder defaultFolder, int sampleNumber)
	{		
		// create note object		
		IClassDescriptor cd = dsAdapter.getConnection().getRepositoryDescriptor().getClassDescriptor(SampleObjectPropertiesHelper.getProperty("class", "SampleNote"));
		// The class comes from the SampleNote "class" property, and the body from
		// "<sampleNumber>.text", wrapped as styled-text XML before the object exists.
		String serializedText = serializeStyledText(SampleObjectPropertiesHelper.getProperty(getPropertySufix("text", sampleNumber), "SampleNote"));

		BObject sampleNote = (BObject) dsAdapter.getConnection().newObjectInstance(cd);
		sampleNote.setProperty("subject", SampleObjectPropertiesHelper.getProperty(getPropertySufix("subject", sampleNumber), "SampleNote"));
		sampleNote.setProperty("text", serializedText);
		// The note is placed in the folder and then persisted; the statistic below is only
		// recorded if store() returns without throwing.
		defaultFolder.addObject(sampleNote);
		sampleNote.store();	
		WPStatisticService.getInstance().operate("Create ", sampleNote.getClassDescriptor().getFullName());
		return sampleNote;
	}
	
	/**
	 * Creates a task in the default folder.
	 * 
	 * @param dsAdapter
	 * @param defaultFolder
	 */
	public static BObject  createTask(IDynamicSpaceAdapter dsAdapter, Folder defaultFolder, int sampleNumber)
	{
		// create task object		
		IClassDescriptor cd = dsAdapter.getConnection().getRepositoryDescriptor().getClassDescriptor(SampleObjectPropertiesHelper.getProperty("class", "SampleTask"));
		String serializedText = serializeStyledText(SampleObjectPropertiesHelper.getProperty(getPropertySufix("comments", sampleNumber), "SampleTask"));

		BObject sampleTask = (BObject) dsAdapter.getConnection().newObjectInstance(cd);
		sampleTask.setProperty("subject", SampleObjectPropertiesHelper.getProperty(getPropertySufix("subject", sampleNumber), "SampleTask"));
		sampleTask.setProperty("comments", serializedText);
		
		// Start date and start time share one Date taken from the current moment.
		Calendar cal = Calendar.getInstance();
		Date date = new Date(cal.getTime().getTime());
		sampleTask.setProperty("startDate", date);
		sampleTask.setProperty("startTime", date);
		
		// Adding one DAY_OF_YEAR rolls over month and year ends, so a start on 31 December gives a
		// due date of 1 January.
		cal.add(Calendar.DAY_OF_YEAR, 1);
		date = new Date(cal.getTime().getTime());
		sampleTask.setProperty("dueDate", date);
		sampleTask.setProperty("dueTime", date);

		// New sample tasks start with zero progress and are assigned to the account returned by
		// Personal.getAccount().
		sampleTask.setProperty("progressStatus", new Integer(0) );
		sampleTask.setProperty("assignedTo", Personal.getAccount().getAccountId() );		
		
		defaultFolder.addObject(sampleTask);
		sampleTask.store();	
		WPStatisticService.getInstance().operate("Create ", sampleTask.getClassDescriptor().getFullName());
		return sampleTask;
	}
	
	/**
	 * Creates a discussion in the default folder.
	 * 
	 * @param dsAdapter
	 * @param defaultFolder
	 */
	public static BObject createDiscussion(IDynamicSpaceAdapter dsAdapter, Folder defaultFolder, int sampleNumber)
	{
		// create discussion object		
		IClassDescriptor cd = dsAdapter.getConnection().getRepositoryDescriptor().getClassDescriptor(SampleObjectPropertiesHelper.getProperty("class", "SampleDiscussion"));

		BObject sampleDiscussion = (BObject) dsAdapter.getConnection().newObjectInstance(cd);
		sampleDiscussion.setProperty("subject", SampleObjectPropertiesHelper.getProperty(getPropertySufix("subject", sampleNumber), "SampleDiscussion"));
		defaultFolder.addObject(sampleDiscussion);
		// The discussion is stored before its items are built, and each item then points back to
		// it through a relation.
		sampleDiscussion.store();	
		
		// Every discussion receives the same set of items, since item indexes restart at 0 for
		// each one.
		createSampleDiscussionItems(dsAdapter, sampleDiscussion);
		WPStatisticService.getInstance().operate("Create ", sampleDiscussion.getClassDescriptor().getFullName());
		return sampleDiscussion;
	}
	
	/**
	 * Creates a discussion item for a sample discussion.
	 * 
	 * @param dsAdapter
	 * @param discussion
	 */
	public static AObject createDiscussionItem(IDynamicSpaceAdapter dsAdapter, BObject discussion, int sampleNumber)
	{
		// create discussion item object		
		IClassDescriptor cd = dsAdapter.getConnection().getRepositoryDescriptor().getClassDescriptor(SampleObjectPropertiesHelper.getProperty("class", "SampleDiscussionItem"));

		// Items are not placed in any folder and no statistic is recorded for them; they reach the
		// space only through the relation set below.
		AObject discussionItem = (AObject) dsAdapter.getConnection().newObjectInstance(cd);
		
		String itemText = SampleObjectPropertiesHelper.getProperty(getPropertySufix("text", sampleNumber), "SampleDiscussionItem");
		String userName = SampleObjectPropertiesHelper.getProperty(getPropertySufix("userName", sampleNumber), "SampleDiscussionItem");
		
		discussionItem.setProperty("text", serializeStyledText(itemText));
		discussionItem.setProperty("userName", userName);

		// Links the item to the discussion through the "DiscussionItems" relation, using the
		// "discussion" role.
		discussionItem.setObjectByRelation("DiscussionItems", "discussion", discussion);

		discussionItem.store();	
		
		return discussionItem;
	}

	
	/**
	 * Creates discussion items for a sample discussion.
	 * 
	 * @param dsAdapter
	 * @param discussion
	 */
	public static void createSampleDiscussionItems(IDynamicSpaceAdapter dsAdapter, BObject discussion)
	{
		// A value that is not an integer makes parseInt throw NumberFormatException, so no items
		// are created and the exception reaches the caller.
		int dicussionItemsNumber = Integer.parseInt(SampleObjectPropertiesHelper.getProperty("number", "SampleDiscussionItem"));
		for (int i=0; i<dicussionItemsNumber; i++)
		{
			createDiscussionItem(dsAdapter, discussion, i);
		}
	}
	
	/**
	 * Creates a file in default forder.
	 * 
	 * @param dsAdapter
	 * @param defaultFolder
	 */
	public static DocumentWrapper createFile(IDynamicSpaceAdapter dsAdapter, Folder defaultFolder, int sampleNumber)
	{
		DocumentWrapper documentWrapper = DocumentWrapper.newInstance(dsAdapter.getConnection());
		String fileName = SampleObjectPropertiesHelper.getProperty(getPropertySufix("fileName", sampleNumber), "SampleFile");
		// The sample file is looked for directly under the instance location's path, under the
		// name from "<sampleNumber>.fileName".
		String workspacePath = Platform.getInstanceLocation().getURL().getPath();
		String filePathName = workspacePath +File.separator+fileName;
		File source = new File(filePathName);
		// A file already present at that path is reused as is; only a missing one is copied from
		// the plugin bundle.
		if(!source.exists())
		{
			try
			{
				URL fileUrl = WorkplacePlugin.getDefault().getBundle().getEntry(fileName);
				// Platform.asLocalURL turns the bundle entry into a local file URL so its path can
				// be handed to FileUtils as a plain File.
				URL path = Platform.asLocalURL(fileUrl);
				Path templatePath = new Path(path.getPath());
				File filePath = new File(templatePath.toString());
				FileUtils.getInstance().copyFile(filePath, source);
			}
			catch(IOException ex)
			{
				// A failed copy is logged and no document is created.
				log.error("Sample File does not exist or cannot be copied",ex);
				// Callers in this class ignore the return value, so a failed copy just leaves that
				// document out while later samples are still created.
				return null;
			}
		}


		documentWrapper.setName(source.getName());
		// File.length() returns a long; the int cast keeps sizes up to Integer.MAX_VALUE bytes.
		documentWrapper.setSize((int)source.length());
		documentWrapper.setFile(source);
		
		// The folder receives the wrapped BObject, while persisting goes through the wrapper's own
		// store().
		defaultFolder.addObject(documentWrapper.getBObject());
		documentWrapper.store();	
		// The statistic uses the class name from DocumentWrapper's descriptor for this connection,
		// as the wrapper is not itself a BObject.
		WPStatisticService.getInstance().operate("Create ", DocumentWrapper.getClassDescriptor(dsAdapter.getConnection()).getFullName());
		return documentWrapper;
	}
	
	/**
	 * Creates a link in the default folder.
	 * 
	 * @param dsAdapter
	 * @param defaultFolder
	 */
	public static BObject createLink(IDynamicSpaceAdapter dsAdapter, Folder defaultFolder, int sampleNumber)
	{			
		IClassDescriptor cd = dsAdapter.getConnection().getRepositoryDescriptor().getClassDescriptor(SampleObjectPropertiesHelper.getProperty("class", "SampleLink"));
		String serializedText = serializeStyledText(SampleObjectPropertiesHelper.getProperty(getPropertySufix("description", sampleNumber), "SampleLink"));

		BObject sampleLink = (BObject) dsAdapter.getConnection().newObjectInstance(cd);
		// URL and name are stored as plain strings; only the description is converted to
		// styled-text XML.
		sampleLink.setProperty("url", SampleObjectPropertiesHelper.getProperty(getPropertySufix("url", sampleNumber), "SampleLink"));
		sampleLink.setProperty("name", SampleObjectPropertiesHelper.getProperty(getPropertySufix("name", sampleNumber), "SampleLink"));
		sampleLink.setProperty("description", serializedText);

		defaultFolder.addObject(sampleLink);
		sampleLink.store();	
		WPStatisticService.getInstance().operate("Create ", sampleLink.getClassDescriptor().getFullName());
		return sampleLink;
	}
	
	
	/**
	 * Prepares sample notes in new dynamic space.
	 * 
	 * @param dsAdapter
	 * @param defaultFolder
	 */
	
	public static void cerateSampleNotes(IDynamicSpaceAdapter dsAdapter, Folder defaultFolder)
	{
		
		// With "number" set to 3, notes 0, 1 and 2 are created; an exception from any of them
		// stops the loop and leaves the earlier notes stored.
		int notesNumber = Integer.parseInt(SampleObjectPropertiesHelper.getProperty("number", "SampleNote"));
		for (int i=0; i<notesNumber; i++)
		{
			createNote(dsAdapter, defaultFolder, i);
		}

	}
	
	/**
	 * Prepares sample tasks in new dynamic space.
	 * 
	 * @param dsAdapter
	 * @param defaultFolder
	 */
	public static void cerateSampleTasks(IDynamicSpaceAdapter dsAdapter, Folder defaultFolder){
	
		// Same pattern as the notes, reading the count from the SampleTask group.
		int tasksNumber = Integer.parseInt(SampleObjectPropertiesHelper.getProperty("number", "SampleTask"));
		for (int i=0; i<tasksNumber; i++)
		{
			createTask(dsAdapter, defaultFolder, i);
		}

	}
	
	/**
	 * Prepares sample discussions in new dynamic space.
	 * 
	 * @param dsAdapter
	 * @param defaultFolder
	 */
	public static void cerateSampleDiscussions(IDynamicSpaceAdapter dsAdapter, Folder defaultFolder){
	
		// Each discussion created here also creates its own items before the loop continues.
		int discussionNumber = Integer.parseInt(SampleObjectPropertiesHelper.getProperty("number", "SampleDiscussion"));
		for (int i=0; i<discussionNumber; i++)
		{
			createDiscussion(dsAdapter, defaultFolder, i);
		}	
	}
	
	/**
	 * Prepares sample Documents in new dynamic space.
	 * 
	 * @param dsAdapter
	 * @param defaultFolder
	 */
	public static void cerateSampleDocuments(IDynamicSpaceAdapter dsAdapter, Folder defaultFolder){
	
		// Each index names a separate file through its own "fileName" key, so the count must match
		// the files that exist.
		int documentNumber = Integer.parseInt(SampleObjectPropertiesHelper.getProperty("number", "SampleFile"));
		for (int i=0; i<documentNumber; i++)
		{
			createFile(dsAdapter, defaultFolder, i);
		}
	}
	
	/**
	 * Prepares sample links in new dynamic space.
	 * 
	 * @param dsAdapter
	 * @param defaultFolder
	 */
	public static void createSampleLinks(IDynamicSpaceAdapter dsAdapter, Folder defaultFolder){
		
		// Same pattern as the notes, reading the count from the SampleLink group.
		int linksNumber = Integer.parseInt(SampleObjectPropertiesHelper.getProperty("number", "SampleLink"));
		for (int i=0; i<linksNumber; i++)
		{
			createLink(dsAdapter, defaultFolder, i);
		}

	}
	
	/**
	 * Returns property key.
	 * 
	 * @param propertyName
	 * @param sampleNumber
	 * 
	 * @return
	 */
	private static String getPropertySufix(final String propertyName, final int sampleNumber)
	{	
		// The int comes first, so string concatenation gives "<index>.<name>", for example 2 and
		// "url" give "2.url".
		return sampleNumber+SEPARATOR+propertyName;
	}
	
	/**
	 * Formats plain text into xml format used by works items plugin to display 
	 * styled text.
	 * 
	 * @param text
	 * 
	 * @return xml serialized text
	 */
	private static String serializeStyledText(final String text)
	{
		// The serializer receives a list holding one unstyled chunk, so the stored XML carries the
		// text with no formatting.
		List styledChunks = new ArrayList();
		// Surrounding whitespace from the property file is removed; a null value would throw
		// NullPointerException here.
		String plainText = text.trim();			
		styledChunks.add(plainText);
		return DiscussionItemXMLSerializer.store(styledChunks);
	}

}
