/*
 * A top-level JFace window that shows a tab folder with a sortable contact list, a filtered and
 * sorted recent-chat history, and a further tab built by NotConnectedMembersTabBuilder. The
 * controller-taking constructor creates the contact content provider and the toolbar actions
 * first; open() then asks for a toolbar, so shell creation runs createToolBarManager over
 * toolBarActions and createContents to build the tabs, tables and context menus. Other threads
 * report changes through the update, add and remove methods, which post work to the UI thread and
 * touch a viewer only while it is undisposed. contactSelectionProvider lets the remove, call and
 * profile actions read the contact selection, and close stores the shell geometry so a reopened
 * window starts where it was.
 */
package com.belmemex.workplace.ui.contacts;

import com.belmemex.workplace.services.im.model.ChatVO;
import com.belmemex.workplace.services.im.model.UserVO;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.actions.ShowContactProfileAction;
import com.belmemex.workplace.ui.actions.StartBelmemexPhoneCallAction;
import com.belmemex.workplace.ui.actions.StartBelmemexPhoneConferenceAction;
import com.belmemex.workplace.ui.event.conference.IMDialogContactListProvider;
import com.belmemex.workplace.ui.im.impl.ContactContextMenuBuilder;
import com.belmemex.workplace.ui.im.impl.HistoryTableComparator;
import com.belmemex.workplace.ui.im.impl.HistoryTableFilter;
import com.belmemex.workplace.ui.im.impl.ICallTargetProvider;
import com.belmemex.workplace.ui.im.impl.IMGUIController;
import com.belmemex.workplace.ui.im.impl.IUIController;
import com.belmemex.workplace.ui.im.impl.OpenChatAction;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * The Belmemex Phone Contact List Window.
 * 
 */

public class ContactPageBook extends ApplicationWindow {

	/**
	 * Content of the contacts tab; it holds the contacts table in a one-column grid.
	 */
	private Composite	contactComposite;

	private Composite	historyComposite;

	/**
	 * Contacts list shown on tab 0; the viewer feeds it from contactsTableContentProvider and
	 * sorts it with ContactComparator.
	 */
	Table								contactsTable;
	TableViewer					contactsTableViewer;
	
	/**
	 * The participant column's width is recomputed from the table width whenever the table is
	 * resized.
	 */
	TableColumn					statusColumn;
	TableColumn					participantColumn;

	
	/**
	 * Recent-chat list shown on tab 1, backed by historyTableContentProvider.
	 */
	Table								historyTable;
	TableViewer					historyTableViewer;
	/**
	 * chatColumn takes whatever width is left after all three history columns are packed.
	 */
	TableColumn					imageColumn;
	TableColumn					chatColumn;
	

	/**
	 * Tab index 0 is contacts and 1 is history; getActiveViewer and contactSelectionProvider rely
	 * on these indices.
	 */
	CTabFolder					tabFolder;
	CTabItem						contactsTab;
	CTabItem						historyTab;
	/**
	 * Created in createContents; updateUsers refreshes it together with the contacts table.
	 */
	IActionTabBuilder notConnectedTabBuilder;

	private MenuItem					startOpenChatItem;

	private MenuItem					showContactProfileItem;

	private MenuItem					deleteContactItem;

	private MenuItem 					startConferenceItem;
	
	
	
	/**
	 * Items of this menu have their enablement reset each time it is shown, from the selection and
	 * the matching actions.
	 */
	private Menu							contactContextMenu;

	private MenuItem					openExistingChatItem;

	private Menu historyContextMenu;

	private OpenChatAction					openChatAction;

	private IAction	addContactAction;

	private IAction removeContactAction;



	/**
	 * Filled by createActions, which only the controller-taking constructor calls, and read once
	 * by createToolBarManager when the toolbar is built.
	 */
	private List<IAction>	toolBarActions	= new ArrayList<IAction>( );

	/**
	 * Stays null when the no-argument constructor is used.
	 */
	IMGUIController					guiController	= null;

