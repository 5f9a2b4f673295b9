/*
 * Imports local files as documents in the background. Each addFiles variant appends DocumentPair
 * entries to the shared static list. When no load is running, it first swaps in a fresh list and
 * then calls loadFiles. loadFiles starts a progress operation on the workbench window that hands
 * NewDocumentLoaderWorker to the ThreadPool. The worker walks the list by index, creates and
 * stores a DocumentWrapper for each readable file, and nulls each processed slot.
 * mIsCurrentlyLoading joins the two sides: while it is set, new files are appended to the running
 * queue instead of starting a second run.
 */
package com.belmemex.workplace.ui.documents;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.thread.pool.ThreadPool;
import com.belmemex.models.base.Folder;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.workplace.services.WPStatisticService;
import com.belmemex.workplace.thread.SwtAsynchronWorker;
import com.belmemex.workplace.thread.SwtAsynchronWorkerAdapter;
import com.belmemex.workplace.ui.objectnavigator.IObjectsContentProvider;
import com.belmemex.workplace.util.DialogPropertiesHelper;
import com.belmemex.workplace.util.UIPropertiesHelper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWTException;
import org.eclipse.ui.PlatformUI;

public class NewDocumentLoader {
    private static final Log log = LogService.getLog( NewDocumentLoader.class );
    /**
     * Created on the first getInstance call and shared by all callers afterwards.
     */
    private static NewDocumentLoader sInstance;

    /**
     * Volatile so that a clear done on the worker thread is seen by callers of addFiles on other
     * threads.
     */
    private volatile boolean mIsCurrentlyLoading = false;
    /**
     * Processed slots are set to null rather than removed, so an index keeps pointing at the same
     * entry while addFiles appends more.
     */
    private static ArrayList<DocumentPair> sFilesToLoadArray = new ArrayList<DocumentPair>();
    /**
     * Privater Konstruktor - Loader kann nur über getInstance() geholt werden.
     */
    private NewDocumentLoader() {
    }


    public static NewDocumentLoader getInstance() {
        if (sInstance == null) {
            sInstance = new NewDocumentLoader();
        }
        return sInstance;
    }

    public boolean isCurrentlyLoading() {
		return mIsCurrentlyLoading;
	}

	private void loadFiles() throws InvocationTargetException, InterruptedException {
            // The flag is set before the operation starts, so an addFiles call that arrives
            // meanwhile appends to the queue instead of starting a second run.
            mIsCurrentlyLoading = true;
            // The JFace arguments run the operation in a forked thread without a cancel button.
            // The runnable only hands the worker to the pool, and the flag is cleared if that
            // hand-off throws, so the next addFiles can start anew.
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().run(true, false, new IRunnableWithProgress() {
                public void run( IProgressMonitor iProgressMonitor ) throws InvocationTargetException, InterruptedException {
                    NewDocumentLoaderWorker loaderWorker = new NewDocumentLoaderWorker(iProgressMonitor);
                    try {
						ThreadPool.getInstance().performWork(loaderWorker, SwtAsynchronWorkerAdapter.class);
					} catch (Exception e) {
				        log.error("loadFiles()", e);
				        mIsCurrentlyLoading = false;
					}
                }
            });
        }

    private final class NewDocumentLoaderWorker extends SwtAsynchronWorker {
        private final IProgressMonitor monitor;
        private final Log log = LogService.getLog( NewDocumentLoader.class );
        /**
         * Set once hasNextPortion has found the queue empty and cleared the flag, so the finally
         * block does not clear it a second time.
         */
        private boolean drained = false;

        /**
         * The check and the flag clear share the loader's lock, which the addFiles methods also
         * hold. An addFiles call therefore either appends while the flag is still set, and the
         * index check sees the new entry, or it sees the flag cleared and starts a new run.
         */
        private boolean hasNextPortion( int portion ) {
            synchronized (NewDocumentLoader.this) {
                if (portion < sFilesToLoadArray.size()) {
                    return true;
                }
                mIsCurrentlyLoading = false;
                drained = true;
                return false;
            }
        }

