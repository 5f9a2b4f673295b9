/*
 * Base for actions that send mail invitations: callers set the contact list, subject and message
 * pattern before the action is used, and each subclass reports its outcome through
 * getActionResult.
 */
package com.belmemex.workplace.ui.contacts;

import com.belmemex.workplace.ui.actions.ActionResult;
import com.belmemex.workplace.ui.dialog.MailContactInfo;

import java.util.List;

import org.eclipse.jface.action.Action;

public abstract class MailInviteAction extends Action
  {
   /**
    * Package-private, so classes in this package, subclasses among them, read and write these
    * directly; none is checked for null.
    */
   List<MailContactInfo> contacts;
   String subject;
   String messagePattern;


   public List<MailContactInfo> getContacts()
     {
      return contacts;
     }


   public void setContacts(List<MailContactInfo> contacts)
     {
      this.contacts=contacts;
     }


   public String getSubject()
     {
      return subject;
     }


   public String getMessagePattern()
     {
      return messagePattern;
     }


   public void setSubject(String subject)
     {
      this.subject=subject;
     }


   public void setMessagePattern(String messagePattern)
     {
      this.messagePattern=messagePattern;
     }


   public abstract ActionResult getActionResult();
  }