	private StartBelmemexPhoneConferenceAction	conferenceAction;

	/**
	 * Static, so the bundle and the three images are loaded once at class initialization and
	 * shared by every instance; close does not dispose them.
	 */
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle( "com.belmemex.workplace.ui.contacts.ContactPageBookBundle" ); //$NON-NLS-1$
	private static final Image chatImage = ImageFactory.getImage( "user_message_new_16.png" ); //$NON-NLS-1$
	private static final Image contactsImage = ImageFactory.getImage( "users3_16.png" ); //$NON-NLS-1$
	private static final Image clockImage = ImageFactory.getImage( "clock.png" ); //$NON-NLS-1$

	/**
	 * Five colors created in createContents and disposed in close, because SWT colors hold system
	 * resources.
	 */
	private Color[]	tabBackgroundColorGradient;

	private IStructuredContentProvider contactsTableContentProvider;

	private IAction	userProfileAction;

	private StartBelmemexPhoneCallAction cpDirectCallAction;

	/**
	 * Null until first computed by getInitialLocation; close overwrites it with the shell's
	 * location so a reopen reuses it.
	 */
	private Point initialLocation;

	/**
	 * Same lifecycle as initialLocation, but for the shell size.
	 */
	private Point initialSize;

	public TableViewer getContactsTableViewer( ) {
		return this.contactsTableViewer;
	}

	/**
	 * Returns the contact table's selection only while tab 0 is selected and null on any other
	 * tab, so actions sharing this provider see no contacts while the history or another tab is
	 * showing.
	 */
	private ISimpleStructuredSelectionProvider	contactSelectionProvider	= new ISimpleStructuredSelectionProvider( ) {

																												public IStructuredSelection getSelection( ) {
																													if( tabFolder != null && tabFolder.getSelectionIndex( ) == 0 && contactsTableViewer != null)
																														return ( IStructuredSelection )contactsTableViewer.getSelection( );																														
																													
																													return null;
																												};
																											};

	/**
	 * Ignores the viewer input and asks the controller for its recent chats on every refresh; with
	 * no controller the table is empty.
	 */
	private IStructuredContentProvider historyTableContentProvider = new IStructuredContentProvider ( ) {

    public Object[] getElements ( Object input ) {
      IUIController guiController = getGUIController ( );
      if( guiController != null ) {
        return guiController.getRecentChats ( ).toArray ( );
      }
      return new Object[] { };
    }

    public void dispose ( ) {
    }

    public void inputChanged ( Viewer viewer, Object oldInput, Object newInput ) {
    }

	};
	/**
	 * Instantiates a new contact page book.
	 */
	public ContactPageBook( ) {
		// A null parent shell makes this a top-level window; no controller, content provider or
		// actions are set up.
		super( ( Shell )null );
		
	}

	public ContactPageBook( IMGUIController guiController ) {
		super( ( Shell )null );
		
		this.guiController = guiController;
		// The content provider and actions exist before any widget does; createContents and
		// createToolBarManager read them later.
		this.contactsTableContentProvider = new ContactsContentProvider(guiController);
		createActions( );
	}

	/**
	 * Update users.
	 */
	public void updateUsers( ) {
		// asyncExec lets non-UI threads call this; the runnable runs later on the UI thread, by
		// which time the window may be closed, hence the disposal check.
		Display.getDefault( ).asyncExec( new Runnable( ) {

			public void run( ) {
				if( contactsTableViewer != null && !contactsTableViewer.getControl( ).isDisposed( ) )
					contactsTableViewer.refresh( );
				
				if (notConnectedTabBuilder != null) {
					notConnectedTabBuilder.refresh( );
				}	
			}
		} );
	}

	/**
	 * Update user status.
	 * 
	 * @param user
	 *            the updated user
	 */
	public void updateUserStatus( final UserVO user ) {
		// The user argument is not used; the whole contacts table is refreshed.
		Display.getDefault( ).asyncExec( new Runnable( ) {

			public void run( ) {
				if( contactsTableViewer != null && !contactsTableViewer.getControl( ).isDisposed( ) )
					contactsTableViewer.refresh( );
			}
		} );
	}

