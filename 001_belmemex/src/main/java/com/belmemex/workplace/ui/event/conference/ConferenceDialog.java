/*
 * Shows a two-tab dialog where the user picks participants for a VBS conference (tab 0) or a CP
 * conference (tab 1), then turns the choice into a Conference. Each tab pairs a contacts table
 * with a participants table, and both tables read the same Contact objects: a contact's selected
 * flag decides which table lists it. Add and Remove flip that flag, or add and drop typed phone
 * numbers, then refresh both viewers so their content providers recompute the rows. After every
 * change validate() checks the selected count against a per-type limit read from the resource
 * bundle and enables or disables the add and OK buttons. OK closes the dialog only when
 * isConferenceValid passes, and getConference then reads the selection for the active tab.
 */
package com.belmemex.workplace.ui.event.conference;

import com.belmemex.workplace.ui.DefaultBundlePropertiesGetter;
import com.belmemex.workplace.ui.IBundlePropertiesGetter;
import com.belmemex.workplace.ui.ImageFactory;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * The conference dialog for CP conferences and VBS conferences.
 * 
 */
public class ConferenceDialog extends TitleAreaDialog //
{
  /**
   * Static and shared by all instances; every label, message and participant limit in the dialog
   * is read through this getter from the CPConference bundle.
   */
  private static IBundlePropertiesGetter propertyGetter = new DefaultBundlePropertiesGetter( //
    ResourceBundle.getBundle( //
      "com.belmemex.workplace.ui.event.conference.CPConference"));

  /**
   * Holds a typed number until Add turns it into a CP participant; the verify listener keeps it to
   * digits only.
   */
  private Text customPhoneNumber;

  /**
   * Assigned while the tabs are built; the null checks in the tab listener guard against calls
   * that come before they exist.
   */
  private TableViewer cpContactsViewer;
  private TableViewer cpParticipantViewer;
  private TableViewer vbsContactsViewer;
  private TableViewer vbsParticipantViewer;

  /**
   * The list given to the constructor, held by reference, so typed numbers appended here also land
   * in the caller's list. Both CP tables read from it.
   */
  private List<Contact> contacts;
  /**
   * Built once in the constructor. Numbers typed later go only into contacts, so they never show
   * on the VBS tab.
   */
  private List<Contact> vbsContacts;
  /**
   * Limit for the current conference type, reloaded from the bundle by validate. A failed parse
   * leaves the old value, so while it is still 0 a single selected contact already exceeds it.
   */
  private int maxParticipantCount = 0;
  /**
   * Starts at VBS because tab 0 is the VBS tab, and the programmatic setSelection(0) sends no
   * selection event to update it.
   */
  private int conferenceType = Conference.VBS;
  private Button addVBSContact;
  private Button addPhoneNum;
  private Button addCPContact;
  private TabFolder tabFolder;
  /**
   * Trimmed field texts that stay null until the field is first edited; isConferenceValid rejects
   * a VBS conference with a null or empty subject.
   */
  private String subject;
  private String description;
  /**
   * Password and delay keep these defaults until the user edits the fields, and only the VBS
   * Conference receives them.
   */
  private String password = "";
  private int delay = 0;
  
  /**
   * Ids for the dialog's own buttons, distinct from OK_ID and CANCEL_ID; buttonPressed ignores
   * them, and each button acts through its own selection listener.
   */
  private static final int ADD_PHONE_NUMBER                    = 100;
  private static final int ADD_CONTACT_TO_CP_CONFERENCE        = 200;
  private static final int ADD_CONTACT_TO_VBS_CONFERENCE       = 300;
  private static final int REMOVE_CONTACT_FROM_CP_CONFERENCE   = 400;
  private static final int REMOVE_CONTACT_FROM_VBS_CONFERENCE  = 500;

  /**
   * Creates the dialog
   * 
   * @param parentShell the parent shell of this dialog
   * @param contacts a listing of contacts available
   */
  public ConferenceDialog(Shell parentShell, List<Contact> contacts) {
    super(parentShell);
    // Adds SWT.RESIZE to the default style so the user can resize the dialog.
    setShellStyle(getShellStyle() | SWT.RESIZE);

    // With a null list both lists start empty, and vbsContacts then lacks even the current user
    // because fillVBSContacts is skipped.
    if (contacts == null) {
      this.contacts = new ArrayList<Contact>();
      this.vbsContacts = new ArrayList<Contact>();
    } else {
      this.contacts = contacts;
      fillVBSContacts();
    }
  }

