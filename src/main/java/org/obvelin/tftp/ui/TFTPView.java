/*
 * An Eclipse view that lets the user pick the directory served by the shared TFTPService, start
 * and stop that service under the name "TFTP View", and read a log of events. createPartControl
 * builds the log section, the directory row and the start/stop buttons, then registers the view
 * with the service on both listener interfaces; dispose undoes those registrations and frees the
 * clipboard. Every directory change goes through setTFTPDirectory, which stores the preference,
 * sets the service home and logs the outcome. Button states are recomputed from whether the
 * service runs under this view's name, after start, stop and stop notifications.
 */
package org.obvelin.tftp.ui;

import java.io.File;
import java.net.InetAddress;
import java.net.SocketException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.part.ViewPart;
import org.obvelin.tftp.hitool.ITFTPServiceListenter;
import org.obvelin.tftp.hitool.TFTPService;
import org.obvelin.tftp.server.EventListener;
import org.obvelin.tftp.tftp4java.prefences.Messages;
import org.obvelin.tftp.tftp4java.prefences.TFTPPreferences;

public class TFTPView extends ViewPart implements EventListener,ITFTPServiceListenter {
	public static final String ID =TFTPView.class.getName();
	/**
	 * Read-only combo of up to six recent directories; its current text is the directory that is
	 * started and listed.
	 */
	Combo pathCombo;

	/**
	 * Log list whose item 0 is a placeholder "\n" entry; single removal skips it and Remove All
	 * re-adds it, so real messages start at index 1.
	 */
	private List console;
	
	private Button stopButton;
	private Button startButton;
	private MenuItem removeItem;
	/**
	 * Application name passed to start, shutDown and setHome, and compared with getApplication()
	 * to tell whether the running server belongs to this view.
	 */
	static String TFTP_APP="TFTP View";
	/**
	 * Created from the display of the constructing thread, so the view must be built on the UI
	 * thread; released in dispose.
	 */
	final Clipboard cb = new Clipboard(Display.getCurrent());


	public void createPartControl(Composite parent) {
		Composite control = new Composite(parent, SWT.NONE);
		control.setLayout(new GridLayout(1,true));
	     // The log comes first so that the directory set by createTopCom is logged.
	     createMiddleCom(control);
	     
	     createTopCom(control);
	     
	     createBottomCom(control);
         
	     // Registers for transfer callbacks and stop notifications; the matching removals happen
	     // in dispose.
	     TFTPService.TFTP.addListenser(this);
	     
	     TFTPService.TFTP.addTFTPListenter(this);
	}
	
	
	@Override
	public void dispose() {
		
		// Unregisters before the widgets go away, so the service no longer calls back into this
		// view.
		TFTPService.TFTP.removeListenser(this);
		
		TFTPService.TFTP.removeTFTPListenter(this);
		
		cb.dispose();
		
		super.dispose();
	}

	private void createBottomCom(Composite control) {
	    Composite  buttonCom = new Composite(control,SWT.NONE);
	    buttonCom.setLayout(new GridLayout(2,true));
		buttonCom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		startButton = new Button(buttonCom,SWT.PUSH);
		startButton.setText(Messages.TFTPView_Start_Button);
		// Start sits at the end of the left cell and Stop at the start of the right, so the pair
		// meets in the middle of the row.
		GridData startData = new GridData(SWT.END,SWT.FILL,true,false,1,1);
		startData.minimumWidth=100;
		startButton.setLayoutData(startData);
		startButton.addListener(SWT.Selection, new Listener() {
			
			public void handleEvent(Event event) {
				handleStartTFTP();
				
			}
		});

		
		stopButton = new Button(buttonCom,SWT.PUSH);
		stopButton.setText(Messages.TFTPView_Stop_Button);
		stopButton.setEnabled(false);
		GridData stopData = new GridData(SWT.BEGINNING,SWT.FILL,true,false,1,1);
		stopData.minimumWidth=100;
		stopButton.setLayoutData(stopData);
		stopButton.addListener(SWT.Selection, new Listener() {
			
			public void handleEvent(Event event) {
				handleStopTFTP();
			}

		});
	    
	}


