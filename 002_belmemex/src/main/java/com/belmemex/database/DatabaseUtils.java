/*
 * Runs SQL on the shared connection from ConnectionUtils. makeUpdate binds parameters and executes
 * a DML statement. makeSelect binds parameters and turns each result row into an Object[] whose
 * value kinds come from a type-code array. selectLastInsertedId reads the largest id of a table.
 * None of them commits; the caller, typically inside TransactionManager.makeTransaction, decides
 * when work is committed or rolled back. Each method closes its statement and result set in
 * finally but leaves the connection open.
 */
package com.belmemex.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class DatabaseUtils {

    public static int makeUpdate(String command, Object[] params) throws Exception {
        Connection conn = ConnectionUtils.getDerbyEmbeddedConnection();


        PreparedStatement ps=null;
        try {
            ps = conn.prepareStatement(command);

            // Parameters bind by position at index i+1, since JDBC counts from 1. A null binds as
            // a string-typed SQL NULL, and an element of any other class sets nothing at its
            // position.
            for (int i=0; i< params.length;i++) {
                if (params[i] instanceof String) ps.setString(i+1, (String) params[i]);
                else if (params[i] instanceof Integer) ps.setInt(i+1, (Integer) params[i]);
                else if (params[i] instanceof Timestamp) ps.setTimestamp(i+1, (Timestamp) params[i]);
                else if (params[i] instanceof Long) ps.setLong(i+1, (Long) params[i]);
                else if (params[i] == null) ps.setString(i+1, null);
            }

            return ps.executeUpdate();
        }
        finally {
            if (ps!=null) ps.close();
        }
    }

    public static int selectLastInsertedId(String tableName) throws Exception {
        Connection conn = ConnectionUtils.getDerbyEmbeddedConnection();

        PreparedStatement ps=null;
        ResultSet rs = null;
        try {
            // On an empty table max(id) is SQL NULL, which getInt reads as 0.
            ps = conn.prepareStatement("select max(id) from "+tableName);
            rs = ps.executeQuery();
            if (!rs.next()) { return 0; }
            return rs.getInt(1);
        }
        finally {
            if (rs!=null) rs.close();
            if (ps!=null) ps.close();
        }
    }

    public static List<Object[]> makeSelect(String command, Object[] params, char[] type  ) throws Exception {
        Connection conn = ConnectionUtils.getDerbyEmbeddedConnection();

        PreparedStatement ps=null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(command);

            // Only String, Integer and Timestamp values are bound here.
            for (int i=0; i< params.length;i++) {
                if (params[i] instanceof String) ps.setString(i+1, (String) params[i]);
                if (params[i] instanceof Integer) ps.setInt(i+1, (Integer) params[i]);
                if (params[i] instanceof Timestamp) ps.setTimestamp(i+1, (Timestamp) params[i]);
            }

            rs = ps.executeQuery();

            List<Object[]> result = new ArrayList<Object[]>();
            Object[] temp = null;


            while(rs.next()) {
            	// Each row array is sized by type, not by the result's column count, and type[i]
            	// picks the getter for column i+1: 's' string, 'i' int, 't' timestamp, 'l' long.
            	// Any other code leaves that slot null. For example, type {'i','s'} on row (7,
            	// "a") yields {7, "a"}.
            	Object[] tempArr = new Object[type.length];
            	for(int i =0; i<type.length;i++){
	                switch(type[i]){
	                case 's':
	                	tempArr[i] = rs.getString(i + 1);
	                	break;
	                case 'i':
	                	// getInt returns 0 for SQL NULL, so an 'i' column never yields null.
	                	tempArr[i] = rs.getInt(i + 1);
	                	break;
	                case 't':
	                	tempArr[i] = rs.getTimestamp(i + 1);
	                	break;
	                case 'l':
	                	tempArr[i] = rs.getLong(i + 1);
	                	break;
	                }
            	}
            	result.add(tempArr);
            }

            return result;
        }
        finally {
            if (rs!=null) rs.close();
            if (ps!=null) ps.close();
        }
    }
    
    /**
     * Sample run that binds three Integer values to the three placeholders through makeUpdate.
     */
    public static void main(String[] args) throws Exception{
    	DatabaseUtils.makeUpdate("insert into IM_SCHEMA.chat_participant(participant_id, chat_id, status) values(?, ?, ?)", new Object[] {3, 3, 3});
    }
}
