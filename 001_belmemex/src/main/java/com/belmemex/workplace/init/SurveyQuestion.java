/*
 * Lists the possible answers to a survey question, each tied to a fixed integer code and to a
 * localized caption looked up by message key; toString returns that caption, and getValues
 * collects the captions of all constants, in declaration order, into a string array for use as a
 * choice list.
 */
package com.belmemex.workplace.init;

public class SurveyQuestion
{
	public enum SurveyAnswer {
		WORD( 0),
		CONFERENCE( 1),
		DOWNLOAD_SITE( 2),
		SEARCH( 3),
		INVITATION( 4),
		NEWS_SITE( 5),
		PRESS( 6),
		BELMEMEX_BLOG( 7),
		BLOG( 8),
		NEWSLETTER( 9);

	    final int value;
	    SurveyAnswer(int value) {
	    	this.value = value;
	    }
	    public int getValue() { return value; }
	    
	    public String getCaption()
	    {
	    	switch (this) {
	    		case WORD :
	    			return Messages.getString("SurveyQuestion.answerword");
	    		case CONFERENCE :
	    			return Messages.getString("SurveyQuestion.answerconference");
	    		case DOWNLOAD_SITE :
	    			return Messages.getString("SurveyQuestion.answerdownloadSite");
	    		case SEARCH :
	    			return Messages.getString("SurveyQuestion.answersearch");
	    		case INVITATION :
	    			return Messages.getString("SurveyQuestion.answerinvitation");
	    		case NEWS_SITE :
	    			return Messages.getString("SurveyQuestion.answernewsSite");
	    		case PRESS :
	    			return Messages.getString("SurveyQuestion.answerpress");
	    		case BELMEMEX_BLOG :
	    			return Messages.getString("SurveyQuestion.answercollanosBlog");
	    		case BLOG :
	    			return Messages.getString("SurveyQuestion.answerblog");
	    		case NEWSLETTER :
	    			return Messages.getString("SurveyQuestion.answernewsletter");
	    		default : return "";
	    	}
	    }

	    public String toString() {
	    	return getCaption();
	    }
	    
	    /**
	     * Joins every caption with a trailing comma and splits the result again, so a caption that
	     * itself contains a comma yields extra elements, and String.split drops the trailing empty
	     * entry.
	     */
	    public static String[] getValues() {
	    	StringBuffer r = new StringBuffer();
	    	for (SurveyAnswer answer : SurveyAnswer.values()) {
	            r.append(answer.toString()).append(",");
	        }
	    	return r.toString().split(",");
	    }
	}
}