	 /**
  	 * @see org.eclipse.jface.window.Window#open()
  	 */
  	public int open ( ) {
  		// The toolbar must be requested before super.open creates the shell; creation then calls
  		// createToolBarManager.
  		addToolBar( SWT.FLAT | SWT.WRAP );
  		int result = super.open( );
  		// Runs after the shell and tabs exist, so the contacts tab is shown and focused on every
  		// open.
  		tabFolder.setSelection( 0 );
  		contactsTable.setFocus( );
  		return result;
  	}
  
	/**
	 * Bring to front.
	 */
	public void bringToFront( ) {

		// Requires an open window, since getShell is null before creation and after close; a
		// minimized shell is restored before activation.
		Shell shell = getShell( );

		if( shell.getMinimized( ) ) {
			shell.setMinimized( false );
		}
		getShell( ).forceActive( );

	}

	protected void configureShell( Shell shell ) {
		super.configureShell( shell );
		shell.setText( getBundleProperty( "title" ) ); //$NON-NLS-1$
		// Keeps the shell at least 100 by 200 pixels.
		shell.setMinimumSize( 100, 200 );
	}

	public void updateChats( ) {
		Display.getDefault( ).asyncExec( new Runnable( ) {

			public void run( ) {
				if( historyTableViewer != null && !historyTableViewer.getControl( ).isDisposed( ) )
					historyTableViewer.refresh( );
			}
		} );
	}  
	
	public void addChat( final ChatVO chat ) {
		Display.getDefault( ).asyncExec( new Runnable( ) {

			public void run( ) {
				if( historyTableViewer != null && !historyTableViewer.getControl( ).isDisposed( ) )
					historyTableViewer.add( chat );
			}
		} );
	}  
	
	public void removeChat( final ChatVO chat ) {
		Display.getDefault( ).asyncExec( new Runnable( ) {

			public void run( ) {
				if( historyTableViewer != null && !historyTableViewer.getControl( ).isDisposed( ) )
					historyTableViewer.remove( chat );
			}
		} );
	}  
	
	public void updateChat( final ChatVO chat ) {
		Display.getDefault( ).asyncExec( new Runnable( ) {

			public void run( ) {
				if( historyTableViewer != null && !historyTableViewer.getControl( ).isDisposed( ) ) {
					// update relabels only this chat; refresh(false) then re-applies the filter
					// and comparator without relabeling every row, so the chat moves to its new
					// sorted position.
					historyTableViewer.update(chat,null);
					historyTableViewer.refresh( false );
				}
			}
		} );
	}


	/**
	 * JFace drops its shell reference once the window has closed, so null means closed or never
	 * opened.
	 */
	public boolean isClosed() {
		return getShell()==null;
	}

	  public boolean close ( ) {
	   // Only the gradient colors are disposed here; the static images stay loaded for later
	   // instances.
	   if ( tabBackgroundColorGradient != null) {
	     for ( Color color : tabBackgroundColorGradient ) {
	       if ( color != null && !color.isDisposed ( ) )
	         color.dispose ( );
	     }
	   }
	      
	    // Geometry must be read before super.close, because that disposes the shell and clears
	    // getShell.
	    this.initialLocation = getShell().getLocation();
	    this.initialSize = getShell().getSize();
	    return super.close ( );
	  }
	  
	/**
	 * @see org.eclipse.jface.window.ApplicationWindow#createToolBarManager(int)
	 */
	@Override
	protected ToolBarManager createToolBarManager( int style ) {
		// Each action becomes a contribution item forced to show its text beside its image, in
		// list order.
		ToolBarManager toolBarManager = super.createToolBarManager( style );
		if( toolBarActions != null ) {
			for( IAction action : toolBarActions ) {
				ActionContributionItem item = new ActionContributionItem( action );
				item.setMode( ActionContributionItem.MODE_FORCE_TEXT );
				toolBarManager.add( item );	
			}
		}
		return toolBarManager;
	}

