/*
 * Builds the template part of an invitation dialog: an optional template chooser and a language
 * chooser on top, then subject, salutation and message fields below, filled from the selected
 * message template. Templates come from an IMessageTemplateProvider and are fetched again whenever
 * the language changes. After each change the salutation and template lists are rebuilt for that
 * locale. The listeners and the getters share the selected template index, the template array and
 * the language map. buildControl must run before any getter that reads a widget.
 */
package com.belmemex.workplace.ui.contacts;

import com.belmemex.workplace.ui.dialog.LanguagePair;
import com.belmemex.workplace.ui.dialog.MessageTemplate;
import com.belmemex.workplace.util.DialogPropertiesHelper;
import com.belmemex.workplace.util.LanguagePreferences;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DefaultTemplateAreaBuilder implements ITemplateAreaBuilder
  {
   /**
    * Maximum number of characters the message text field accepts.
    */
   private static final int MESSAGE_TEXT_LIMIT=2000;
   private static final int MESSAGE_LABEL_WIDTH=80;
   private static final int MESSAGE_TEXT_HEIGHT=80;
   /**
    * Template selected at start when the constructor is given no index.
    */
   private static final int DEFAULT_TEMPLATE_INDEX=1;
   private Label templateLabel;
   private Label subjectLabel;
   private Label salutationLabel;
   private Label messageLabel;
   private Label languageLabel;
   private Combo templateCombo;
   private Text subjectText;
   private Combo salutationCombo;
   private Text messageText;
   private Combo languageCombo;
   /**
    * Templates for the current locale; the whole array is replaced when another language is
    * chosen, so a stored index points into whichever array is current.
    */
   private MessageTemplate messageTemplate[];
   /**
    * -1 means no template: setTemplateText then leaves the subject, salutation and message fields
    * as they are.
    */
   private int selectedTemplateIndex=-1;
   /**
    * Keyed by the row's position in the available languages array; the language combo is filled in
    * ascending key order, so a key is also that language's combo item index.
    */
   private Map<Integer, LanguagePair> availableLanguageMap=new TreeMap<Integer, LanguagePair>();
   private IMessageTemplateProvider templateProvider;


   public DefaultTemplateAreaBuilder()
     {
      this(new DefaultMessageTemplateProvider(), DEFAULT_TEMPLATE_INDEX);
     }


   public DefaultTemplateAreaBuilder(IMessageTemplateProvider templateProvider)
     {
      this(templateProvider, DEFAULT_TEMPLATE_INDEX);
     }


   public DefaultTemplateAreaBuilder(IMessageTemplateProvider templateProvider, int selectedTemplateIndex)
     {
      this.templateProvider=templateProvider;
      // Templates are first fetched for the default locale's full string, before any widget
      // exists; the language combo listener replaces them later.
      messageTemplate=templateProvider.getTemplates(Locale.getDefault().toString());
      initLanguages();
      // Stored without a range check; the getters use it as is and it preselects the template
      // combo.
      setSelectedTemplateIndex(selectedTemplateIndex);
     }


   public Composite buildControl(Composite parent)
     {
      // The chooser row takes extra width only, the message area extra width and height. The
      // chooser row must be built first because the message area reads the language combo's
      // selection. The parent is returned, not either new composite.
      Composite selectComposite=new Composite(parent, SWT.BOTTOM);
      GridLayout selectLayout=new GridLayout(2, false);
      selectLayout.marginHeight=0;
      selectComposite.setLayout(selectLayout);
      GridData selectData=GridDataFactory.fillDefaults().grab(true, false).create();
      selectComposite.setLayoutData(selectData);
      addTemplateChoiceArea(selectComposite);
      Composite messageComposite=new Composite(parent, SWT.BOTTOM);
      GridLayout messageLayout=new GridLayout(2, false);
      messageLayout.marginBottom=0;
      messageComposite.setLayout(messageLayout);
      GridData messageData=GridDataFactory.fillDefaults().grab(true, true).create();
      messageComposite.setLayoutData(messageData);
      addMessageEditArea(messageComposite);
      return parent;
     }


   public MessageTemplate getSelectedTemplate()
     {
      // Indexes the current template array directly, so the selected index must lie within it and
      // must not be -1.
      return messageTemplate[getSelectedTemplateIndex()];
     }


   public String getMessage()
     {
      // Reads the widget, so buildControl must have run first; the same holds for the salutation,
      // subject and locale getters.
      return messageText.getText();
     }


   public String getSalutation()
     {
      return salutationCombo.getText();
     }


   public String getSubject()
     {
      return subjectText.getText();
     }


   public int getSelectedTemplateIndex()
     {
      return selectedTemplateIndex;
     }


   public void setSelectedTemplateIndex(int selectedTemplateIndex)
     {
      this.selectedTemplateIndex=selectedTemplateIndex;
     }


   public String getSelectedLocale()
     {
      // With no selection the index is -1, which gives the default locale string.
      int selectionIndex=languageCombo.getSelectionIndex();
      return getSelectedLocale(selectionIndex);
     }


   public String getAddonMessage()
     {
      int selectionIndex=getSelectedTemplateIndex();
      // Same range rule as getSelectedTemplate: the index must lie within the current template
      // array.
      return messageTemplate[selectionIndex].getAddonTextMessage();
     }


   protected void addTemplateChoiceArea(Composite parent)
     {
      GridData labelData=new GridData(SWT.RIGHT, SWT.TOP, false, false);
      labelData.widthHint=MESSAGE_LABEL_WIDTH;
      GridData comboData=GridDataFactory.fillDefaults().grab(true, false).create();
      // Combo position of the first language whose locale equals the default locale's language
      // code, ignoring case, or -1 when none matches.
      int defaultIndex=getDefaultLanguageComboSelection();
      // A template chooser appears only with at least two templates; otherwise templateCombo stays
      // null and reloadTemplateCombo does nothing.
      if (messageTemplate!=null&&messageTemplate.length>1)
        {
         templateLabel=new Label(parent, SWT.LEFT);
         templateLabel.setLayoutData(labelData);
         templateLabel.setText(DialogPropertiesHelper.getProperty("label.template", "InviteToBelmemexDialog"));
         templateCombo=new Combo(parent, SWT.DROP_DOWN|SWT.READ_ONLY);
         templateCombo.setLayoutData(comboData);
         reloadTemplateCombo(getSelectedLocale(defaultIndex), getSelectedTemplateIndex());
         templateCombo.addSelectionListener(new SelectionAdapter()
                                             {
                                               public void widgetSelected(SelectionEvent e)
                                                 {
                                                  // The combo position is the template index, because
                                                  // reloadTemplateCombo adds one item per template in
                                                  // array order.
                                                  setSelectedTemplateIndex(templateCombo.getSelectionIndex());
                                                  setTemplateText(false);
                                                 }
                                             });
        }
      languageLabel=new Label(parent, SWT.LEFT);
      languageLabel.setLayoutData(labelData);
      languageLabel.setText(DialogPropertiesHelper.getProperty("label.language", "InviteToBelmemexDialog"));
      languageCombo=new Combo(parent, SWT.DROP_DOWN|SWT.READ_ONLY);
      languageCombo.setLayoutData(comboData);
      // Ascending key order keeps combo positions equal to map keys.
      for (int key : availableLanguageMap.keySet())
        {
         languageCombo.add(availableLanguageMap.get(key).getLocaleName());
        }
      // With -1 nothing is selected, and locale lookups fall back to the default locale.
      languageCombo.select(defaultIndex);
      languageCombo.addSelectionListener(new SelectionAdapter()
                                          {
                                            public void widgetSelected(SelectionEvent e)
                                              {
                                               int index=languageCombo.getSelectionIndex();
                                               String locale=getSelectedLocale(index);
                                               // Swaps in the templates for the chosen locale, then
                                               // rebuilds the lists and fills the fields with the
                                               // template index unchanged, so the same position is
                                               // shown in the new language.
                                               messageTemplate=templateProvider.getTemplates(locale);
                                               setTemplateText(true);
                                              }
                                          });
     }


   protected void addMessageEditArea(Composite parent)
     {
      GridData nameLabelData=new GridData(SWT.LEFT, SWT.TOP, false, false);
      nameLabelData.widthHint=MESSAGE_LABEL_WIDTH;
      GridData nameComboData=GridDataFactory.fillDefaults().grab(true, false).create();
      subjectLabel=new Label(parent, SWT.LEFT);
      subjectLabel.setLayoutData(nameLabelData);
      subjectLabel.setText(DialogPropertiesHelper.getProperty("label.subject", "InviteToBelmemexDialog"));
      subjectText=new Text(parent, SWT.BORDER);
      subjectText.setLayoutData(nameComboData);
      salutationLabel=new Label(parent, SWT.LEFT);
      salutationLabel.setLayoutData(nameLabelData);
      salutationLabel.setText(DialogPropertiesHelper.getProperty("label.salutation", "InviteToBelmemexDialog"));
      salutationCombo=new Combo(parent, SWT.DROP_DOWN|SWT.READ_ONLY);
      salutationCombo.setLayoutData(nameComboData);
      // The language combo already exists here, so the salutation list is loaded for its selected
      // locale.
      String locale=getSelectedLocale(languageCombo.getSelectionIndex());
      reloadSalutationCombo(locale);
      messageLabel=new Label(parent, SWT.LEFT);
      messageLabel.setLayoutData(nameLabelData);
      messageLabel.setText(DialogPropertiesHelper.getProperty("label.message", "InviteToBelmemexDialog"));
      GridData messageTextData=GridDataFactory.fillDefaults().create();
      messageTextData.heightHint=MESSAGE_TEXT_HEIGHT;
      messageTextData.widthHint=420;
      messageText=new Text(parent, SWT.BORDER|SWT.MULTI|SWT.WRAP|SWT.V_SCROLL);
      messageText.setLayoutData(messageTextData);
      messageText.setTextLimit(MESSAGE_TEXT_LIMIT);
      // Must come last, since it writes into the subject, salutation and message widgets created
      // above.
      setTemplateText(false);
     }


   /**
    * Example: with a default locale of de_DE the language code is "de", so a pair at key 2 whose
    * locale equals "de" in any case gives 2.
    */
   private int getDefaultLanguageComboSelection()
     {
      int selectionIndex=-1;
      String defaultLanguage=Locale.getDefault().getLanguage();
      for (int key : availableLanguageMap.keySet())
        {
         if (defaultLanguage.equalsIgnoreCase(availableLanguageMap.get(key).getLocale()))
           {
            selectionIndex=key;
            break;
           }
        }
      return selectionIndex;
     }


   private void setTemplateText(boolean updateLangTemplates)
     {
      int templateIndex=getSelectedTemplateIndex();
      // Only on a language change are the salutation and template lists rebuilt for the new
      // locale, before the fields are filled.
      if (updateLangTemplates)
        {
         String locale=getSelectedLocale(languageCombo.getSelectionIndex());
         reloadSalutationCombo(locale);
         reloadTemplateCombo(locale, templateIndex);
        }
      if (templateIndex>-1)
        {
         subjectText.setText(messageTemplate[templateIndex].getSubjectMessage());
         // The template stores the salutation as a position in the list built by
         // reloadSalutationCombo.
         salutationCombo.select(messageTemplate[templateIndex].getSalutationMessageIndex());
         messageText.setText(messageTemplate[templateIndex].getMessageTextMessage());
        }
     }


   private String getSelectedLocale(int languageComboIndex)
     {
      // Kept when no map key equals the index, e.g. -1 for no selection or an empty map.
      String locale=Locale.getDefault().toString();
      for (int key : availableLanguageMap.keySet())
        {
         if (languageComboIndex==key)
           {
            locale=availableLanguageMap.get(key).getLocale();
            break;
           }
        }
      return locale;
     }


   private void reloadSalutationCombo(String locale)
     {
      // Does nothing before the combo is built or after it is disposed.
      if (salutationCombo!=null&&!salutationCombo.isDisposed())
        {
         salutationCombo.removeAll();
         // The provider gives the number of salutation entries; each is then looked up as
         // combo.salutation.root.0, .1 and so on in the requested locale.
         int propCount=templateProvider.getPropertyCount("combo.salutation.root");
         String propLocale="";
         String nameLocalizedProperty;
         for (int i=0; i<propCount; ++i)
           {
            nameLocalizedProperty=
               DialogPropertiesHelper.getLocalizedProperty("combo.salutation.root."+i, "InviteToBelmemexDialog", locale);
            salutationCombo.add(nameLocalizedProperty);
           }
        }
     }


   private void reloadTemplateCombo(String locale, int index)
     {
      if (templateCombo!=null&&!templateCombo.isDisposed()&&messageTemplate!=null)
        {
         templateCombo.removeAll();
         for (int i=0; i<messageTemplate.length; ++i)
           {
            // A template with an empty title is listed under the localized empty-template text, so
            // each template keeps one item and positions stay equal to indexes.
            if (messageTemplate[i].getTitle().equals(""))
               templateCombo.add(
                  DialogPropertiesHelper.getLocalizedProperty("combo.template.empty", "InviteToBelmemexDialog", locale));
            else
               templateCombo.add(messageTemplate[i].getTitle());
           }
         // Restores the given template index after the list is rebuilt.
         templateCombo.select(index);
        }
     }


   private void initLanguages()
     {
      String[][] langs=LanguagePreferences.getAvailableLanguages();
      // A null array leaves the map empty, so no language is offered and locale lookups use the
      // default locale.
      if (langs!=null)
        {
         for (int i=0; i<langs.length; ++i)
           {
            String[] lang=langs[i];
            // Stops at the first entry that is not a pair and keeps those read before it; e.g.
            // rows of sizes 2, 2, 3, 2 add only keys 0 and 1.
            if (lang.length!=2)
              {
               return;
              }
            availableLanguageMap.put(i, new LanguagePair(lang[1], lang[0]));
           }
        }
      else
        {
         return;
        }
      ;
     }
  }
