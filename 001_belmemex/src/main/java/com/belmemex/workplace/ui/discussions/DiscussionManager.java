/*
 * Persists, per dynamic space, which discussions are open and which one is active, keeping each as
 * a DynamicSpaceOption row matched by the space id and a fixed key string. The setters delete any
 * existing row for their key, create a fresh one and store the discussion ids as bytes. The
 * getters read the first matching row, turn its bytes back into a string and resolve each id
 * through the adapter's connection. The opened list is stored as ids joined by ";" and the active
 * discussion as a single id, so each getter must parse exactly the format its setter writes. All
 * four public methods and the constructor report entry and return to the WorkplaceTracing aspect
 * when its condition holds, and the methods also report thrown errors, using join point
 * descriptors built once in static initialisers.
 */
package com.belmemex.workplace.ui.discussions;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.dbupdater.aj.WorkplaceTracing;
import com.belmemex.models.base.BObject;
import com.belmemex.models.personal.DynamicSpaceOption;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.repository.LongBinaryItem;
import com.belmemex.repository.ObjectId;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.Personal;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

class DiscussionManager
{




  /**
   * Shared logger for the errors that the two getters catch and log instead of rethrowing.
   */
  private static final Log log = LogService.getLog(DiscussionManager.class);

  /** Key of the opened discussions (BObject array). */
     public static String UNIQUE_DISCUSSIONS_KEY = "OPENED_DISCUSSIONS";
     /** Key of the active discussion (BObject). */
     public static String ACTIVE_DISCUSSION_KEY = "ACTIVE_DISCUSSION";




  /**
   * Package-private, so instances can only be made inside this package; every operation is static
   * and keeps no instance state.
   */
  DiscussionManager()
  {
    super();
    // The before and after-returning advice run only when the aspect condition holds, so tracing
    // can be switched off without changing this class.
    if (WorkplaceTracing.ajc$if_15()) {
      WorkplaceTracing.aspectOf().ajc$before$com_belmemex_core_aspect_log_Tracing$5$bc788b84(constructorJoinPoint);
    }
    if (WorkplaceTracing.ajc$if_15()) {
      WorkplaceTracing.aspectOf().ajc$afterReturning$com_belmemex_core_aspect_log_Tracing$6$bc788b84(constructorJoinPoint);
    }
  }

  /**
   * <p>
   * Returns for a dynamicSpace the opened discussions array. It's a BObject array that represents
   * all the opened discussions.
   * 
   * </p>
   * 
   * @param dynamicSpaceAdapter The givendynamic space adapter
   * @return A new BObject[] that represents the opened discussions, or null if argument is null
   */
  @SuppressWarnings("unchecked")
  public static BObject[] getOpenedDiscussions(IDynamicSpaceAdapter dynamicSpaceAdapter)
  {
   
    // The tracing join point carries the adapter argument, so entry is traced even when the
    // adapter is null.
    if (WorkplaceTracing.ajc$if_15()) {
      WorkplaceTracing.aspectOf().ajc$before$com_belmemex_core_aspect_log_Tracing$1$9a705811(Factory.makeJP(getOpenedDiscussionsJoinPoint, null, null, dynamicSpaceAdapter));
    }
    BObject[] result;
    try {
      // This inner catch absorbs a null adapter or a lookup failure, logs it and returns null. The
      // outer catch only traces and rethrows.
      try
      {
        // Resolved objects are gathered here. Ids that fail to resolve are never added, so the
        // result can be shorter than the stored list.
        List lst = new ArrayList();

        IConnection conn = Personal.getConnection();
        // The query matches on the space id as a string plus the opened-discussions key, the same
        // pair that setOpenedDiscussions writes.
        Collection coll = conn.getCollectionByOql(dynamicSpaceOptionClass, "dynamicSpaceId=$1 and key=$2",  			
            new Object[] { dynamicSpaceAdapter.getDynamicSpace().getId().toString(), UNIQUE_DISCUSSIONS_KEY });
        if (coll != null && coll.size() > 0)
        {
          // Only the first row is used. The setter deletes the old row before storing a new one,
          // so normally at most one row matches.
          DynamicSpaceOption dso = (DynamicSpaceOption) coll.toArray()[0];
          if (dso != null && dso.getValue() != null)
          {
          ByteArrayOutputStream output = new ByteArrayOutputStream();
          // The stored value is copied fully into memory. toString decodes it with the platform
          // default charset, which matches the getBytes call in the setter.
          LongBinaryItem.copy(dso.getValue().getInputStream(), output);
          // Stored value is a ";"-separated list of object ids
          String value = output.toString();
          // Each pass takes the text before the first ";" and resolves it. For "A;B;C" the loop
          // handles A and then B, leaving "C" for the step after the loop.
          while (value.indexOf(";") >= 0)
          {
            String strId = value.substring(0, value.indexOf(";"));
            try
            {
              // Any failure to parse or fetch one id is swallowed, so one bad id does not stop the
              // rest from loading.
              Object obj = dynamicSpaceAdapter.getConnection().getByObjectId(ObjectId.fromString(strId));
              lst.add(obj);
            }
            catch (Exception exc)
            {
            }
            // Drops the id just handled together with its separator, so the loop ends once no ";"
            // remains.
            value = value.substring(value.indexOf(";") + 1);
          }
          if (value != null)
          {
            try
            {
              // Resolves the last segment, which has no trailing separator because the setter
              // writes none after the final id.
              Object obj = dynamicSpaceAdapter.getConnection().getByObjectId(ObjectId.fromString(value));
              lst.add(obj);
            }
            catch (Exception exc)
            {
            }
          }
          }
        }
        // With no stored row this gives an empty array, not null. Null comes only from the catch
        // below.
        result = (BObject[]) lst.toArray(new BObject[lst.size()]);
      }
      catch (Exception e)
      {
        log.error("getIpenedDiscussions()", e);
        result = null;
      }
    } catch (Throwable thrown) {
      // The failure is passed to the logging aspect and then rethrown unchanged, so callers still
      // see the exception.
      if (WorkplaceTracing.ajc$if_15()) {
        WorkplaceTracing.aspectOf().ajc$afterThrowing$com_belmemex_core_aspect_log_LogManagement$1$e9dbc24e(thrown,getOpenedDiscussionsJoinPoint);
      }
      throw thrown;
    }
    if (WorkplaceTracing.ajc$if_15()) {
      WorkplaceTracing.aspectOf().ajc$afterReturning$com_belmemex_core_aspect_log_Tracing$2$9a705811(result, getOpenedDiscussionsJoinPoint);
    }
    return result;
  }