	/**
	 * Create contents of the window.
	 * 
	 * @param parent
	 */
	protected Control createContents( Composite parent ) {

		tabFolder = new CTabFolder( parent, SWT.TOP );
		
    
    Display display = Display.getDefault();
    
    // Five colors with four percentages: white at the top edge, the second color at 5% of the tab
    // height, the third at 35%, and the fourth at 75%; the last two colors are equal, so 75% to
    // 100% is solid, and true makes the gradient vertical.
    tabBackgroundColorGradient = new Color[] {
        new Color(display, new RGB(255, 255, 255)),
        new Color(display, new RGB(222, 226, 235)),
        new Color(display, new RGB(179, 187, 209)),
        new Color(display, new RGB(157, 167, 195)),
        new Color(display, new RGB(157, 167, 195)),
    };
    tabFolder.setSelectionBackground( tabBackgroundColorGradient ,
        new int[] { 5, 35, 75, 100 }, true );
    tabFolder.setSimple( false );
		
		// Creation order fixes the tab indices, contacts at 0 and history at 1.
		contactsTab = new CTabItem( tabFolder, SWT.NONE );
		contactsTab.setImage( contactsImage );
		contactsTab.setText( getBundleProperty( "tab.contacts.title" ) ); //$NON-NLS-1$

		historyTab = new CTabItem( tabFolder, SWT.NONE );
		historyTab.setImage( clockImage );
		historyTab.setText( getBundleProperty( "tab.history.title" ) ); //$NON-NLS-1$

		contactComposite = new Composite( tabFolder, SWT.NONE );

		GridLayout contactCompositeGridLayout = new GridLayout( 1, false );

		contactComposite.setLayout( contactCompositeGridLayout );
		createContactsArea( contactComposite );

		historyComposite = new Composite( tabFolder, SWT.NONE );

		GridLayout historyCompositeGridLayout = new GridLayout( 1, false );

		historyComposite.setLayout( historyCompositeGridLayout );		
		createHistoryArea( historyComposite );
		
		contactsTab.setControl( contactComposite );
		historyTab.setControl( historyComposite );

		// The builder receives the singleton controller, not the guiController field, and gets the
		// folder only after both fixed tabs exist.
		notConnectedTabBuilder = new NotConnectedMembersTabBuilder(IMGUIController.getInstance( ));
		notConnectedTabBuilder.buildTab( tabFolder );
		// Switching tabs changes the active viewer, so enablement is recomputed.
		tabFolder.addSelectionListener( new SelectionAdapter( ) {
			@Override
			public void widgetSelected( SelectionEvent e ) {
				updateActionsEnablement( );
			}
		} );
		return parent;
	}

	/**
	 * Reuses the location remembered on close, so a reopened window appears where it was.
	 * @return the initial location
	 */
	@Override
	protected Point getInitialLocation( Point initialSize ) {
	    // The first call stores the default location; afterwards the stored value, refreshed by
	    // close, is used.
	    if (initialLocation == null) {
	    	initialLocation  = super.getInitialLocation( initialSize );
	    }
	    return initialLocation;
	  }
	
	/**
   * Reuses the size remembered on close, falling back to the default size.
   * 
   * @return the initial size
   */
  @Override
  protected Point getInitialSize() {
    if(initialSize ==null){
      initialSize =  super.getInitialSize();
    }
    return initialSize;
  }
  