  /**
   * Keeps only contacts where isBelmemexContact() holds, then always appends the current user
   * last. An entry equal to the current user is removed first, so the user is not listed twice.
   * The entries are the same objects as in contacts, so a selected flag set on one tab is also
   * seen on the other. The current user is a new object that exists only in this list.
   */
  private void fillVBSContacts() {
    vbsContacts = new ArrayList<Contact>();
    Contact current = Contact.createCurrentUserContact();
    // counter advances only for kept entries, so currentIndex is a position in vbsContacts. For
    // contacts [phone, A, current, B] with the last three Belmemex, current is recorded at index
    // 1. If several entries equal the current user, only the last one's index is kept.
    int counter = 0;
    int currentIndex = -1;
    for (Contact contact : contacts) {
      if (contact.isBelmemexContact()) {
        vbsContacts.add(contact);
        if (contact.equals(current)) {
          currentIndex = counter;
        }
        counter++;
      }
    }

    if (currentIndex > -1) {
      vbsContacts.remove(currentIndex);
    }
    vbsContacts.add(current);
  }

  /**
   * Return a conference object based off the parameters in the dialog.
   * @return a conference object based off the current selections in 
   * the dialog
   */
  public Conference getConference() {
    boolean isVbs = (conferenceType == Conference.VBS);
    // Participants come from the same selected flags that the participants table of the active tab
    // shows.
    Object[] selected = getParticipantsList(isVbs);

    String[] participants = new String[selected.length];

    int counter = 0;
    boolean external = false;

    for (Object item : selected) {
      Contact selectedPerson = (Contact) item;
      participants[counter] = selectedPerson.getValue();
      // Once a non-Belmemex participant is seen, external stays true. For [Belmemex user, home
      // phone] the result is true.
      if (!external) {
        external = !selectedPerson.isBelmemexContact();
      }
      counter++;
    }

    // Only VBS carries delay, subject, description and password; a CP conference gets the type,
    // the participants and the external flag.
    if (isVbs) {
      return new Conference(conferenceType, participants, external, delay,
        subject, description, password);
    }
    return new Conference(conferenceType, participants, external);
  }

  public boolean isVbsConferernce() {
    // conferenceType starts at VBS and changes only when the user selects a tab.
    return (conferenceType == Conference.VBS);
  }
  
  public boolean isCpConferernce() {
    return (conferenceType == Conference.CP);
  }

  @Override
  protected Control createDialogArea(Composite parentPanel) {
    // construct the middle control
    setTitle(propertyGetter.getBundleProperty("cpconference.header.title"));
    setMessage(//
      propertyGetter.getBundleProperty("cpconference.header.info.text"),
      IMessageProvider.INFORMATION);
    // Any failure while loading the banner, Errors included, is swallowed, and the dialog opens
    // without a title image.
    try {
      setTitleImage(ImageFactory.getBannerImage( //
        propertyGetter.getBundleProperty("cpconference.header.icon.path")));
    } catch (Throwable e) {
      /* eat the error */
    }

    tabFolder = new TabFolder(parentPanel, SWT.TOP);
    tabFolder.setLayoutData(GridDataFactory.fillDefaults().grab(true, true)
      .create());
    tabFolder.addSelectionListener(new SelectionListener() {
      @Override
      public void widgetDefaultSelected(SelectionEvent se) {
      }

      @Override
      public void widgetSelected(SelectionEvent se) {
        // The content providers recompute rows only on refresh. A contact selected on one tab can
        // also be an entry in the other tab's list, so the newly shown tab is refreshed. validate
        // then applies that type's limit and button states.
        if (tabFolder.getSelectionIndex() == 0) {
          conferenceType = Conference.VBS;
          if (vbsContactsViewer != null && vbsParticipantViewer != null) {
            vbsContactsViewer.refresh();
            vbsParticipantViewer.refresh();
          }
        }
        if (tabFolder.getSelectionIndex() == 1) {
          conferenceType = Conference.CP;
          if (cpContactsViewer != null && cpParticipantViewer != null) {
            cpContactsViewer.refresh();
            cpParticipantViewer.refresh();
          }
        }
        validate();
      }
    });

    // Creation order fixes the tab indices: VBS is tab 0 and CP is tab 1. The selection listener
    // maps index 0 to VBS and index 1 to CP, so swapping these calls breaks that mapping.
    copmoseVBSTab(tabFolder);
    copmoseCPTab(tabFolder);

    tabFolder.setSelection(0);
    return tabFolder;
  }