	/**
	 * If the service is not running, only logs and resyncs the buttons; otherwise shuts it down
	 * under this view's name and logs success only if the service then reports it stopped.
	 */
	protected void handleStopTFTP() {
		if(!TFTPService.TFTP.isStart())
		{
			console.add(Messages.TFTPView_Server_Not_Start);
			updateButtonEnables();
		    return;
		}
		TFTPService.TFTP.shutDown(TFTP_APP,true);
	    			
		if(!TFTPService.TFTP.isStart())
			{
				this.addMessage(Messages.TFTPView_Server_Stopped);
			}
			updateButtonEnables();
		
	}
	/**
	 * Start is enabled unless the service runs under this view's name; if another application owns
	 * the running service, Start stays enabled and Stop disabled. Returns early if the buttons
	 * have not been created yet.
	 */
	private void updateButtonEnables() {
		boolean ownedByView=(TFTPService.TFTP.isStart() &&
					      TFTP_APP.equals(TFTPService.TFTP.getApplication()));
		if(this.startButton==null)
			return;
		
		this.startButton.setEnabled(!ownedByView);
		this.stopButton.setEnabled(ownedByView);
	}

	/**
	 * Refuses a second start by this view, then starts on the combo's directory; a false result
	 * from start logs nothing, and a SocketException shows a warning and logs it. The finally
	 * block resyncs buttons on every path, including the early return.
	 */
	protected void handleStartTFTP() { 
			
			try {
				
				if(TFTPService.TFTP.isStart() && 
						      TFTP_APP.equals(TFTPService.TFTP.getApplication()))
				{
			    	 this.addMessage(Messages.TFTPView_Server_Has_Been_Start);
			    	 return;
				}
				File readFile=new File(pathCombo.getText());

	 		    if(TFTPService.TFTP.start(TFTP_APP,readFile))
				this.addMessage(Messages.TFTPView_Server_Success_Start);
				
			} catch (SocketException e) {
				handleTftpStartFailed();
				e.printStackTrace();
	    		return;
			}finally{
				updateButtonEnables();
			}
		
		
	}

	private void handleTftpStartFailed() {
		MessageDialog.openWarning(
				 this.getSite().getShell(), 
				 Messages.Warning, 
				 Messages.TFTPView_Server_Failed_Start);
		this.addMessage(Messages.TFTPView_Server_Failed_Start);
	}
/**
 * create log list
 * @param control
 */
	private void createMiddleCom(Composite control) {
		// Collapsible section that starts expanded and holds the log list as its client.
		Section consoleSection = new Section(
										control, 
										ExpandableComposite.COMPACT|Section.TWISTIE
										|Section.EXPANDED);
		consoleSection.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		console= new List(consoleSection, SWT.SINGLE|SWT.BORDER|SWT.V_SCROLL);
		console.add("\n"); //$NON-NLS-1$
		
		
		createContextMenu(console);

		consoleSection.setClient(console);
	}

	

	
	private void createContextMenu(final List list) {
		Menu menu = new Menu(list.getShell(),SWT.POP_UP);
		
		menu.addListener(SWT.Show, new Listener(){

			public void handleEvent(Event event) {
				// With only the placeholder present the menu is not shown; Remove is enabled only
				// when a real entry (index above 0) is selected.
				if(console.getItemCount()==1){
					menu.setVisible(false);
					return;
				}
				removeItem.setEnabled(console.getSelectionIndex()>0);
			}
			});
		list.setMenu(menu);
		
		// Assigned after the Show listener is added, which is fine because that listener runs only
		// when the menu opens.
		removeItem = new MenuItem(menu,SWT.PUSH);
		removeItem.setText(Messages.TFTPView_Remove_Menu);
		removeItem.addListener(SWT.Selection, new Listener(){

			public void handleEvent(Event event) {
				// Covers both no selection (-1) and the placeholder (0).
				if(console.getSelectionIndex()<1)
					return;
				console.remove(console.getSelectionIndex());
				console.redraw();
				
			}
		});
		MenuItem removeAllItem = new MenuItem(menu,SWT.PUSH);
		removeAllItem.setText(Messages.TFTPView_RemoveAll_Menu);
		removeAllItem.addListener(SWT.Selection, new Listener(){

			public void handleEvent(Event event) {
				// Re-adding the placeholder keeps the item count at 1, which hides the context
				// menu again.
				console.removeAll();
				console.add("\n");//$NON-NLS-1$
				console.redraw();
			}
		});
		
		
	}
	