	/**
	 * @param contactComposite
	 */
	private void createContactsArea( Composite contactComposite ) {
	  // Single selection with full-row highlight and a vertical scrollbar only.
	  contactsTable = new Table ( contactComposite , SWT.BORDER | SWT.SINGLE | SWT.NO_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION );
	  contactsTableViewer = new TableViewer( contactsTable );
	  contactsTableViewer.getTable( ).setLinesVisible( false );
	  
    // Create and setup all the columns
    statusColumn = new TableColumn( contactsTableViewer.getTable( ), SWT.NONE );
    participantColumn = new TableColumn( contactsTableViewer.getTable( ), SWT.NONE );
    TableLayout layout = new TableLayout( );
    layout.addColumnData(new ColumnWeightData ( 10 , 20 , false ) ) ; // status: at least 20 pixels, not resizable
    layout.addColumnData(new ColumnWeightData ( 90 , 80 , true ) ) ; // name takes the remaining space 
    contactsTableViewer.getTable( ).setLayout( layout );
    
    contactsTable.addControlListener ( new ControlAdapter( ) {
      
      public void controlResized ( ControlEvent e ) {
        // Example: a 250-pixel table with a 20-pixel status column gives the participant column
        // 225 pixels, keeping 5 pixels spare.
        participantColumn.setWidth ( contactsTable.getSize ( ).x - statusColumn.getWidth ( )  - 5);
      }
      
    });
    
    GridData gridData = new GridData ( GridData.FILL_BOTH );
    gridData.heightHint = 350;
    gridData.widthHint = 250;
	  contactsTableViewer.getTable( ).setLayoutData( gridData );
	  contactsTableViewer.setContentProvider( this.contactsTableContentProvider);
		contactsTableViewer.setLabelProvider( new ContactsTableLabelProvider(getGUIController()) );

		contactsTableViewer.getTable( ).addMouseListener( new MouseAdapter( ) {
			public void mouseDoubleClick( MouseEvent e ) {

				// The index check skips double-clicks on an empty area; only the first selected
				// user is used.
				if( contactsTableViewer.getTable( ).getSelectionIndex( ) > -1 ) {
					IStructuredSelection selection = ( IStructuredSelection )contactsTableViewer.getSelection( );
					if( selection != null && selection.size( ) > 0 ) {
						UserVO selectedUser = ( UserVO )selection.getFirstElement( );
							openChat( selectedUser, getGUIController( ) );
					}
				}

			}
		} );

		contactsTableViewer.addSelectionChangedListener( new ISelectionChangedListener( ) {
			public void selectionChanged( SelectionChangedEvent event ) {
				updateActionsEnablement( );
			}
		} );

		contactsTableViewer.setComparator( new ContactComparator( ) );
		// The dummy input only triggers the first fetch, because the content provider works from
		// the controller, not the input.
		contactsTableViewer.setInput( new Object( ) );

		contactContextMenu = new Menu( contactsTableViewer.getTable( ) );

		contactsTableViewer.getTable( ).setMenu( contactContextMenu );

		contactContextMenu.addMenuListener( new MenuAdapter( ) {

			// With a row selected, delete, conference and profile follow their actions' isEnabled;
			// with none, open chat, delete and profile are disabled.
			public void menuShown( MenuEvent e ) {
				if( contactsTableViewer.getTable( ).getSelectionIndex( ) > -1 ) {
					startOpenChatItem.setEnabled( true );
					deleteContactItem.setEnabled( removeContactAction.isEnabled( ) );
					startConferenceItem.setEnabled( conferenceAction.isEnabled( ) );
					showContactProfileItem.setEnabled( userProfileAction.isEnabled( ) );
				} else {
					startOpenChatItem.setEnabled( false );
					deleteContactItem.setEnabled( false );
					showContactProfileItem.setEnabled( false );
				}
			}
		} );

		createOpenChatMenuItem( );
		// The call provider gives the first selected contact as single target and all UserVO
		// elements from contactSelectionProvider as the list.
		ContactContextMenuBuilder cmb = new ContactContextMenuBuilder ( new ICallTargetProvider( ){

      public UserVO getCallTarget( ) {
        return getSelectedContact();
      }

      public List<UserVO> getSelectedCallTargets( ) {
        List<UserVO> returnList = new ArrayList<UserVO> ( );
        ISimpleStructuredSelectionProvider ssp = contactSelectionProvider;
        IStructuredSelection selection = ssp.getSelection ( );
        for ( Object o : selection.toArray ( ) ) {
           if ( o instanceof UserVO ) {
             returnList.add ( (UserVO)o );
           }
        }
        return returnList;
      }
		  
		} );
		
		// Menu items appear in creation order: open chat, show profile, delete, conference, then
		// start call.
		this.showContactProfileItem = cmb.createShowProfileMenuItem
		( this.contactContextMenu, this.userProfileAction );
		
		createDeleteContactMenuItem( );
		createStartConferenceMenuItem( );
		
		cmb.createStartCallMenuItem( this.contactContextMenu );
	}