        private void showImportError() {
            // The worker is not on the UI thread, so the dialog is posted to the display with
            // asyncExec.
            PlatformUI.getWorkbench().getDisplay().asyncExec( new Runnable() {
                public void run() {
                    String dialogTitle = DialogPropertiesHelper.getProperty( "title", "AddFileDialog.error" );
                    String dialogMessage = DialogPropertiesHelper.getProperty( "replication.synch", "AddFileDialog.error" );
                    MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), dialogTitle, dialogMessage);
                }
            } );
        }

        private NewDocumentLoaderWorker( IProgressMonitor monitor ) {
            super(false);
            this.monitor = monitor;
        }

        public Object doAsynchron() {
			mIsCurrentlyLoading = true;
          	int portion = 0;
			// This is only the starting total; it is re-read under the lock on each pass because
			// addFiles can append during the load.
			int overallAmountOfPortions = sFilesToLoadArray.size();
			try{
				while(hasNextPortion(portion)) { 
					synchronized (NewDocumentLoader.this) {
						overallAmountOfPortions = sFilesToLoadArray.size();
					}
					String title = UIPropertiesHelper.getProperty("documentloader.adding.files.text");
					String separator =" "+UIPropertiesHelper.getProperty("documentloader.portion.separator.text") +" ";
					String suffix =" "+UIPropertiesHelper.getProperty("documentloader.adding.files.suffix");
					// beginTask is repeated with the current total so that appended files show up.
					// subTask numbers from one: index 2 of 10 shows "3", the separator text, "10"
					// and the suffix.
					monitor.beginTask( title, overallAmountOfPortions );
					monitor.subTask( portion+1+separator+overallAmountOfPortions+suffix );
					monitor.worked(portion);
					Object obj;
					synchronized (NewDocumentLoader.this) {
						obj = sFilesToLoadArray.get(portion);
					}
					if(obj instanceof DocumentPair){
						DocumentPair pair = (DocumentPair)obj;
						final File file = pair.getFile();
						IObjectsContentProvider objectsContentProvider = pair.getObjectsContentProvider();
						Folder folder = pair.getFolder();
						// For a missing or unreadable file, a warning naming the file is posted,
						// its slot is cleared and the loop moves on without creating a document.
						if( !file.exists() || !file.canRead() ) {
							// File missing or not readable
							PlatformUI.getWorkbench().getDisplay().asyncExec( new Runnable() {
									public void run() {
										String line_separator = System.getProperty("line.separator");
									  	String dialogTitle = DialogPropertiesHelper.getProperty( "title", "AddFileDialog.error" );
									  	String dialogMessage = file.getName()+line_separator+
										  	    DialogPropertiesHelper.getProperty( "message", "AddFileDialog.error" )+line_separator+
										  	    DialogPropertiesHelper.getProperty( "suggestion", "AddFileDialog.error" );
										MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
								  			dialogTitle, dialogMessage
										);
									}} );
							// The index is advanced first, so portion-1 is the slot that was just
							// checked.
							portion++;
							synchronized (NewDocumentLoader.this) {
								sFilesToLoadArray.set(portion-1, null);
							}
							continue;
						}
						try {
							IConnection connectorInterface = null;
							// Pairs queued with a content provider take the connection from its
							// dynamic space adapter; pairs queued with a folder use the folder's
							// connection.
							if (objectsContentProvider!= null) {
								connectorInterface = objectsContentProvider.getDynamicSpaceAdapter().getConnection();
							}
							else {
								connectorInterface = folder.getConnection() ;
							}					
							DocumentWrapper newDocument = DocumentWrapper.newInstance(connectorInterface);      
							newDocument.setName( file.getName() );
							// The length is narrowed to int, so sizes above 2147483647 bytes do
							// not keep their value.
							newDocument.setSize( (int) file.length() );         
							newDocument.setFile( file );

							if (objectsContentProvider!= null)
								objectsContentProvider.linkObject( newDocument.getBObject() );
							else 
								folder.addObject(newDocument.getBObject()) ;
							 
							newDocument.storeSync();
							WPStatisticService.getInstance().operate( "Create ", "com.belmemex.models.standard.Document" );
						} catch(SWTException e) {
							log.debug( "Exception refreshing the viewer " );
						} catch(Exception e) {
							log.error( "Importing file failed", e );
							showImportError();
						}
					}
					synchronized (NewDocumentLoader.this) {
						sFilesToLoadArray.set(portion, null);
					}
					portion++;
				}
            }catch (Exception e) {
				showImportError();
				return null;
			}
			finally {
				// Clearing the flag lets the next addFiles call start a fresh queue and a new run.
				// When the queue was drained, hasNextPortion has already cleared it under the lock.
				if (!drained) {
					mIsCurrentlyLoading=false;
				}
				monitor.done();
			}
			return null;
        }
    }

	/**
	 * Each name is appended to path unchanged, so path must end with a separator. The flag is read
	 * once: when it is clear, the list is replaced so indexes start at zero, and loadFiles runs
	 * after the new entries are queued.
	 */
	public synchronized void addFiles( IObjectsContentProvider objectsContentProvider, String path, String[] files ) {
		boolean isCurrentlyLoading= isCurrentlyLoading();
		synchronized (sFilesToLoadArray) {
		  if (!isCurrentlyLoading){
		        sFilesToLoadArray = new ArrayList<DocumentPair>();
		  }
		  for( int i = 0; i < files.length; i++ ) {
		    File file = new File( path+files[i]);
		    DocumentPair pair;
		    pair = new DocumentPair(objectsContentProvider, file);
		    sFilesToLoadArray.add(pair);
		  }
		try{
		  	if (!isCurrentlyLoading){
		  		loadFiles();
		  	}
		}catch (InvocationTargetException e) {
			log.error("Adding files error", e);
		}
		catch (InterruptedException e) {
			log.error("Adding files error", e);
		}				
		}
	}
    
	/**
	 * Same queueing rules as the path variant, but each entry must already be a full file path.
	 */
	public synchronized void addFiles( IObjectsContentProvider objectsContentProvider, String[] files ) {
		boolean isCurrentlyLoading= isCurrentlyLoading();
		synchronized (sFilesToLoadArray) {
		  if (!isCurrentlyLoading){
		        sFilesToLoadArray = new ArrayList<DocumentPair>();
		  }
		  for( int i = 0; i < files.length; i++ ) {
		    File file = new File( files[i]);
		    DocumentPair pair;
		   pair = new DocumentPair(objectsContentProvider, file);
		    sFilesToLoadArray.add(pair);
		  }
		try{
		  	if (!isCurrentlyLoading){
		  		loadFiles();
		  	}
		}catch (InvocationTargetException e) {
			log.error("Adding files error", e);
		}
		catch (InterruptedException e) {
			log.error("Adding files error", e);
		}				
		}
	}

	/**
	 * Same queueing rules, but each document is added to the given folder instead of being linked
	 * through a content provider.
	 */
	public synchronized void addFiles(Folder folder, String[] files ) {
		boolean isCurrentlyLoading= isCurrentlyLoading();
		synchronized (sFilesToLoadArray) {
		  if (!isCurrentlyLoading){
		        sFilesToLoadArray = new ArrayList<DocumentPair>();
		  }
		  for( int i = 0; i < files.length; i++ ) {
		    File file = new File( files[i]);
		    DocumentPair pair;
		    pair = new DocumentPair(folder, file);
		    sFilesToLoadArray.add(pair);
		  }
		try{
		  	if (!isCurrentlyLoading){
		  		loadFiles();
		  	}
		}catch (InvocationTargetException e) {
			log.error("Adding files error", e);
		}
		catch (InterruptedException e) {
			log.error("Adding files error", e);
		}				
		}
	}
    
}
