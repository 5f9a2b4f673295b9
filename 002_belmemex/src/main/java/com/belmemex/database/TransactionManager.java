package com.belmemex.database;

/**
 * Nests transactions by counting depth. Only the outermost makeTransaction, at depth 1, commits or
 * rolls back.
 */
public class TransactionManager {
	private static int transactionDepth = 0;
	private static boolean logDepth = false;
	
	private static void incrementTransactionDepth(){
		transactionDepth++;
		if(logDepth) System.out.println("transactionDepth = " + transactionDepth);
	}
	
	private static void decrementTransactionDepth(){
		transactionDepth--;
		if(logDepth) System.out.println("transactionDepth = " + transactionDepth);
	}
	
	private static boolean isMainTransaction(){
		return (transactionDepth == 1) ? true : false;
	}
	
	public static synchronized Object makeTransaction(ITransaction transaction){
		Object returnValue = null;
		
		try{
			incrementTransactionDepth();		
			
			returnValue = transaction.doTransaction();
	
			if(isMainTransaction()){
				ConnectionUtils.commit();
			}
		}
		catch(Exception e){
			// At depth 1 the failure is logged, the work is rolled back and null is returned. Deeper levels rethrow with
			// the message and cause, so the outer level sees the failure and rolls back everything.
			if(isMainTransaction()){
				e.printStackTrace();
				returnValue = null;
				try {
					ConnectionUtils.rollback();
				}
				catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			else{
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		finally{
			// The depth drops even on an exception, which keeps the counter balanced.
			decrementTransactionDepth();
		}		
		
		return returnValue;
	}

	
	
	
}