	private void createOpenChatMenuItem( ) {

		startOpenChatItem = new MenuItem( contactContextMenu, SWT.NONE );
		startOpenChatItem.setImage( chatImage );
		startOpenChatItem.setText( getBundleProperty( "button.openChat" ) ); //$NON-NLS-1$

		startOpenChatItem.addSelectionListener( new SelectionAdapter( ) {

			public void widgetSelected( SelectionEvent e ) {

				if( contactsTableViewer.getTable( ).getSelectionIndex( ) > -1 ) {
					IStructuredSelection selection = ( IStructuredSelection )contactsTableViewer.getSelection( );
					if( selection != null && selection.size( ) > 0 ) {
						UserVO selectedUser = ( UserVO )selection.getFirstElement( );
						openChat( selectedUser, getGUIController( ) );
					}
				}

			}
		} );

	}

	private void createDeleteContactMenuItem( ) {

		deleteContactItem = new MenuItem( contactContextMenu, SWT.NONE );
		deleteContactItem.setImage( IMGUIController.DELETE_MEMBER_IMAGE );
		deleteContactItem.setText( getBundleProperty( "menu.item.removeContact" ) ); //$NON-NLS-1$

		deleteContactItem.addSelectionListener( new SelectionAdapter( ) {

			public void widgetSelected( SelectionEvent e ) {
				// removeContactAction reads its target through contactSelectionProvider, not from
				// this menu.
				removeContactAction.run( );
			}
		} );
	}
	
	private void createStartConferenceMenuItem( ) {

		startConferenceItem = new MenuItem( contactContextMenu, SWT.NONE );
		startConferenceItem.setImage( IMGUIController.PHONE_CONFERENCE_IMAGE );
		startConferenceItem.setText( getBundleProperty( "menu.item.conference" ) ); //$NON-NLS-1$

		startConferenceItem.addSelectionListener( new SelectionAdapter( ) {

			public void widgetSelected( SelectionEvent e ) {
				conferenceAction.run( );
			}
		} );
	}	
	

