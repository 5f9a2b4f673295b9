package com.belmemex.workplace.ui;

import com.belmemex.models.base.BObject;
import com.belmemex.repository.runtime.IAttributeDescriptor;
import com.belmemex.repository.runtime.IEnumDescriptor;
import com.belmemex.repository.runtime.IEnumValueDescriptor;
import com.belmemex.workplace.services.ClassDecorationManager;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * 
 *         This class is help for sorting ,filtering and adding child or
 *         removing the child from the taskcolumn
 */
public class BObjectHelper
{
    // key - BObject ID, value - Properties, keeping properties of BObject
    private Map<String, Properties> bobjectProperties = Collections
            .synchronizedMap(new HashMap<String, Properties>());

    // list of BObject
    private List<BObject> bobjectList = Collections
            .synchronizedList(new LinkedList<BObject>());

    /**
     * Each object's Properties holds the workspace name under this key. Attribute values are
     * written after it, so an attribute with the same name replaces it.
     */
    public static final String WORKSPACE_NAME_KEY = "wsName";

    

    /**
     * method that adds an collection of {@link BObject} instances to the helper
     * 
     * @param list
     *            {@link BObject} instance
     * @param cdm
     *            business object property fetch helper
     */
    public void addBObjectList(List<BObject> list,ClassDecorationManager cdm)
    {
        
        // Properties are keyed by the id string. Adding the same object twice replaces its
        // properties but puts two entries in the list, because addAll does not remove duplicates.
        for (BObject bobject : list)
        {
            Properties bobjectProperty = getBObjectAttributes(bobject,cdm);
            bobjectProperties.put(bobject.getId().toString(),
                    bobjectProperty);

        }
        
        // Properties are stored before the list is extended, so every object in the list already
        // has properties when it is read.
        bobjectList.addAll(list);
    }
    
    /**
     * method that adds an collection of {@link BObject} instances to the helper
     * 
     * @param list
     *            {@link BObject} instance
     * @param cdm
     *            business object property fetch helper
     * @param attributeNames
     *           array containing the list of the interested properties
     */
    public void addBObjectList(List<BObject> list,ClassDecorationManager cdm,String[] attributeNames)
    {
        
        for (BObject bobject : list)
        {
            // Only the named attributes and the workspace name are stored.
            Properties bobjectProperty = getDefinedBObjectAttributes(bobject,cdm,attributeNames);
            bobjectProperties.put(bobject.getId().toString(),
                    bobjectProperty);

        }
        
        bobjectList.addAll(list);
    }
    
    /**
     * method that adds a {@link BObject} instances to the helper
     * 
     * @param object
     *            {@link BObject} instance
     * @param cdm
     *            business object property fetch helper
     */
    public void addBObject(BObject object,ClassDecorationManager cdm)
    {
        Properties bobjectProperty = getBObjectAttributes(object,cdm);
        bobjectProperties.put(object.getId().toString(),
                bobjectProperty);
        
        bobjectList.add(object);
    }

    /**
     * method that adds a {@link BObject} instance to the helper
     * 
     * @param object
     *            {@link BObject} instance
     * @param cdm
     *            business object property fetch helper
     * @param attributeNames
     *           array containing the list of the interested properties
     */
    public void addBObject(BObject object,ClassDecorationManager cdm,String[] attributeNames)
    {
        Properties bobjectProperty = getDefinedBObjectAttributes(object,cdm,attributeNames);
        bobjectProperties.put(object.getId().toString(),
                bobjectProperty);
        
        bobjectList.add(object);
    }
    
    
    /**
     * 
     * @param object
     */
    public void removeBObject(BObject object)
    {
        bobjectProperties.remove(object.getId().toString());
        
        // Properties are removed by id, but List.remove uses equals and removes only the first
        // match.
        bobjectList.remove(object);
    }
    
    /**
     * 
     * @param adapter {@link IDynamicSpaceAdapter} instance
     */
    public void removeBObjectsByDsAdapter(IDynamicSpaceAdapter adapter)
    {
        List<BObject> list = getBObjectListByDsAdapter(adapter);
        for(BObject object :list)
            bobjectList.remove(object);
        
    }
    
    /**
     * 
     * @param adapter {@link IDynamicSpaceAdapter} instance
     * @return {link BObject} instance list 
     */
    public List<BObject> getBObjectListByDsAdapter(IDynamicSpaceAdapter adapter)
    {
        
        // Returns a new list, so callers can change it without touching the helper's list.
        List<BObject> list = Collections
        .synchronizedList(new LinkedList<BObject>());
        for(BObject bobject : bobjectList)
        {
            // Matches on the dynamic space id, so two adapters for the same dynamic space find the
            // same objects.
            if(bobject.getConnection().getDynamicSpace().getId().equals(adapter.getDynamicSpace().getId()))
                list.add(bobject);
            
        }
        
        return list;
        
    }
    
    
    public void clearAll()
    {
        bobjectProperties.clear();
        bobjectList.clear();
    }

    /**
     * 
     * @param bobject
     * @param cdm
     */
    public void updateBObject(BObject bobject,ClassDecorationManager cdm)
    {
        Properties bobjectProperty = getBObjectAttributes(bobject,cdm);
        bobjectProperties.put(bobject.getId().toString(),
                bobjectProperty);
        
        // Uses equals, so a new instance equal to a stored one takes its place in the list. An
        // object not in the list still gets its properties stored.
        int index = bobjectList.lastIndexOf(bobject);
        
        if(index!=-1)
            bobjectList.set(index, bobject);
    }
    
