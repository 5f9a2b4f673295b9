/*
 * Supplies the cells of a chat history table: column 0 shows the chat image, column 1 the
 * formatted time of the chat's latest message and column 2 the names of its users. Each ChatVO
 * row's data comes from the IUIController, while other element types and columns get empty text
 * and no image.
 */
package com.belmemex.workplace.ui.contacts;

import com.belmemex.forms.swt.SWTStringResource;
import com.belmemex.workplace.services.BelmemexDateFormatter;
import com.belmemex.workplace.services.im.model.ChatVO;
import com.belmemex.workplace.services.im.model.MessageVO;
import com.belmemex.workplace.services.im.model.UserVO;
import com.belmemex.workplace.ui.im.impl.IUIController;

import java.util.Date;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class HistoryTableLabelProvider extends LabelProvider implements ITableLabelProvider
  {
   /**
    * Shown for a user whose full name is null.
    */
   private static final String UNKNOWN_USER=SWTStringResource.getMessage("SWTAssignedTo.text.unknown");
   private IUIController controller;
   private Image chatImage;


   public HistoryTableLabelProvider(IUIController controller, Image chatImage)
     {
      this.controller=controller;
      this.chatImage=chatImage;
     }


   @Override
   public String getColumnText(Object element, int columnIndex)
     {
      if (columnIndex==1)
        {
         if (element instanceof ChatVO)
           {
            ChatVO chat=(ChatVO) element;
            String trueCreationValue="";
            String creationDateString="";
            // The cell stays empty when the chat has no latest message or that message has no
            // creation time.
            MessageVO msgVo=controller.getLatestChatMessage(chat);
            if (msgVo!=null)
              {
               Date trueCreationDate=msgVo.getCreatedTime();
               if (trueCreationDate!=null)
                 {
                  creationDateString=BelmemexDateFormatter.getFormattedDate(trueCreationDate);
                 }
              }
            return creationDateString;
           }
        }
      else if (columnIndex==2)
        {
         if (element instanceof ChatVO)
           {
            ChatVO chat=(ChatVO) element;
            String nameListString="";
            // Each name is followed by a space, e.g. names A and B give "A B "; a null entry adds
            // only a space.
            for (UserVO vo : controller.getUserVOByChat(chat))
              {
               String author="";
               if (vo!=null)
                 {
                  author=vo.getFullName();
                 }
               if (author==null)
                 {
                  author=UNKNOWN_USER;
                 }
               nameListString+=(author+" ");
              }
            return nameListString;
           }
        }
      return "";
     }


   @Override
   public Image getColumnImage(Object element, int columnIndex)
     {
      // Only the first column carries an image.
      if (columnIndex==0)
         return chatImage;
      else
         return null;
     }
  }