	/**
	 * Returns the first selected contact, or null when the table has no selection.
	 */
	private UserVO getSelectedContact( ) {

		
		if (contactsTableViewer.getTable().getSelectionIndex() > -1) {
			IStructuredSelection selection = (IStructuredSelection) contactsTableViewer
					.getSelection();
			if (selection != null && selection.size() > 0) {
				return (UserVO) selection.getFirstElement();
			}
		}

		return null;

	}

	
	/**
	 * Packs each column to its preferred width and returns the sum; packed widths of 20, 100 and
	 * 150 give 270.
	 */
	int packColumns(Table table) {
      // Start off at width 0
      int width = 0;
      TableColumn[] tableColumns = table.getColumns() ;
      for (TableColumn column : tableColumns ) {
        // Recalculate the width
        column.pack();
        // Then add that to the current width
        width += column.getWidth();
      }	  
	  return width;
	}
	/**
	 * Create the Chat History tab area.
	 * 
	 * @param parent
	 *            the parent
	 */
	private void createHistoryArea( final Composite parent ) {
		historyTable = new Table( parent, SWT.BORDER | SWT.SINGLE | SWT.NO_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION );
    historyTableViewer = new TableViewer(historyTable);
    historyTableViewer.getTable( ).setLinesVisible( false );
    
    // Create and setup all the columns
    Table table = historyTableViewer.getTable();
    // Three columns: image, an unnamed name column, and chat.
    imageColumn = new TableColumn( table, SWT.NONE );
    // name column
    new TableColumn( table, SWT.NONE );
    chatColumn = new TableColumn( table, SWT.NONE );
    // The empty layout leaves column widths to the resize listener.
    TableLayout layout = new TableLayout( );
    historyTableViewer.getTable( ).setLayout( layout );
    
    historyTable.addControlListener ( new ControlAdapter( ) {
      
      // Example: a client area 400 wide with packed widths summing to 270 grows the chat column by
      // 130; when the packed sum is already wider, the packed widths stay.
      public void controlResized ( ControlEvent e ) {
        Table table = (Table)e.widget;
        int width = packColumns( table );
        Rectangle bounds = table.getClientArea();
        int clientWidth = bounds.width;
        
        // give any remaining space to the chat column
        if(width < clientWidth) {
          chatColumn.setWidth ( chatColumn.getWidth ( ) + clientWidth - width );          
        }
      }
      
    });
    
    historyContextMenu = new Menu( historyTableViewer.getTable( ) );

    historyTableViewer.getTable( ).setMenu( historyContextMenu );

    historyContextMenu.addMenuListener( new MenuAdapter( ) {

      public void menuShown( MenuEvent e ) {
        // Open is enabled only when a history row is selected.
        if( historyTableViewer.getTable( ).getSelectionIndex( ) > -1 ) {
          openExistingChatItem.setEnabled( true );
        } else {
          openExistingChatItem.setEnabled( false );
        }
      }
    } );

    // Changing the history selection reruns the same enablement update as the contacts table.
    historyTableViewer.addSelectionChangedListener( new ISelectionChangedListener( ) {
      public void selectionChanged( SelectionChangedEvent event ) {
        updateActionsEnablement( );
      }
    } );
    
    // The only entry in the history menu; it opens the chat selected in the history table.
    openExistingChatItem = new MenuItem( historyContextMenu, SWT.NONE );
    openExistingChatItem.setImage( chatImage );
    openExistingChatItem.setText( getBundleProperty( "menu.item.openChat" ) ); //$NON-NLS-1$

    openExistingChatItem.addSelectionListener( new SelectionAdapter( ) {

      public void widgetSelected( SelectionEvent e ) {

        if( historyTableViewer.getTable( ).getSelectionIndex( ) > -1 ) {
          IStructuredSelection selection = (IStructuredSelection) historyTableViewer.getSelection( );
          if( selection != null && selection.size( ) > 0 ) {
            ChatVO selectedChat = ( ChatVO )selection.getFirstElement( );
            openExistingChat( selectedChat );
          }
        }

      }
    } );
    
    GridData gridData = new GridData ( GridData.FILL_BOTH );
    gridData.heightHint = 250;
    gridData.widthHint = 300;
    historyTableViewer.getTable( ).setLayoutData( gridData );
    historyTableViewer.setContentProvider ( this.historyTableContentProvider );
    historyTableViewer.setLabelProvider ( new HistoryTableLabelProvider(getGUIController ( ), chatImage ) );
    
    historyTableViewer.getTable( ).addMouseListener( new MouseListener( ) {
      public void mouseDoubleClick( MouseEvent e ) {

        if( historyTableViewer.getTable( ).getSelectionIndex( ) > -1 ) {
          IStructuredSelection selection = (IStructuredSelection) historyTableViewer.getSelection( );
          if( selection != null && selection.size( ) > 0 ) {
            ChatVO selectedChat = (ChatVO) selection.getFirstElement( );
            openExistingChat( selectedChat );
          }
        }

      }

      public void mouseDown ( MouseEvent e ) {
      }

      public void mouseUp ( MouseEvent e ) {
      }

    }  );
    
		// Filter and comparator are set before the input so the first population is already
		// filtered and sorted.
		historyTableViewer.setFilters ( new ViewerFilter[] { new HistoryTableFilter( ) } );
		historyTableViewer.setComparator ( new HistoryTableComparator( ) );
		historyTableViewer.setInput( new Object( ) );
		
	}