  private void copmoseCPTab(TabFolder tabFolder) {
    TabItem cpTabItem = new TabItem(tabFolder, SWT.NONE);
    cpTabItem.setText(propertyGetter
      .getBundleProperty("cpconference.radio.button.belmemex_phone"));

    Composite cpComposite = new Composite(tabFolder, SWT.NONE);
    cpComposite.setLayout(new GridLayout(2, true));
    cpComposite.setLayoutData(GridDataFactory.fillDefaults().grab(true, true)
      .create());

    // The header cell spans both equal columns of cpComposite, so the filter sits above the left
    // and right panels.
    Composite cpComposite_1 = new Composite(cpComposite, SWT.NONE);
    cpComposite_1.setLayout(new GridLayout());
    cpComposite_1.setLayoutData(GridDataFactory.fillDefaults().span(2, 1)
      .create());

    Label label = new Label(cpComposite_1, SWT.NONE);
    label.setText(propertyGetter
      .getBundleProperty("cpconference.body.contacts.label"));

    Label label_1 = new Label(cpComposite_1, SWT.NONE);
    label_1.setText(propertyGetter
      .getBundleProperty("cpconference.body.cp.contacts.filter.label"));

    final Combo contactFilter = new Combo(cpComposite_1, SWT.NONE);
    // The listener maps the combo index to ContactFilterCriteria.values()[index], so getValues()
    // must list entries in the same order.
    contactFilter.setItems(ContactFilterCriteria.getValues());
    contactFilter.select(0);
    contactFilter.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent e) {
        int index = contactFilter.getSelectionIndex();
        // The combo is editable, and typed text leaves no selected item (index -1), which is
        // ignored.
        if (index < 0) {
          return;
        }
        cpContactsViewer.setFilters(new ViewerFilter[] { // 
        new ContactFilter(
          ContactFilterCriteria.values()[index])});
      }
    });

    // Left then right fills the two columns of one row, so this order decides which side each
    // panel takes.
    buildCPLeftPanel(cpComposite);
    buildCPRightPanel(cpComposite);

    // Spans both columns, so the phone label gets its own row and the input row below it takes
    // only the left column.
    Composite cpComposite_2 = new Composite(cpComposite, SWT.NONE);
    cpComposite_2.setLayout(new GridLayout());
    cpComposite_2.setLayoutData(GridDataFactory.fillDefaults().span(2, 1)
      .create());

    Label label_2 = new Label(cpComposite_2, SWT.NONE);
    label_2.setText(propertyGetter
      .getBundleProperty("cpconference.body.phone.label"));

    Composite cpComposite_3 = new Composite(cpComposite, SWT.NONE);
    cpComposite_3.setLayout(new GridLayout(2, false));
    cpComposite_3.setLayoutData(GridDataFactory.fillDefaults().grab(true, false)
      .create());

    customPhoneNumber = new Text(cpComposite_3, SWT.BORDER | SWT.SINGLE);

    customPhoneNumber.setLayoutData(GridDataFactory.swtDefaults()//
      .align(GridData.FILL, GridData.CENTER).grab(true, false).create());

    // only accept number input
    customPhoneNumber.addListener(SWT.Verify, new Listener() {
      public void handleEvent(Event e) {
        // e.text holds only the inserted text. A deletion brings empty text, so the loop never
        // runs and the deletion is allowed. Pasted text with any non-digit is rejected as a whole.
        // Each accepted digit runs validate, which brings back the default message when the limit
        // is not exceeded.
        String string = e.text;
        char[] chars = new char[string.length()];
        string.getChars(0, chars.length, chars, 0);
        for (int i = 0; i < chars.length; i++) {
          if (!('0' <= chars[i] && chars[i] <= '9')) {
            e.doit = false;
            setMessage(propertyGetter
              .getBundleProperty("cpconference.warning.phone_number.input.field"),
              IMessageProvider.WARNING);
            return;
          }
          validate();
        }
      }
    });

    addPhoneNum = createButton(cpComposite_3, ADD_PHONE_NUMBER, //
      propertyGetter.getBundleProperty("cpconference.button.add.label"),
      true);

    addPhoneNum.addSelectionListener(new SelectionListener() {
      @Override
      public void widgetDefaultSelected(SelectionEvent se) {
      }

      @Override
      public void widgetSelected(SelectionEvent se) {
        // Failures while adding are swallowed, so the dialog stays open and unchanged.
        try {
          addCustomPhoneToParticipantList();
        } catch (Exception e) {
          /* ignore errors */
        }
      }
    });

    // Without setControl the tab would show no content.
    cpTabItem.setControl(cpComposite);
  }

  private void copmoseVBSTab(TabFolder parentPanel) {
    TabItem tabItem = new TabItem(parentPanel, SWT.NONE);
    tabItem.setText(propertyGetter
      .getBundleProperty("cpconference.radio.button.cell_phone"));

    Composite controlComposite = new Composite(parentPanel, SWT.NONE);
    controlComposite.setLayout(new GridLayout(2, true));
    controlComposite.setLayoutData(GridDataFactory.fillDefaults().grab(true,
      true).create());

    // this panel spans both columns
    Composite firstHalf = new Composite(controlComposite, SWT.NONE);
    firstHalf.setLayout(new GridLayout());
    firstHalf.setLayoutData(GridDataFactory.fillDefaults().span(2, 1).create());

    Label subjectLabel = new Label(firstHalf, SWT.NONE);
    subjectLabel.setText(propertyGetter
      .getBundleProperty("cpconference.body.vbs.subject.label"));

    final StyledText conferenceSubject = new StyledText(firstHalf, SWT.BORDER | SWT.SINGLE);
    conferenceSubject.setLayoutData(GridDataFactory.fillDefaults()
      .grab(true, false).create());
    // Runs on every edit, so subject always holds the trimmed text. Whitespace alone gives "" and
    // fails the subject check.
    conferenceSubject.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent e) {
        subject = conferenceSubject.getText().trim();
      }
    });

    Label descriptionLabel = new Label(firstHalf, SWT.NONE);
    descriptionLabel.setText(propertyGetter
      .getBundleProperty("cpconference.body.vbs.description.label"));

    final StyledText conferenceDescription = new StyledText(firstHalf,
      SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
    conferenceDescription.setLayoutData(GridDataFactory.fillDefaults()
      .grab(true, false).hint(SWT.DEFAULT, 75).create());
    conferenceDescription.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent e) {
        description = conferenceDescription.getText().trim();
      }
    });

    // The password and delay cells take the two columns of one row, ahead of the contact panels on
    // the next row.
    composeVbsSettings(controlComposite);

    buildVBSLeftPanel(controlComposite);
    buildVBSRightPanel(controlComposite);

    tabItem.setControl(controlComposite);
  }

  /**
   * Adds the password and delay cells to the given two-column composite, one column each.
   */
  private void composeVbsSettings(Composite firstHalf) {
    // password
    Composite passwordComposite = new Composite(firstHalf, SWT.NONE);
    passwordComposite.setLayoutData(GridDataFactory.fillDefaults().grab(true,
      false).create());
    passwordComposite.setLayout(new GridLayout(2, false));

    Label label_2 = new Label(passwordComposite, SWT.NONE);
    label_2.setText(propertyGetter
      .getBundleProperty("cpconference.body.vbs.password.label"));

    final Text conferencePassword = new Text(passwordComposite, SWT.BORDER | SWT.SINGLE);
    // Same digits-only check as the phone field, and it shows the same warning key.
    conferencePassword.addListener(SWT.Verify, new Listener() {
      public void handleEvent(Event e) {
        String string = e.text;
        char[] chars = new char[string.length()];
        string.getChars(0, chars.length, chars, 0);
        for (int i = 0; i < chars.length; i++) {
          if (!('0' <= chars[i] && chars[i] <= '9')) {
            e.doit = false;
            setMessage(propertyGetter
              .getBundleProperty("cpconference.warning.phone_number.input.field"),
              IMessageProvider.WARNING);
            return;
          }
          validate();
        }
      }
    });
    conferencePassword.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent e) {
        password = conferencePassword.getText().trim();
      }
    });

    // delay
    Composite delayComposite = new Composite(firstHalf, SWT.NONE);
    delayComposite.setLayoutData(GridDataFactory.fillDefaults().grab(true,
      false).create());
    delayComposite.setLayout(new GridLayout(2, false));

    Label label_9 = new Label(delayComposite, SWT.NONE);
    label_9.setText(propertyGetter
      .getBundleProperty("cpconference.body.vbs.delay.label"));

    // Read-only, so a user selection always has a valid index for ConferenceDelay.values().
    // select(0) sends no event, so delay stays 0 until the user picks an entry, and it relies on
    // getValues() matching the order of values().
    final Combo conferenceDelay = new Combo(delayComposite, SWT.READ_ONLY);
    conferenceDelay.setItems(ConferenceDelay.getValues());
    conferenceDelay.select(0);
    conferenceDelay.addSelectionListener(new SelectionListener() {
      @Override
      public void widgetDefaultSelected(SelectionEvent se) {
      }

      @Override
      public void widgetSelected(SelectionEvent se) {
        delay = ConferenceDelay.values()[conferenceDelay.getSelectionIndex()]
          .getValue();
      }
    });
  }

  /**
   * Puts the header info message back; validate calls this when under the limit, which clears
   * earlier warnings.
   */
  private void setDefaultMessage() {
    setMessage(propertyGetter.getBundleProperty("cpconference.header.info.text"),
      IMessageProvider.INFORMATION);
  }

  /**
   * The VBS contacts table is always filtered to Belmemex contacts, and this tab has no filter
   * combo to change that.
   */
  private Composite buildVBSLeftPanel(Composite parent) {
    Composite leftPanel = new Composite(parent, SWT.NONE);
    leftPanel.setLayoutData(GridDataFactory.fillDefaults().grab(true, false)
      .create());
    leftPanel.setLayout(new GridLayout());

    // left panel title
    Label leftTitle = new Label(leftPanel, SWT.NONE);
    leftTitle.setText(propertyGetter
      .getBundleProperty("cpconference.body.available.contacts"));

    // left panel selection
    vbsContactsViewer = //
    buildDContactsTable(leftPanel, false, Conference.VBS);
    vbsContactsViewer
      .setFilters(new ViewerFilter[] { // 
      new ContactFilter(ContactFilterCriteria.BELMEMEX_CONTACTS)});

    Composite group2 = new Composite(leftPanel, SWT.NONE);
    group2.setLayoutData(new GridData(SWT.RIGHT, SWT.BEGINNING, false, false));
    // numColumns starts at 0 because Dialog.createButton adds a column for each button it creates,
    // which leaves one column for the single button.
    GridLayout gl2 = new GridLayout();
    gl2.marginHeight = 0;
    gl2.marginWidth = 0;
    gl2.numColumns = 0;
    group2.setLayout(gl2);
    
    addVBSContact = //
    createButton(group2, ADD_CONTACT_TO_VBS_CONFERENCE, //
      propertyGetter.getBundleProperty("cpconference.button.add.label"), true);
    addVBSContact.addSelectionListener(new SelectionListener() {
      @Override
      public void widgetDefaultSelected(SelectionEvent se) {
      }

      @Override
      public void widgetSelected(SelectionEvent se) {
        // Marks the rows picked in the VBS contacts table as participants; failures are swallowed.
        try {
          addContactsToParticipantList(vbsContactsViewer,
            vbsParticipantViewer);
        } catch (Exception e) {
          /* ignore errors */
        }
      }
    });

    return leftPanel;
  }

  private Composite buildCPLeftPanel(Composite parent) {
    Composite leftPanel = new Composite(parent, SWT.NONE);
    leftPanel.setLayoutData(GridDataFactory.fillDefaults().grab(true, false)
      .create());
    leftPanel.setLayout(new GridLayout());

    // left panel title
    Label leftTitle = new Label(leftPanel, SWT.NONE);
    leftTitle.setText(propertyGetter
      .getBundleProperty("cpconference.body.available.contacts"));

    // left panel selection
    cpContactsViewer = //
    buildDContactsTable(leftPanel, false, Conference.CP);
    // Starts with the ALL criterion; the filter combo replaces this filter when its text changes.
    cpContactsViewer.setFilters(new ViewerFilter[] { // 
    new ContactFilter(ContactFilterCriteria.ALL)});

    Composite group2 = new Composite(leftPanel, SWT.NONE);
    group2.setLayoutData(new GridData(SWT.RIGHT, SWT.BEGINNING, false, false));
    GridLayout gl2 = new GridLayout();
    gl2.marginHeight = 0;
    gl2.marginWidth = 0;
    gl2.numColumns = 0;
    group2.setLayout(gl2);
    
    addCPContact = //
    createButton(group2, ADD_CONTACT_TO_CP_CONFERENCE, //
      propertyGetter.getBundleProperty("cpconference.button.add.label"), true);
    addCPContact.addSelectionListener(new SelectionListener() {
      @Override
      public void widgetDefaultSelected(SelectionEvent se) {
      }

      @Override
      public void widgetSelected(SelectionEvent se) {
        try {
          addContactsToParticipantList(cpContactsViewer, cpParticipantViewer);
        } catch (Exception e) {
          /* ignore errors */
        }
      }
    });

    return leftPanel;
  }

  private void addContactsToParticipantList(TableViewer contactsTable,
    TableViewer participantTable) {
    // Nothing moves between lists: setting the flag and refreshing both viewers makes the rows
    // switch tables. An entry shared by contacts and vbsContacts becomes a participant on both
    // tabs. With an empty selection it returns before validate runs.
    IStructuredSelection selection = (IStructuredSelection) contactsTable
      .getSelection();
    if (selection.toArray().length == 0) {
      return;
    }
    for (Object item : selection.toArray()) {
      if (item instanceof Contact) {
        ((Contact) item).setSelected(true);
      }
    }
    participantTable.refresh();
    contactsTable.refresh();
    validate();
  }

  protected void buttonPressed(int buttonId) {
    // Replaces the default handling. OK closes only if isConferenceValid passes, and on failure
    // that method has already shown the error. The custom button ids fall through and do nothing
    // here.
    if (IDialogConstants.OK_ID == buttonId) {
      if (isConferenceValid()) {
        okPressed();
      }
    } else if (IDialogConstants.CANCEL_ID == buttonId) {
      cancelPressed();
    }
  }

  private String getMaxParticipantsCountLabel(int conferenceType) {
    // Has a side effect: it also sets maxParticipantCount. The VBS panel is built before the CP
    // panel, so after both the field holds the CP limit until validate reloads it. A bundle value
    // of "10" sets the limit to 10 and passes "10" into the selected-contacts label. A value that
    // fails to parse gives an empty label and leaves the field as it was.
    String key = "cpconference.body.cp.participant.count";
    if (conferenceType == Conference.VBS) {
      key = "cpconference.body.vbs.participant.count";
    }
    String count = propertyGetter.getBundleProperty(key);
    try {
      maxParticipantCount = Integer.parseInt(count);
      return MessageFormat.format( //
        propertyGetter.getBundleProperty("cpconference.body.selected.contacts"),
        count);
    } catch (Exception e) {
      return "";/* invalid count */
    }
  }

  private void setMaxParticipantsCount() {
    String key;
    // Reloaded on every validate so the limit follows the active tab.
    if (conferenceType == Conference.VBS) {
      key = "cpconference.body.vbs.participant.count";
    } else {
      key = "cpconference.body.cp.participant.count";
    }
    String count = propertyGetter.getBundleProperty(key);
    try {
      maxParticipantCount = Integer.parseInt(count);
    } catch (Exception e) {
      /* keep the previous count */
    }
  }

  private void addCustomPhoneToParticipantList() {
    String number = customPhoneNumber.getText();

    // The verify listener already limits the field to digits, so only the empty case needs a
    // check.
    if (number == null || "".equals(number)) {
      return;
    }

    // Added only to contacts, so the number is a CP-only participant.
    Contact contact = new Contact(number, Contact.CUSTOM_PHONE, true);
    contacts.add(contact);
    cpParticipantViewer.refresh();
    validate();
    // The field is cleared after validate, so the count already includes the new number.
    customPhoneNumber.setText("");
  }

  private void removeContactFromParticipantList(TableViewer contactsTable,
    TableViewer participantTable) {
    IStructuredSelection selection = (IStructuredSelection) participantTable
      .getSelection();
    if (selection.toArray().length == 0) {
      return;
    }
    for (Object item : selection.toArray()) {
      if (item instanceof Contact) {
        Contact contact = (Contact) item;
        // Typed numbers have no place in the contacts table, so they are dropped from the list;
        // other entries are only unselected and go back to the contacts table.
        if (contact.isCustomContact()) {
          contacts.remove(contact);
        } else {
          contact.setSelected(false);
        }
      }
    }
    contactsTable.refresh();
    participantTable.refresh();
    validate();
  }

  private Composite buildVBSRightPanel(Composite parent) {
    Composite rightPanel = new Composite(parent, SWT.NONE);
    rightPanel.setLayout(new GridLayout());
    rightPanel.setLayoutData(GridDataFactory.fillDefaults().grab(true, true)
      .create());

    Label rightTitle = new Label(rightPanel, SWT.NONE);
    // The title shows the VBS limit and, as a side effect, stores it in maxParticipantCount.
    rightTitle.setText(getMaxParticipantsCountLabel(Conference.VBS));
    
    vbsParticipantViewer = buildDContactsTable(rightPanel, true, Conference.VBS);

    Composite group = new Composite(rightPanel, SWT.NONE);
    GridLayout gl = new GridLayout();
    gl.marginHeight = 0;
    gl.marginWidth = 0;
    gl.numColumns = 0;
    group.setLayout(gl);

    Button remove = createButton(group, REMOVE_CONTACT_FROM_VBS_CONFERENCE, //
      propertyGetter.getBundleProperty("cpconference.button.remove.label"),
      true);
    remove.setText(propertyGetter
      .getBundleProperty("cpconference.button.remove.label"));
    remove.addSelectionListener(new SelectionListener() {
      @Override
      public void widgetDefaultSelected(SelectionEvent se) {
      }

      @Override
      public void widgetSelected(SelectionEvent se) {
        try {
          removeContactFromParticipantList(vbsContactsViewer, vbsParticipantViewer);
        } catch (Exception e) {
          /* ignore errors */
        }
      }
    });
    return rightPanel;
  }

  private Composite buildCPRightPanel(Composite parent) {
    Composite rightPanel = new Composite(parent, SWT.NONE);
    rightPanel.setLayout(new GridLayout());
    rightPanel.setLayoutData(GridDataFactory.fillDefaults().grab(true, true)
      .create());

    Label rightTitle = new Label(rightPanel, SWT.NONE);
    // Built after the VBS panel, so this call leaves the CP limit in maxParticipantCount.
    rightTitle.setText(//
      getMaxParticipantsCountLabel(Conference.CP));
    
    cpParticipantViewer = //
      buildDContactsTable(rightPanel, true, Conference.CP);

    Composite group = new Composite(rightPanel, SWT.NONE);
    GridLayout gl = new GridLayout();
    gl.marginHeight = 0;
    gl.marginWidth = 0;
    gl.numColumns = 0;
    group.setLayout(gl);

    Button remove = createButton(group, REMOVE_CONTACT_FROM_CP_CONFERENCE, //
      propertyGetter.getBundleProperty("cpconference.button.remove.label"),
      true);
    remove.setText(propertyGetter
      .getBundleProperty("cpconference.button.remove.label"));
    remove.addSelectionListener(new SelectionListener() {
      @Override
      public void widgetDefaultSelected(SelectionEvent se) {
      }

      @Override
      public void widgetSelected(SelectionEvent se) {
        try {
          removeContactFromParticipantList(cpContactsViewer, cpParticipantViewer);
        } catch (Exception e) {
          /* ignore errors */
        }
      }
    });
    return rightPanel;
  }

  /**
   * Validates all of the selections in lists and field values.
   * updates the error messages on the dialog
   */
  private void validate() {
    // Loads the limit for conferenceType before comparing, so the check always follows the active
    // tab.
    setMaxParticipantsCount();
    Button ok = getButton(OK);
    // The limit itself is allowed: with a limit of 3, three participants pass and a fourth sets
    // the error. Only the active tab's add buttons are disabled; the other tab's buttons are
    // checked again when that tab is selected.
    if (//
      maxParticipantCount < getSelectedContactAmount(
        conferenceType == Conference.VBS)) {

      String message = "cpconference.warning.exceeded.cpparticipant.amount";
      if (conferenceType == Conference.VBS) {
        message = "cpconference.warning.exceeded.vbsparticipant.amount";
        addVBSContact.setEnabled(false);
      } else {
        addPhoneNum.setEnabled(false);
        addCPContact.setEnabled(false);
      }

      setMessage(propertyGetter.getBundleProperty(message), IMessageProvider.ERROR);
      ok.setEnabled(false);
    } else {
      setDefaultMessage();
      // These null checks let this branch run before the buttons are created.
      if (ok != null) {
        ok.setEnabled(true);
      }
      if (conferenceType == Conference.VBS) {
        if (addVBSContact != null) {
          addVBSContact.setEnabled(true);
        }
      } else {
        if (addPhoneNum != null) {
          addPhoneNum.setEnabled(true);
        }
        if (addCPContact != null) {
          addCPContact.setEnabled(true);
        }
      }
    }
  }

  /**
   * Checks if this is a valid conference given the participants of
   * the conference. Update the message accordingly if the conference is
   * invalid.
   * Note this does not validate the textual input. That should be
   * taken care of by disallowing that input while being entered.
   * 
   * @return true if the conference is valid to be created
   */
  private boolean isConferenceValid() {
    // VBS needs a non-empty trimmed subject and at least one participant. CP needs exactly two
    // selected entries, and at most one of them may be a non-Belmemex contact. For example, two
    // phone numbers fail the second check.
    if (conferenceType == Conference.VBS) {
      if (subject == null || subject.length() == 0) {
        setMessage(propertyGetter.getBundleProperty("cpconference.warning.vbs.subject.field"),
          IMessageProvider.ERROR);
        return false;
      }
      
      if (//
        getSelectedContactAmount(true) < 1) {
        setMessage(propertyGetter.getBundleProperty("cpconference.warning.vbs.bad.participant.amount"),
          IMessageProvider.ERROR);
        return false;
      }
    } else {
      if (//
        getSelectedContactAmount(false) != 2) {
        setMessage(propertyGetter.getBundleProperty("cpconference.warning.cp.bad.participant.amount"),
          IMessageProvider.ERROR);
        return false;
      } else if (getSelectedPhoneAmount(false) > 1) {
        setMessage(propertyGetter.getBundleProperty("cpconference.warning.cp.bad.participant.sequence"),
          IMessageProvider.ERROR);
        return false;
      }
    }
    return true;
  }

  /**
   * Build the table with all its needed components. 
   * 
   * @param parent the parent panel of the table viewer
   * @param participatns whether or not the contents are associated with 
   * participants or contacts
   * @param conferenceType the type of conference the table belongs to
   * 
   * @return a configured table viewer
   */
  private TableViewer buildDContactsTable(Composite parent,
    boolean participatns, int conferenceType) {

    // MULTI lets several rows be added or removed at once.
    TableViewer tableViewer = //
    new TableViewer(parent,//
      SWT.BORDER//
        | SWT.FULL_SELECTION//
        | SWT.MULTI);

    // Final copies so the anonymous content provider can read them on every refresh.
    final boolean participants = participatns;
    final boolean isVBS = (conferenceType == Conference.VBS);

    Table table = tableViewer.getTable();
    table.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).hint(
      SWT.DEFAULT, 100).create());

    // One column, given the whole weight of the TableLayout, so it fills the table's width.
    TableColumn column = new TableColumn(table, SWT.NONE);
    column.setData(100);

    TableLayout layout = new TableLayout();
    layout.addColumnData(new ColumnWeightData(100));
    table.setLayout(layout);

    tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      @Override
      public void selectionChanged(SelectionChangedEvent sce) {
      }
    });

    tableViewer.setContentProvider(new IStructuredContentProvider() {
      @Override
      public void dispose() {
      }

      @Override
      public Object[] getElements(Object inputElement) {
        // Ignores inputElement and rebuilds the rows from the shared lists on each refresh: the
        // participants table gets selected entries and the contacts table gets the rest.
        if (contacts != null) {
          if (participants) {
            return getParticipantsList(isVBS);
          } else {
            return getContactsList(isVBS);
          }
        }
        return new Object[0];
      }

      @Override
      public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
      }
    });

    tableViewer.setLabelProvider(new ITableLabelProvider() {
      public boolean isLabelProperty(Object element, String property) {
        return false;
      }

      public void removeListener(ILabelProviderListener listener) {
      }

      public void addListener(ILabelProviderListener listener) {
      }

      public void dispose() {
      }

      public String getColumnText(Object obj, int columnIndex) {
        String retVal = "";
        if (obj instanceof Contact) {
          retVal = ((Contact) obj).getName();
        }
        return retVal;
      }

      public Image getColumnImage(Object obj, int columnIndex) {
        Image image = null;
        if (obj instanceof Contact) {
          image = ((Contact) obj).getImage();
        }
        return image;
      }
    });

    // The input is only a placeholder that makes the viewer fetch its first rows; the real content
    // comes from getElements.
    tableViewer.setInput(new Object());
    // Rows are shown in the comparator's order, not in list order.
    tableViewer.setComparator(Contact.getContactComparator());

    return tableViewer;
  }

  private Object[] getParticipantsList(boolean isVbs) {
    // The array is sized to the selected count, so it fits exactly. With 3 of 10 entries selected
    // the result holds those 3 in list order, and with none selected it is empty.
    int amount = getSelectedContactAmount(isVbs);
    Object[] result = new Object[amount];
    int counter = 0;
    List<Contact> scource = isVbs ? //
    vbsContacts : contacts;
    if (amount <= 0) {
      return result;
    }
    for (Contact contact : scource) {
      if (contact.isSelected()) {
        result[counter] = contact;
        counter++;
      }
      if (counter > amount) {
        break;
      }
    }
    return result;
  }

  private Object[] getContactsList(boolean isVbs) {
    List<Contact> source = isVbs ? //
    vbsContacts : contacts;
    // Unselected entries only. A list of 12 with 2 selected gives an array of 10.
    int amount = source.size() - getSelectedContactAmount(isVbs);
    Object[] result = new Object[amount];
    int counter = 0;
    if (amount <= 0) {
      return result;
    }
    for (Contact contact : source) {
      if (!contact.isSelected()) {
        result[counter] = contact;
        counter++;
      }
      if (counter > amount) {
        break;
      }
    }
    return result;
  }

  /**
   * Counts selected entries in the chosen list; the limit check, the array sizes and the
   * participant rules all rely on it.
   */
  private int getSelectedContactAmount(boolean isVbs) {
    int counter = 0;
    List<Contact> source = isVbs ? //
    vbsContacts : contacts;
    for (Contact contact : source) {
      if (contact.isSelected()) {
        counter++;
      }
    }
    return counter;
  }

  /**
   * Counts selected entries that are not Belmemex contacts. isConferenceValid allows at most one
   * of these for CP.
   */
  private int getSelectedPhoneAmount(boolean isVbs) {
    int counter = 0;
    List<Contact> source = isVbs ? //
    vbsContacts : contacts;
    for (Contact contact : source) {
      if (contact.isSelected() && !contact.isBelmemexContact()) {
        counter++;
      }
    }
    return counter;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    // OK starts disabled, but the validate call below enables it whenever the count is within the
    // limit, including when no one is selected yet.
    Button okBtn = createButton(parent, IDialogConstants.OK_ID, //
      propertyGetter.getBundleProperty("cpconference.button.start.label"),
      true);
    okBtn.setEnabled(false);
    createButton(parent, IDialogConstants.CANCEL_ID, //
      propertyGetter.getBundleProperty("cpconference.button.cancel.label"),
      false);
    validate();
  }

  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setText(propertyGetter
      .getBundleProperty("cpconference.window.title"));
  }

  /**
   * Builds demo data of 40 entries: 10 Belmemex users, then 10 each of home, mobile and office
   * numbers made from one digit repeated seven times. For i = 4 the home entry is "4444444(User 4
   * Home Phone)".
   */
  private static List<Contact> generateContactList() {
    List<Contact> generatedList = new ArrayList<Contact>();
    for (int i = 0; i < 10; i++) {
      generatedList.add(new Contact("Belmemex User " + i, Contact.BELMEMEX_CONTACT));
    }
    for (int i = 0; i < 10; i++) {
      StringBuilder telephone = new StringBuilder();
      for (int j = 0; j < 7; j++) {
        telephone.append(i);
      }
      generatedList.add(new Contact(telephone.toString() + //
        "(User " + i + " Home Phone)", Contact.HOME_PHONE));
    }
    for (int i = 0; i < 10; i++) {
      StringBuilder telephone = new StringBuilder();
      for (int j = 0; j < 7; j++) {
        telephone.append(i);
      }
      generatedList.add(new Contact(telephone.toString() + //
        "(User " + i + " Mobile Phone)", Contact.MOBILE_PHONE));
    }
    for (int i = 0; i < 10; i++) {
      StringBuilder telephone = new StringBuilder();
      for (int j = 0; j < 7; j++) {
        telephone.append(i);
      }
      generatedList.add(new Contact(telephone.toString() + //
        "(User " + i + " Office Phone)", Contact.OFFICE_PHONE));
    }
    return generatedList;
  }

  public static void main(String[] args) {
    // Opens the dialog on its own with generated contacts; setBlockOnOpen makes open() return only
    // after the dialog closes.
    Display display = Display.getDefault();
    Shell shell = new Shell(display);
    ConferenceDialog dialog = new ConferenceDialog(shell, generateContactList());
    dialog.setBlockOnOpen(true);
    dialog.open();
  }
}
