/*
 * Keeps one static map shared by all callers, from a key built out of an import job id and a
 * packet id to an ObjectId. Each insert and removal is logged with the map's new size. Callers
 * build the key with createKey and pass that same string to enqueue, replicaExists, getPacketId
 * and dequeue.
 */
package com.belmemex.objectmanager.ojb;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.repository.ObjectId;

import java.util.HashMap;
import java.util.Map;

public class UpdateObjectsQueue {
	private static Log log = LogService.getLog(UpdateObjectsQueue.class);

	private static Map<String, ObjectId> queue = new HashMap<String, ObjectId>();
	/**
	 * Joins the two ids with a hyphen: job 7 and packet 42 give "7-42".
	 */
	public static String createKey(long importJobId, long PacketId) {
		return String.valueOf(importJobId) + "-" + String.valueOf(PacketId);
	}
	
	/**
	 * Map.put replaces any ObjectId already stored under the same key.
	 */
	public static void enqueue(String key, ObjectId objId) {
		queue.put(key, objId);
		log.info("E: (" + key + ", " + objId + ") (" + queue.size() + ")");
	}
	
	public static void dequeue(String key) {
		ObjectId objId = queue.remove(key);
		log.info("D: (" + key + ", " + objId + ") (" + queue.size() + ")");		
	}
	
	public static boolean replicaExists(String key) {
		return queue.containsKey(key);
	}
	
	public static ObjectId getPacketId(String key){
		return queue.get(key);
	}
}