	private void openExistingChat ( ChatVO selectedChat ) {
		// Goes through the singleton controller with the chat id boxed as an Integer, not through
		// the guiController field.
		IMGUIController.getInstance ( ).openExistingChatById ( Integer.valueOf(selectedChat.getId ( ) ), true  );
	}

	private void openChat ( UserVO selectedUser , IUIController guiController ) { 
		// Delegates to the passed controller, which owns opening the chat for that user.
		guiController.openChatByUserVO ( selectedUser );
	}

	/**
	 * @return the guiController
	 */
	public IMGUIController getGUIController( ) {
		return guiController;
	}

	/**
	 * Looks up a localized text in the bundle.
	 * 
	 * @param key
	 * @return the localized text
	 */
	private String getBundleProperty( String key ) {

		// Lookup and any fallback for missing keys are handled by IMGUIController.
		return IMGUIController.getBundleProperty( BUNDLE, key );
	}

	/**
	 * Create all action items
	 */
	private void createActions( ) {
	
		// Runs from the constructor, before the shell or tables exist; the actions are created in
		// the same order they are added to the toolbar.
		addContactAction = new AddContactAction(getBundleProperty( "toolbar.action.contact.add" ), getShell( ));
		removeContactAction = new RemoveContactAction(getBundleProperty( "toolbar.action.contact.remove" ), 
																									getBundleProperty( "toolbar.action.contact.remove.question.text" ),
																									getBundleProperty( "toolbar.action.contact.remove.question.title" ), 
																									getShell( ),
																									this.contactSelectionProvider );
		openChatAction = new OpenChatAction( getGUIController( ), contactsTableViewer, getBundleProperty( "toolbar.action.chat.open" )  );
		cpDirectCallAction = new StartBelmemexPhoneCallAction(this.contactSelectionProvider );
		// The conference action receives this window and a contact list provider built on it.
		conferenceAction = new StartBelmemexPhoneConferenceAction( this, new IMDialogContactListProvider( this ));
		userProfileAction = new ShowContactProfileAction( this, this.contactSelectionProvider );
		
		
		// Toolbar order: add, remove, profile, open chat, call, conference.
		toolBarActions.add( addContactAction );
		toolBarActions.add( removeContactAction );
		toolBarActions.add( userProfileAction);
		toolBarActions.add( openChatAction );
		toolBarActions.add( cpDirectCallAction );
		toolBarActions.add( conferenceAction );		
	}

	private void updateActionsEnablement( ) {
		// Points the open-chat action at the viewer of the visible tab, null for tabs other than
		// the first two, before querying each action's enablement.
		this.openChatAction.setViewer( getActiveViewer( ) );
		this.openChatAction.isEnabled( );
		this.addContactAction.isEnabled( );
		this.userProfileAction.isEnabled ( );
		this.cpDirectCallAction.isEnabled();
		this.removeContactAction.isEnabled ( );
		
	}

	private Viewer getActiveViewer( ) {
		Viewer viewer = null;

		// Index 0 gives the contacts viewer and 1 the history viewer; any other index, including
		// -1 when no tab is selected, gives null.
		int selectionIndex = tabFolder.getSelectionIndex( );
		if( selectionIndex == 0 ) {
			viewer = contactsTableViewer;
		} else if( selectionIndex == 1  ) {
			viewer = historyTableViewer;
		}
		return viewer;
	}

	
    /**
	 * Launch the application.
	 * 
	 * @param args
	 */
	public static void main( String[] args ) {

		// Launches the window with the singleton controller; blocking open runs the event loop
		// until the window closes.
		ContactPageBook window = new ContactPageBook( IMGUIController.getInstance( ) );
		window.setBlockOnOpen( true );
		window.open( );

	}
	
}