  /**
   * <p>
   * Defines for a dynamicSpace the opened discussions array. It's a BObject array that represents
   * all the opened discussions.
   * 
   * </p>
   * 
   * @param dynamicSpaceAdapter The given dynamic space adapter
   * @param openedDiscussions Array of the opened discussions (can be null to clear).
   */
  @SuppressWarnings("unchecked")
  public static void setOpenedDiscussions(IDynamicSpaceAdapter dynamicSpaceAdapter, BObject openedDiscussions[])
  {
    if (WorkplaceTracing.ajc$if_15()) {
      WorkplaceTracing.aspectOf().ajc$before$com_belmemex_core_aspect_log_Tracing$1$9a705811(Factory.makeJP(setOpenedDiscussionsJoinPoint, null, null, dynamicSpaceAdapter, openedDiscussions));
    }
    try {
        // A null adapter makes the call do nothing apart from tracing.
        if (dynamicSpaceAdapter != null)
        {
          DynamicSpaceOption dso = null;
          IConnection conn = Personal.getConnection();
          Collection coll = conn.getCollectionByOql(dynamicSpaceOptionClass, "dynamicSpaceId=$1 and key=$2", 
      					new Object[] { dynamicSpaceAdapter.getDynamicSpace().getId().toString(), UNIQUE_DISCUSSIONS_KEY });
          if (coll != null && coll.size() > 0)
            dso = (DynamicSpaceOption) coll.toArray()[0];
          // The old row is deleted before a new one is created, so each space keeps a single row
          // under this key.
          if (dso != null) conn.delete(dso);
          // If no instance can be created, nothing is stored and the old value has already been
          // deleted.
          dso = DynamicSpaceOption.newDynamicSpaceOptionInstance(conn);
          if (dso != null)
          {
            dso.setDynamicSpaceId(dynamicSpaceAdapter.getDynamicSpace().getId().toString());
            dso.setKey(UNIQUE_DISCUSSIONS_KEY);
            String value = "";
            // A null or empty array leaves the value empty, which clears the opened list.
            if (openedDiscussions != null && openedDiscussions.length > 0) for (int i = 0; i < openedDiscussions.length; i++)
            {
              value += openedDiscussions[i].getId().toString();
              // A separator goes only between ids. For ids X, Y and Z the value becomes "X;Y;Z",
              // with no trailing ";", which is the form the getter splits.
              if (i != openedDiscussions.length - 1)
                value += ";";
            }
			dso.setValue(new LongBinaryItem(UNIQUE_DISCUSSIONS_KEY,value.getBytes()));
            // Persists the new row. Without this call the earlier delete would leave the space
            // with no value under this key.
            dso.store();
          }
        }
    } catch (Throwable thrown) {
      if (WorkplaceTracing.ajc$if_15()) {
        WorkplaceTracing.aspectOf().ajc$afterThrowing$com_belmemex_core_aspect_log_LogManagement$1$e9dbc24e(thrown,setOpenedDiscussionsJoinPoint);
      }
      throw thrown;
    }
    if (WorkplaceTracing.ajc$if_15()) {
      WorkplaceTracing.aspectOf().ajc$afterReturning$com_belmemex_core_aspect_log_Tracing$2$9a705811(null, setOpenedDiscussionsJoinPoint);
    }
  }