	private void createTopCom(Composite control) {
		Composite  directoryCom = new Composite(control,SWT.NONE);
		// GridLayout places children in z-order, so moving this row to the top shows it above the
		// log even though it was created after it.
		directoryCom.moveAbove(null);
		// Eight columns: label 1, combo 5, Browse 1, Show All Files 1.
		directoryCom.setLayout(new GridLayout(8,false));
		directoryCom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label directoryLabel = new Label(directoryCom, SWT.NONE);
		directoryLabel.setText(Messages.TFTPView_Current_Directory_Label);
		directoryLabel.setLayoutData(new GridData(SWT.CENTER,SWT.CENTER,false,false,1,1));
		pathCombo = new Combo(directoryCom, SWT.BORDER|SWT.READ_ONLY);
		pathCombo.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false,5,1));
		
		// Uses the stored directory if it exists; otherwise falls back to user.dir, then
		// user.home, and applies that fallback. With no stored directory the combo stays empty.
		if(TFTPPreferences.getTFTPDirectory()!=null){
			File file= new File(TFTPPreferences.getTFTPDirectory());
			if(file.isDirectory()&&file.exists()){
				pathCombo.add(TFTPPreferences.getTFTPDirectory());
				setTFTPDirectory(TFTPPreferences.getTFTPDirectory());
				pathCombo.select(0);
			}
			else
			{
			  String directory=	System.getProperty("user.dir");
			  if(directory==null)
		        directory=System.getProperty("user.home");
			  if(directory!=null)
			  {
				  pathCombo.add(directory);
				  setTFTPDirectory(directory);
				  pathCombo.select(0);
			  }
			  
			}
		}
		pathCombo.addSelectionListener(new SelectionListener(){

			public void widgetDefaultSelected(SelectionEvent e) {
				
			}

			// Applies the chosen entry, ignoring blank text.
			public void widgetSelected(SelectionEvent e) {
				String text=pathCombo.getText();
				if(text.trim().length()==0) return;
				setTFTPDirectory(text);
				
			}
			});
		Button browseButton = new Button(directoryCom, SWT.PUSH);
		browseButton.setText(Messages.TFTPView_Browser_Button);
		GridData browseData = new GridData();
		browseData.widthHint=80;
		browseButton.setLayoutData(browseData);
		browseButton.addListener(SWT.Selection, new Listener(){

			public void handleEvent(Event event) {
				handleBrowseFile();
				
			}
		});
		Button showFileButton = new Button(directoryCom, SWT.PUSH);
		showFileButton.setText(Messages.TFTPView_Show_All_Files_Button);
		GridData showFileData = new GridData();
		showFileData.widthHint=80;
		showFileButton.setLayoutData(showFileData);
		showFileButton.addListener(SWT.Selection, new Listener(){

			public void handleEvent(Event event) {
				// Modal dialog listing the plain files (not subdirectories) of the combo's
				// directory; Copy puts the selected name on the clipboard as text.
				Dialog dialog = new Dialog(Display.getDefault().getActiveShell()){
					List fileList;
					@Override
					protected Control createDialogArea(Composite parent) {
						Composite area= (Composite) super.createDialogArea(parent);
						fileList = new List(area, SWT.BORDER|SWT.H_SCROLL|SWT.V_SCROLL);
						fileList.addListener(SWT.Selection, new Listener(){

							public void handleEvent(Event event) {
								// OK is the Copy button; it is enabled only while a file is
								// selected.
								getButton(OK).setEnabled(fileList.getSelectionCount()>0);
								
							}});
						      
							if(TFTPView.this.pathCombo.getText()!=null)
							{
								File file = new File(TFTPView.this.pathCombo.getText());
								if(file.exists()){
									File[] allFiles=file.listFiles();
									// listFiles() returns null if the directory cannot be read
									if(allFiles!=null)
									for (File f : allFiles) {
										if(!f.isDirectory())
											fileList.add(f.getName());
									}
								}
							}
						
						fileList.setLayoutData(new GridData(GridData.FILL_BOTH));
						return area;
					}

					@Override
					protected void createButtonsForButtonBar(Composite parent) {
						// OK is relabelled Copy and starts disabled until a file is selected.
						createButton(parent, OK, Messages.TFTPView_Copy, false);
						createButton(parent, CANCEL,Messages.MessageDialog_Close, false);
						getButton(OK).setEnabled(false);
					}
					
					@Override
					protected Point getInitialSize() {
						return new Point(400,340);
					}
					@Override
					protected void buttonPressed(int buttonId) {
						// Copies the first selected name, then lets the base class close the
						// dialog as for OK; with nothing selected it returns and the dialog stays
						// open.
						if(buttonId==OK)
						 {
							String [] selection=this.fileList.getSelection();
							if(selection.length==0) return;
							TextTransfer textTransfer = TextTransfer.getInstance();
							TFTPView.this.cb.setContents(
									new Object[]{ selection[0] }, 
					                           new Transfer[]{ textTransfer });
						 }
						super.buttonPressed(buttonId);
					}
				};
				dialog.open();
				
			}
		});
	}

	/**
	 * Opens the chooser at the stored directory when it still exists; cancelling returns null and
	 * changes nothing. A chosen path moves to the front of the combo and is applied.
	 */
	protected void handleBrowseFile() {
		DirectoryDialog dialog = new DirectoryDialog(
				Display.getDefault().getActiveShell(),SWT.OPEN);
		String tftpDirectory = TFTPPreferences.getTFTPDirectory();
		if(tftpDirectory!=null&&new File(tftpDirectory).isDirectory())
			dialog.setFilterPath(tftpDirectory);
		String filePath = dialog.open();
	     if(filePath==null) return;		
	     
	  	updateComboItems(filePath);
	  	
		setTFTPDirectory(filePath);
	}

	/**
	 * Keeps the list free of duplicates and at most six long. Example: six entries plus a new path
	 * gives seven, and remove(6, 6) drops the oldest; picking an existing path removes it and
	 * reinserts it at index 0, leaving the count unchanged.
	 */
	private void updateComboItems(String filePath) {
		String []items=pathCombo.getItems();
		for (String item : items) {
			if(item.equals(filePath)){
				pathCombo.remove(filePath);
				break;
			}
		}
		
		pathCombo.add(filePath, 0);
		if(pathCombo.getItemCount()>6) 
			pathCombo.remove(6,pathCombo.getItemCount()-1);
		pathCombo.setText(filePath);
		
	}
	/**
	 * Stores the preference before asking the service, so it changes even when setHome fails.
	 * Success logs the service's resolved absolute home path; failure logs the requested path.
	 */
	void setTFTPDirectory(String filePath){
	    // The same directory neither re-applies nor logs again; one differing in letter case is
	    // another directory.
	    if(filePath!=null&&filePath.equals(TFTPPreferences.getTFTPDirectory()))
	      return;
		TFTPPreferences.setTFTPDirectory(filePath);
	    
		boolean setHome = TFTPService.TFTP.setHome(TFTP_APP,new File(filePath));
	   
		if(setHome&& (TFTPService.TFTP.getHome()!=null)){
			this.addMessage(NLS.bind(Messages.TFTPView_Directory_Changed,
					TFTPService.TFTP.getHome().getAbsolutePath()));
	    }
		else
		{
			this.addMessage(NLS.bind(Messages.TFTPView_Failed_To_Change,filePath));
		}
	   
	}


	/**
	 * Ignores null messages and calls made before the log list exists.
	 */
	public void addMessage(final String message) {
		if(message==null ||console==null) return;
	    console.add(message);
	}

	
	
	public void setFocus() {
		
	}

	/*
	 * method from EventListener
	 */

	@Override
	public void onAfterDownload(InetAddress addr,final int port, String fileName,
			boolean ok) {
		// The text is built on the calling thread, and only the list update is posted to the UI
		// thread via asyncExec, because SWT widgets may be touched only there.
		final StringBuilder sb= new StringBuilder();
		if(ok){
			sb.append(NLS.bind(Messages.TFTPView_Download_Success, 
					   new String[]{fileName,addr.getHostAddress()
			                                                             ,String.valueOf(port)}));
		}
		else
		{
			sb.append(NLS.bind(Messages.TFTPView_Download_Fail,  
			    new String[]{fileName,addr.getHostAddress(),String.valueOf(port)}));
		}
		Display.getDefault().asyncExec(new Runnable() {
			
			public void run() {
				TFTPView.this.addMessage(sb.toString());
			}
		});
	}


	/**
	 * Same as downloads: file name, host address and port fill the message placeholders in that
	 * order, and the update is posted to the UI thread.
	 */
	@Override
	public void onAfterUpload(InetAddress addr, final int port, String fileName,
			boolean ok) {
		   final StringBuilder sb= new StringBuilder();
			if(ok){
				sb.append(NLS.bind(Messages.TFTPView_Upload_Success, 
						   new String[]{fileName,addr.getHostAddress()
				                                                             ,String.valueOf(port)}));
			}
			else
			{
				sb.append(NLS.bind(Messages.TFTPView_Upload_Fail,  
				    new String[]{fileName,addr.getHostAddress(),String.valueOf(port)}));
			}
			Display.getDefault().asyncExec(new Runnable() {
				
				public void run() {
					TFTPView.this.addMessage(sb.toString());
				}
			});
		
	}
		/**
		 * Ignores which application stopped and simply recomputes the buttons on the UI thread.
		 */
		@Override
		public void serviceStopped(String app) {
			Display.getDefault().asyncExec(new Runnable() {
				
				public void run() {
					TFTPView.this.updateButtonEnables();
				}
			});
		}
}
