/*
 * Models a stored space object whose name and description are kept as generic properties, and ties
 * users, user groups and content to it. Static helpers create a space through a connection or find
 * one by name or id with OQL queries. Instance lookups narrow every user and group query to
 * objects whose dsListBySpaces relation holds this space's id, so equal names in other spaces
 * never match. createDefaultUserGroups builds the Manager, Participant and Guest groups that the
 * group getters and getUsersFilteredBy later find by name, and the delete hooks remove every
 * object linked to the space before the space itself goes.
 */
package com.belmemex.models.base;

import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObject;
import com.belmemex.repository.ObjectId;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.util.UUID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class DynamicSpace extends AObject  {

	private static final long serialVersionUID = -3840866826215504057L;
	
	/**
	 * These three names are written as group names by createDefaultUserGroups and looked up again
	 * by the group getters, which match them exactly; getUsersFilteredBy also compares them to
	 * caller input, ignoring case and surrounding spaces.
	 */
	public static final String USER_GROUP_MANAGER = "Manager";
	public static final String USER_GROUP_PARTICIPANT = "Participant";
	public static final String USER_GROUP_GUEST = "Guest";
	
	public DynamicSpace() {
	}	
	
	public String getDescription() {
		return (String)getProperty("description");
	}

	public String getName() {
		return (String)getProperty("name");
	}

	public void setDescription(String description) {
		setProperty("description",description);
	}

	public void setName(String name) {
		setProperty("name",name);
	}
	
	/**
	 * The cast relies on the connection returning an instance of the requested class.
	 */
	public static DynamicSpace newInstance(IConnection connection) {
        return (DynamicSpace)connection.newObjectInstance(DynamicSpace.class);
    }
	
	/**
	 * Static, so it does not depend on any space; each call returns a fresh hex UUID string.
	 */
	public static String generateDomainId() {
		return UUID.generateUUIDHex();		
	}
	
	/**
	 * The name is bound as parameter $1. When several spaces share the name, the first element of
	 * the collection's array order is returned; with no match the result is null.
	 */
	public static DynamicSpace getDynamicSpace(IConnection connection,String name) {
		Collection collection = connection.getCollectionByOql(DynamicSpace.class, "name=$1", new Object[] {name});
		if (collection.size() > 0) {
			return (DynamicSpace)collection.toArray()[0];
		}
		else {
			return null;
		}
	}
		
	public static DynamicSpace getDynamicSpace(IConnection connection,ObjectId spaceId) {
		// Here the id is written into the query text inside double quotes instead of being bound,
		// so the parameter array is null.
		Collection collection = connection.getCollectionByOql(DynamicSpace.class, "id = \""+spaceId.toString()+"\"" ,null);
		if (collection.size() > 0) {
			return (DynamicSpace)collection.toArray()[0];
		}
		else {
			return null;
		}
	}
	
	/**
	 * share(this) runs before store so the new user is persisted already shared with this space.
	 */
	public User addUser(String login,String password) {
		User user = User.newInstance(getConnection());
		user.setLoginName(login);
		user.setPassword(password);
		
		user.share(this);
		
		user.store();
		
		return user;
		
	}
	
	/**
	 * Both parameters are bound, the space id as a string; the first match the iterator yields is
	 * returned, or null if there is none.
	 */
	public User getUserByAccountId(String accountId) {
		IClassDescriptor userClassDescriptor = getRepositoryDescriptor().getClassDescriptor(User.class);
		
		Collection collection = getConnection().getCollectionByOql(userClassDescriptor, "accountId=$1 and dsListBySpaces.id=$2", new Object[] {accountId,getId().toString()});		
		
		return collection.size() > 0 ? (User)collection.iterator().next() : null;
	}
	
	public User getUserByBelmemexName(String name) {
		IClassDescriptor userClassDescriptor = getRepositoryDescriptor().getClassDescriptor(User.class);
		
		Collection collection = getConnection().getCollectionByOql(userClassDescriptor, "belmemexName=$1 and dsListBySpaces.id=$2", new Object[] {name,getId().toString()});
		
		return collection.size() > 0 ? (User)collection.iterator().next() : null;
	}
	
	/**
	 * Unlike getUserByBelmemexName, returns every matching user of this space; the result may be
	 * empty.
	 */
	public Collection<User> getUsersByBelmemexName(String name) {
		IClassDescriptor userClassDescriptor = getRepositoryDescriptor().getClassDescriptor(User.class);

		return getConnection().getCollectionByOql(userClassDescriptor, "belmemexName=$1 and dsListBySpaces.id=$2", new Object[] {name,getId().toString()});
	}
	
	public User getUserByLoginName(String loginName) {
		IClassDescriptor userClassDescriptor = getRepositoryDescriptor().getClassDescriptor(User.class);
		
		Collection collection = getConnection().getCollectionByOql(userClassDescriptor, "loginName=$1 and dsListBySpaces.id=$2", new Object[] {loginName,getId().toString()});
		
		return collection.size() > 0 ? (User)collection.iterator().next() : null;
	}	
	
	public Collection getUsers() {		
		return getConnection().getCollectionByOql(User.class, "dsListBySpaces.id=$1", new Object[] {getId().toString()});
	}
	
	/**
	 * A group is returned only when exactly one matches; zero or several matches both give null.
	 */
	public UserGroup getManagerUserGroup() {
    	IClassDescriptor userGroupClassDescriptor = getRepositoryDescriptor().getClassDescriptor(UserGroup.class);
    	
        Collection collection = getConnection().getCollectionByOql(userGroupClassDescriptor, "name=$1 and dsListBySpaces.id=$2", new Object[] {USER_GROUP_MANAGER,getId().toString()});
        
        return collection.size() == 1 ? (UserGroup)collection.iterator().next() : null;
    }
    
    public UserGroup getParticipantUserGroup() {
    	IClassDescriptor userGroupClassDescriptor = getRepositoryDescriptor().getClassDescriptor(UserGroup.class);
    	
    	Collection collection = getConnection().getCollectionByOql(userGroupClassDescriptor, "name=$1 and dsListBySpaces.id=$2", new Object[] {USER_GROUP_PARTICIPANT,getId().toString()});
        
        return collection.size() == 1 ? (UserGroup)collection.iterator().next() : null;
     }
    
    /**
     * A null or empty groups array returns all users of the space unfiltered. Otherwise each user
     * is kept if some requested name, trimmed and compared ignoring case, names a group that
     * contains the user; unknown names match nothing. For example {" guest ", "MANAGER"} keeps a
     * user who is only in Manager, once, and result order follows getUsers.
     */
    public Collection getUsersFilteredBy(String[] groups) {
    	Collection<User> result = getUsers();
    	if ( groups == null || groups.length == 0 ) return result;
    	Collection<User> tmp = new ArrayList<User>();    	
    	Collection<User> manager = getManagerUserGroup().getUsers();
    	Collection<User> participant = getParticipantUserGroup().getUsers();
    	Collection<User> guest = getGuestUserGroup().getUsers();
    	
    	for ( User user : result ) {
    		for ( String group : groups ) {
    			// The !tmp.contains check keeps a user from being added twice when they belong to
    			// several requested groups or a name is repeated.
    			if ( DynamicSpace.USER_GROUP_MANAGER.equalsIgnoreCase(group.trim()) && manager.contains(user) && !tmp.contains(user)) {
    				tmp.add(user);
    			}
    			
    			if ( DynamicSpace.USER_GROUP_PARTICIPANT.equalsIgnoreCase(group.trim()) && participant.contains(user) && !tmp.contains(user)) {
    				tmp.add(user);
    			}
    			
    			if ( DynamicSpace.USER_GROUP_GUEST.equalsIgnoreCase(group.trim()) && guest.contains(user) && !tmp.contains(user)) {
    				tmp.add(user);
    			}
    		}
    	}
    	
    	return tmp;
    }
    
    public UserGroup getGuestUserGroup() {
    	IClassDescriptor userGroupClassDescriptor = getRepositoryDescriptor().getClassDescriptor(UserGroup.class);
    	
    	Collection collection = getConnection().getCollectionByOql(userGroupClassDescriptor, "name=$1 and dsListBySpaces.id=$2", new Object[] {USER_GROUP_GUEST,getId().toString()});
        
        return collection.size() == 1 ? (UserGroup)collection.iterator().next() : null;
     }

    /**
     * Builds three groups, each shared with this space and then stored. Manager gets all seven
     * space rights plus View, Create, Modify and Delete on Folder, Task, Discussion and Document.
     * Participant gets InviteUser, View and Create on the space and View, Create and Modify on the
     * rest. Guest gets View only.
     */
    public void createDefaultUserGroups() {
    	UserGroup adminUserGroup = UserGroup.newInstance(getConnection());
    	adminUserGroup.setName(USER_GROUP_MANAGER);
    	// As in addUser, sharing precedes store so the group is saved already linked to the space.
    	adminUserGroup.share(this);
		
		adminUserGroup.addUserRight("DynamicSpace", "ChangeRights");
		adminUserGroup.addUserRight("DynamicSpace", "InviteUser");
		adminUserGroup.addUserRight("DynamicSpace", "UninviteUser");
		adminUserGroup.addUserRight("DynamicSpace", "View");
		adminUserGroup.addUserRight("DynamicSpace", "Create");
		adminUserGroup.addUserRight("DynamicSpace", "Modify");
		adminUserGroup.addUserRight("DynamicSpace", "Delete");

		adminUserGroup.addUserRight("Folder", "View");
		adminUserGroup.addUserRight("Folder", "Create");
		adminUserGroup.addUserRight("Folder", "Modify");
		adminUserGroup.addUserRight("Folder", "Delete");

		adminUserGroup.addUserRight("Task", "View");
		adminUserGroup.addUserRight("Task", "Create");
		adminUserGroup.addUserRight("Task", "Modify");
		adminUserGroup.addUserRight("Task", "Delete");
			
		adminUserGroup.addUserRight("Discussion", "View");
		adminUserGroup.addUserRight("Discussion", "Create");
		adminUserGroup.addUserRight("Discussion", "Modify");
		adminUserGroup.addUserRight("Discussion", "Delete");

		adminUserGroup.addUserRight("Document", "View");
		adminUserGroup.addUserRight("Document", "Create");
		adminUserGroup.addUserRight("Document", "Modify");
		adminUserGroup.addUserRight("Document", "Delete");
			
		adminUserGroup.store();
				
		UserGroup userUserGroup = UserGroup.newInstance(getConnection());
		userUserGroup.setName(USER_GROUP_PARTICIPANT);
		userUserGroup.share(this);
			
		userUserGroup.addUserRight("DynamicSpace", "InviteUser");
		userUserGroup.addUserRight("DynamicSpace", "View");
		userUserGroup.addUserRight("DynamicSpace", "Create");

		
		userUserGroup.addUserRight("Folder", "View");
		userUserGroup.addUserRight("Folder", "Create");
		userUserGroup.addUserRight("Folder", "Modify");
			
		userUserGroup.addUserRight("Task", "View");
		userUserGroup.addUserRight("Task", "Create");
		userUserGroup.addUserRight("Task", "Modify");
			
		userUserGroup.addUserRight("Discussion", "View");
		userUserGroup.addUserRight("Discussion", "Create");
		userUserGroup.addUserRight("Discussion", "Modify");

		userUserGroup.addUserRight("Document", "View");
		userUserGroup.addUserRight("Document", "Create");
		userUserGroup.addUserRight("Document", "Modify");
		
		userUserGroup.store();
		
		UserGroup guestUserGroup = UserGroup.newInstance(getConnection());
		guestUserGroup.setName(USER_GROUP_GUEST);
		guestUserGroup.share(this);
		
		guestUserGroup.addUserRight("DynamicSpace", "View");

		guestUserGroup.addUserRight("Folder", "View");
		
		guestUserGroup.addUserRight("Task", "View");
		
		guestUserGroup.addUserRight("Discussion", "View");
		
		guestUserGroup.addUserRight("Document", "View");
		
		guestUserGroup.store();
		
    }
    
    
	/**
	 * After the superclass hook, every AObject linked to this space is deleted through the
	 * connection. The space itself is skipped so that only its contents are removed here. Any
	 * exception is wrapped in a RuntimeException, which the override's signature allows.
	 */
	@Override
	public void doBeforeDelete(boolean shouldConfirm) {
		super.doBeforeDelete(shouldConfirm);
				
		try {
			Iterator it = getConnection().getIteratorByOql(AObject.class, "dsListBySpaces.id=$1", new Object[] {getId().toString()});
			
			while (it.hasNext()) {
				IObject object = (IObject)it.next();
				
				if ( !this.equals(object) ) {
					getConnection().delete(object);
				}
			}
			
		} catch (Exception exp) {
			throw new RuntimeException(exp);
		}		
		
	}
	
	/**
	 * Same traversal as doBeforeDelete but removes objects only locally, and it does not call a
	 * superclass hook first.
	 */
	public void doBeforeLocalDelete () {
		try {
			Iterator it = getConnection().getIteratorByOql(AObject.class, "dsListBySpaces.id=$1", new Object[] {getId().toString()});

			while (it.hasNext()) {
				IObject object = (IObject)it.next();

				if ( !this.equals(object) ) {
					getConnection().deleteLocally(object);
				}
			}

		} catch (Exception exp) {
			throw new RuntimeException(exp);
		}
	}
	
    /**
     * Null condition and null parameters mean the BObject query has no filter.
     */
    public Collection getDynamicSpaceObjects() {
    	return getConnection().getCollectionByOql(BObject.class,null,null);
    }
    
    /**
     * Returns null when the full class name is unknown to the repository; otherwise every object
     * of that class, unfiltered.
     */
    public Collection getDynamicSpaceObjectsByFullClassName(String className) {
    	IConnection con = getConnection();
    	IClassDescriptor cd =con.getRepositoryDescriptor().getClassDescriptor(className);
    	
    	if (cd == null) {
    		return null;
    	}
    	
    	return con.getCollectionByOql(cd,null,null);
    }
    
    /**
     * Adds up the sizes of the BObjects, skipping any whose first folder, in array order, is a
     * conflict bin; a null size counts as 0. For example, sizes 100, null and 50, with the 50
     * inside a conflict bin, give 100.
     */
    public long getSize() {
    	long size = 0;
      	for ( BObject element : (Collection<BObject>)getDynamicSpaceObjects() ) {
            Object[] folder = element.getFolders().toArray();
            if(folder.length > 0 && ((Folder) folder[0]).isConflictBin()){
            	continue;
            }else{
           	 size += (element.getSize() != null ? element.getSize().longValue() : 0);	
           }
       } 
      	return size;
    }
    

}