  /**
   * <p>
   * Returns for a dynamicSpace its discussion active. It's a BObject that represents the active.
   * discussion.
   * 
   * </p>
   * 
   * @param dynamicSpaceAdapter The given dynamic space adapter
   * @return The active discussion, or null.
   */
  public static BObject getActiveDiscussion(IDynamicSpaceAdapter dynamicSpaceAdapter)
  {
    if (WorkplaceTracing.ajc$if_15()) {
      WorkplaceTracing.aspectOf().ajc$before$com_belmemex_core_aspect_log_Tracing$1$9a705811(Factory.makeJP(getActiveDiscussionJoinPoint, null, null, dynamicSpaceAdapter));
    }
    BObject result;
    try {
      // Stays null unless an id is found and resolves, so lookup errors and an empty value both
      // give null.
      BObject bo = null;
      try
      {
        IConnection conn = Personal.getConnection();
        Collection coll = conn.getCollectionByOql(dynamicSpaceOptionClass, "dynamicSpaceId=$1 and key=$2", 
    					new Object[] { dynamicSpaceAdapter.getDynamicSpace().getId().toString(), ACTIVE_DISCUSSION_KEY });
        // Same lookup as the opened list, but under the active-discussion key and holding a single
        // id with no separator.
        if (coll != null && coll.size() > 0)
        {
          DynamicSpaceOption dso = (DynamicSpaceOption) coll.toArray()[0];
          if (dso != null && dso.getValue() != null)
          {
          ByteArrayOutputStream output = new ByteArrayOutputStream();
          LongBinaryItem.copy(dso.getValue().getInputStream(), output);
          String value = output.toString();
          if (value != null)
          {
          try
          {
            // A failed parse or fetch, or an object that is not a BObject, is caught and silently
            // leaves the result null.
            bo = (BObject) dynamicSpaceAdapter.getConnection().getByObjectId(ObjectId.fromString(value));
          }
          catch (Exception exc)
          {
          }
          }
          }
        }
      }
      catch (Exception e)
      {
        // Errors from the lookup itself, including a null adapter, are logged here rather than
        // thrown, and the method returns null.
        log.error("getActivaDiscussion", e);
      }
      result = bo;
    } catch (Throwable thrown) {
      if (WorkplaceTracing.ajc$if_15()) {
        WorkplaceTracing.aspectOf().ajc$afterThrowing$com_belmemex_core_aspect_log_LogManagement$1$e9dbc24e(thrown,getActiveDiscussionJoinPoint);
      }
      throw thrown;
    }
    if (WorkplaceTracing.ajc$if_15()) {
      WorkplaceTracing.aspectOf().ajc$afterReturning$com_belmemex_core_aspect_log_Tracing$2$9a705811(result, getActiveDiscussionJoinPoint);
    }
    return result;
  }

  /**
   * <p>
   * Defines for a dynamicSpace the active discussion.
   * 
   * </p>
   * 
   * @param dynamicSpaceAdapter The given dynamic space adapter.
   * @param activeDiscussion The active discussion ( can be null to clear active disscussion).
   */
  @SuppressWarnings("unchecked")
  public static void setActiveDiscussion(IDynamicSpaceAdapter dynamicSpaceAdapter, BObject activeDiscussion)
  {
   
      if (WorkplaceTracing.ajc$if_15()) {
      WorkplaceTracing.aspectOf().ajc$before$com_belmemex_core_aspect_log_Tracing$1$9a705811(Factory.makeJP(setActiveDiscussionJoinPoint, null, null, dynamicSpaceAdapter, activeDiscussion));
    }
    try {
        // A null adapter is ignored, matching setOpenedDiscussions.
        if (dynamicSpaceAdapter != null)
        {
          DynamicSpaceOption dso = null;
          IConnection conn = Personal.getConnection();
          Collection coll = conn.getCollectionByOql(dynamicSpaceOptionClass, "dynamicSpaceId=$1 and key=$2",
      					new Object[] { dynamicSpaceAdapter.getDynamicSpace().getId().toString(), ACTIVE_DISCUSSION_KEY });
          if (coll != null && coll.size() > 0)
            dso = (DynamicSpaceOption) coll.toArray()[0];
          // The existing row is deleted first, so at most one active-discussion row per space is
          // written by this method.
          if (dso != null) conn.delete(dso);
          dso = DynamicSpaceOption.newDynamicSpaceOptionInstance(conn);
          if (dso != null)
          {
            dso.setDynamicSpaceId(dynamicSpaceAdapter.getDynamicSpace().getId().toString());
            dso.setKey(ACTIVE_DISCUSSION_KEY);
            // A null discussion is stored as an empty byte array, so the row still exists but
            // holds no id.
            if (activeDiscussion != null)
				dso.setValue(new LongBinaryItem(ACTIVE_DISCUSSION_KEY,activeDiscussion.getId().toString().getBytes()));
			else
				dso.setValue(new LongBinaryItem(ACTIVE_DISCUSSION_KEY,new byte[0]));
            // Saves the new row. If store throws, the old row has already been deleted.
            dso.store();
          }
        }
    } catch (Throwable thrown) {
      if (WorkplaceTracing.ajc$if_15()) {
        WorkplaceTracing.aspectOf().ajc$afterThrowing$com_belmemex_core_aspect_log_LogManagement$1$e9dbc24e(thrown,setActiveDiscussionJoinPoint);
      }
      throw thrown;
    }
    if (WorkplaceTracing.ajc$if_15()) {
    	  WorkplaceTracing.aspectOf().ajc$afterReturning$com_belmemex_core_aspect_log_Tracing$2$9a705811(null, setActiveDiscussionJoinPoint);
    	}
   
  }
  
