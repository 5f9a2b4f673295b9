/*
 * Builds the plain-text analysis report as a DOM document whose single root element
 * "Analyze_results" holds one text node. generateLog first walks every class and then the
 * relations held by the shared DbRepositoryDescriptor singleton. addTableInfo and addRelationInfo
 * append one line per pending change to a single StringBuffer. The report therefore reflects
 * whatever update types the analysis phase last stored in that singleton.
 */
package com.belmemex.dbupdater;

import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Generates simple text structured document, containing results of DbUpdater analyze phase.
 * All information is placed into single tag.
 */

class SimpleLogWriter
{
	/**
	 * Set by generateLog to the document element; the report text is appended to it.
	 */
	protected Node root;
	
	/**
	 * Writes a header line for a changed class. Only classes being created or modified also get
	 * tab-indented lines for attributes being created, modified or deleted, so a renamed or
	 * deleted class shows the header alone.
	 */
	private void addTableInfo( DbClass clss, StringBuffer strHtmlData )
	{
		if( (clss == null) || ( clss.getUpdateType() == DbUpdateType.NOTHING_TO_DO ) )
			return;
		
		strHtmlData.append( "Class " )
				   .append( (clss.getClassDescriptor() != null)?("\"" + clss.getClassDescriptor().getName() + "\""):("") )
				   .append( ": " );

		strHtmlData.append( "table " )
		.append( "\"" + clss.getSqlName(false) + "\"" )
		.append( ' ' )
		.append( DbUpdateType.getUpdateTypeAsString( clss.getUpdateType() ) )
		.append( '\n' );
		
		if ( (clss.getUpdateType() != DbUpdateType.SHOULD_BE_CREATED) && (clss.getUpdateType() != DbUpdateType.SHOULD_BE_MODIFIED) )
			return;
		
		Object[] attributes = clss.getAttrs().values().toArray();
		for( int i = 0; i < attributes.length; i++ ) 
		{
			DbAttribute attr = (DbAttribute)attributes[i];
			// Attributes marked renamed or nothing-to-do are left out of the per-attribute lines.
			if( (attr.getUpdateType() == DbUpdateType.SHOULD_BE_CREATED) || (attr.getUpdateType() == DbUpdateType.SHOULD_BE_MODIFIED) || 
			    (attr.getUpdateType() == DbUpdateType.SHOULD_BE_DELETED) )
			{
				if( !attr.isRelation() )
				{
					strHtmlData.append( "\tattribute " )
							   .append( (attr.getAttributeDescriptor() != null)?("\"" + attr.getAttributeDescriptor().getName() + "\""):("") )
							   .append( ": " );
					strHtmlData.append( "column " )
							   .append( "\"" + attr.getSQLName() + "\"" )
							   .append( ' ' ); 
				}
				else
				{
					// The relation name is quoted only when both the relation and its descriptor
					// exist; otherwise nothing is printed before the colon.
					strHtmlData.append( "\trelation " )
							   .append( (attr.getRelation() != null ) && (attr.getRelation().getRelationDescriptor() != null)?("\"" + attr.getRelation().getRelationDescriptor().getName() + "\""):("") )
							   .append( ": " );
					strHtmlData.append('\t').append('\t')
							   .append( "column " )
							   .append( "\"" + attr.getSQLName() + "\"" )
							   .append( ' ' ); 
				}
				strHtmlData.append( DbUpdateType.getUpdateTypeAsString( attr.getUpdateType() ) )
				           .append( '\n' );
			}
		}
	}
	
	private void addRelationInfo( DbRelation rlt, StringBuffer strHtmlData )
	{
		if( (rlt == null) || ( rlt.getUpdateType() == DbUpdateType.NOTHING_TO_DO ) )
			return;

		strHtmlData.append( "Relation " )
		   .append( (rlt.getRelationDescriptor() == null)?(""):("\"" + rlt.getRelationDescriptor().getName() + "\"") )
		   .append( ": " );
		
		strHtmlData.append( "table " )
		.append( "\"" + rlt.getSqlName(false) + "\"" )
		.append( ' ' );
				
		String updateTypeRlt = new String("");
		
		// For a modified relation the phrase compares the model's current storage, as DbReader
		// reports it, with the stored many-to-many flag. Newly separate storage reads "will be
		// created", storage that is no longer separate reads "will be deleted", and an unchanged
		// kind reads "will be modified".
		if ( rlt.getUpdateType() == DbUpdateType.SHOULD_BE_MODIFIED )
		{		
			if ( DbReader.isRelationSeparateTable( rlt.getRelationDescriptor()) && !rlt.isManyToMany() ) // change cardinality from not separate to separate
			{
				updateTypeRlt = DbUpdateType.getUpdateTypeAsString( DbUpdateType.SHOULD_BE_CREATED );
			}
			else if ( !DbReader.isRelationSeparateTable(rlt.getRelationDescriptor()) && rlt.isManyToMany()  ) // change cardinality from separate to not separate
			{
				updateTypeRlt = DbUpdateType.getUpdateTypeAsString( DbUpdateType.SHOULD_BE_DELETED ); 
			}
			else
			{
				updateTypeRlt = DbUpdateType.getUpdateTypeAsString( rlt.getUpdateType() );
			}
		}
		else
		{
			updateTypeRlt = DbUpdateType.getUpdateTypeAsString( rlt.getUpdateType() );
		}
			
		strHtmlData.append( updateTypeRlt ).append( '\n' );
	}

	public Document generateLog()
	{	
		Document doc = null;
		// Creating document object
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
        try
        {
	        builder = builderFactory.newDocumentBuilder();
        }
        catch ( ParserConfigurationException e )
        {
	        e.printStackTrace();
        }
		doc = builder.newDocument();
		
		Element rootElt = doc.createElement("Analyze_results");
	    doc.appendChild(rootElt);
	    
	    root = doc.getDocumentElement();
		
		StringBuffer strBufr = new StringBuffer();
		for(Iterator it = DbRepositoryDescriptor.getInstance().getClassDescriptor().values().iterator(); it.hasNext();)
		{
			DbClass clss = (DbClass)it.next();
			addTableInfo(clss,strBufr);
		}
		
		// All generated relation are placed below
		
		for(Iterator it = DbRepositoryDescriptor.getInstance().getRelationDescriptor().values().iterator(); it.hasNext();)
		{
			DbRelation rlt = (DbRelation)it.next();
			
			// && binds tighter than ||, so a relation is listed when its descriptor exists and
			// uses a separate table, or whenever it is flagged many-to-many, even with no
			// descriptor.
			if ( (rlt.getRelationDescriptor() != null) && DbReader.isRelationSeparateTable( rlt.getRelationDescriptor() ) || rlt.isManyToMany() )
			{
				addRelationInfo(rlt,strBufr);
			}
		}
				
		// With no pending changes the text node is empty, but the root element is still returned.
		Text txt = doc.createTextNode(strBufr.toString());
		root.appendChild(txt);
 
		return doc;
	}
}