    /**
     * 
     * @param bobject
     * @param cdm
     */
    public void updateBObject(BObject bobject,ClassDecorationManager cdm,String[] attributeNames)
    {
        Properties bobjectProperty = getDefinedBObjectAttributes(bobject,cdm,attributeNames);
        bobjectProperties.put(bobject.getId().toString(),
                bobjectProperty);
        
        int index = bobjectList.lastIndexOf(bobject);
        
        if(index!=-1)
            bobjectList.set(index, bobject);
        
        
    }

    /**
     * 
     * @param bobject
     * @param propertyName
     * @return
     */
    public String getPropertyValue(BObject bobject, String propertyName)
    {
        String propertyValue = "";
        // Precondition: the object was added first. A property name that was never stored returns
        // null.
        Properties pro = bobjectProperties.get(bobject.getId()
                .toString());
        propertyValue = pro.getProperty(propertyName);

        return propertyValue;
    }

    /**
     * 
     * @param propertyName
     * @param compDir
     */
    public void sortBObjectsList(String propertyName, int compDir)
    {

        // Sorts the shared list in place, so callers holding getBObjectList see the new order.
        Collections.sort(bobjectList, new TaskTableSorter(
                propertyName, compDir,this));
    }
    
    

     /**
      * Returns the live synchronized list, not a copy.
      */
     public List<BObject> getBObjectList()
    {
        return bobjectList;
    }

    /**
     * Gets the list size
     * 
     * @return the return list size
     */
    public int getBObjectListSize()
    {
        return bobjectList.size();
    }

    
    /**
     * gets the attributes of a business object
     * @param bobject business object instance
     * @param cdm class decoration manager
     * @return set of attributes
     */
    public Properties getBObjectAttributes(BObject bobject,ClassDecorationManager cdm)
    {
        Properties properties = new Properties();
        
        properties.setProperty(WORKSPACE_NAME_KEY,  bobject.getConnection().getDynamicSpace().getName());
        //get the attribute values
        IAttributeDescriptor[] attributeDescriptors = bobject.getClassDescriptor().getAttributes();
        for (IAttributeDescriptor attributeDescriptor : attributeDescriptors)
        {
            String attrName = attributeDescriptor.getName();
            String value = "";
            try
            {
                // A failing lookup leaves the attribute as an empty string, so one bad attribute
                // does not drop the whole object.
                value = cdm.getPropertyValue(attrName,bobject);
            }catch (Exception e)
            {
                // the value stays empty
            }
            
            properties.setProperty(attrName, value);

        }
        return properties;
    }
    
    /**
     * gets the captions of the enum values of an attribute of a business object
     * @param bobject business object instance
     * @param cdm class decoration manager
     * @param attributeName name of the attribute
     * @return set of enum value captions
     */
    public Set<String> getBobjectAttributeEnumValues(BObject bobject,ClassDecorationManager cdm,String attributeName)
    {
    	Set<String> values = new LinkedHashSet<String>();
    	
    	 //get the enum of the attribute 
    	IEnumDescriptor eDescriptor = bobject.getClassDescriptor().getAttributeDescriptor(attributeName).getEnum();
    	// An attribute with no enum gives an empty set.
    	if(eDescriptor!=null){
    		//get the enum values
    		IEnumValueDescriptor[] enumValues = eDescriptor.getEnumValues();
    		//order them
    		Map<Integer, IEnumValueDescriptor> sortedMap = new TreeMap<Integer, IEnumValueDescriptor>();
    		Integer order;
    		for(int index = 0;index<enumValues.length;index++)
    		{
    			// When two values share an order, the later one moves to the next free key.
    			// Example: orders 1, 1, 2 end up under keys 1, 2, 3.
    			order = Integer.valueOf(enumValues[index].getOrder());
    			//add the value in the map
    			while(sortedMap.containsKey(order))
    				order = Integer.valueOf(order.intValue()+1);
    			sortedMap.put(order, enumValues[index]);
    		}
    		//add the values into the set
    		Collection<IEnumValueDescriptor> orderedEnumValues = sortedMap.values();
    		String enumValue;
    		for(IEnumValueDescriptor enumValueDescriptor : orderedEnumValues)
    		{
    			// Captions use the connection's language. Equal captions collapse into one set
    			// entry.
    			enumValue = enumValueDescriptor.getCaption(bobject.getConnection().getLanguageDescriptor());
    			values.add(enumValue);
    		}
    			
    	}
    	
        return values;
    }
    
    
    
    /**
     * gets the attributes of a business object for a set of defined attributes
     * @param bobject business object instance
     * @param cdm class decoration manager
     * @param attributeNames array containing the names of the attributes
     * @return set of attributes
     */
    private Properties getDefinedBObjectAttributes(BObject bobject,ClassDecorationManager cdm,String[] attributeNames)
    {
        Properties properties = new Properties();
        
        // Names that are not attributes of the class still get an entry, with an empty value if
        // the lookup fails.
        properties.setProperty(WORKSPACE_NAME_KEY, bobject.getConnection().getDynamicSpace().getName());
        
        //get the attribute values
        for (String attrName : attributeNames)
        {
            String value = "";
            try
            {
                value = cdm.getPropertyValue(attrName,bobject);
            }catch (Exception e)
            {
                // the value stays empty
            }
            
            properties.setProperty(attrName, value);

        }
        return properties;
    }
    
    
}