  /**
   * Class objects obtained by name. This block must run before the join point blocks below, which
   * use discussionManagerClass, and static blocks run in textual order.
   */
  static Class discussionManagerClass;
  static Class dynamicSpaceOptionClass;
  static {
	  	try {
	  		discussionManagerClass = Class.forName("com.belmemex.workplace.ui.discussions.DiscussionManager");
	  	  	dynamicSpaceOptionClass = Class.forName("com.belmemex.models.personal.DynamicSpaceOption");
		} catch (ClassNotFoundException e) {
			// A missing class is turned into an error, so loading this class fails instead of
			// leaving these fields null.
			throw new NoClassDefFoundError(e.getMessage());
		}
   } 
  // Join point descriptors passed to the tracing and logging advice
  private static final JoinPoint.StaticPart constructorJoinPoint;
   static {  Factory factory = new Factory("DiscussionManager.java", discussionManagerClass);
  // Descriptor for the constructor's tracing calls. Each descriptor is built once and reused on
  // every call.
  constructorJoinPoint = factory.makeSJP("constructor-execution", factory.makeConstructorSig("0--com.belmemex.workplace.ui.discussions.DiscussionManager----"), 25);}

  private static final JoinPoint.StaticPart getOpenedDiscussionsJoinPoint;
  static { Factory factory = new Factory("DiscussionManager.java", discussionManagerClass);
  // Descriptor for getOpenedDiscussions, passed to its before, after-returning and after-throwing
  // advice.
  getOpenedDiscussionsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("9-getOpenedDiscussions-com.belmemex.workplace.ui.discussions.DiscussionManager-com.belmemex.workplace.services.IDynamicSpaceAdapter:-dynamicSpaceAdapter:--[Lcom.belmemex.models.base.BObject;-"), 32);}

  private static final JoinPoint.StaticPart setOpenedDiscussionsJoinPoint;
  static { Factory factory = new Factory("DiscussionManager.java", discussionManagerClass);
  // Descriptor for setOpenedDiscussions. Its after-returning advice receives null because the
  // method returns nothing.
  setOpenedDiscussionsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("9-setOpenedDiscussions-com.belmemex.workplace.ui.discussions.DiscussionManager-com.belmemex.workplace.services.IDynamicSpaceAdapter:[Lcom.belmemex.models.base.BObject;:-dynamicSpaceAdapter:bobjects:--void-"), 81);}

  private static final JoinPoint.StaticPart getActiveDiscussionJoinPoint;
  static { Factory factory = new Factory("DiscussionManager.java", discussionManagerClass);
  // Descriptor for getActiveDiscussion, used with the returned discussion in after-returning
  // advice.
  getActiveDiscussionJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("9-getActiveDiscussion-com.belmemex.workplace.ui.discussions.DiscussionManager-com.belmemex.workplace.services.IDynamicSpaceAdapter:-dynamicSpaceAdapter:--com.belmemex.models.base.BObject-"), 119);}

  private static final JoinPoint.StaticPart setActiveDiscussionJoinPoint;
  static { Factory factory = new Factory("DiscussionManager.java", discussionManagerClass);
  // Descriptor for setActiveDiscussion, used for its entry, return and failure tracing.
  setActiveDiscussionJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("9-setActiveDiscussion-com.belmemex.workplace.ui.discussions.DiscussionManager-com.belmemex.workplace.services.IDynamicSpaceAdapter:com.belmemex.models.base.BObject:-dynamicSpaceAdapter:bobject:--void-"), 154);}
}
