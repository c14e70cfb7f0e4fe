/*
 * Screen that writes the app's databases into a zip file, passes that file to the Google Play
 * services Drive client, and shows a selectable list of files read back through the same client.
 * When the connection starts, onConnectionStart issues a request whose callback,
 * connectionCallback, issues a second request answered by fileListCallback, which rebuilds items,
 * metadataBuffer and the list adapter. Export runs in ExportTask off the UI thread. When the task
 * returns a non-null result it posts message 513 to handler, which runs the same two-step list
 * read again. The click listeners and the callbacks share selectedItem, items, progressDialog and
 * statusText.
 */
package com.calletor.tmgr.timerecordmgr;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.calletor.tmgr.timerecordmgr.DbDirs.DbDirKind;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

public class DbOutToGoogleDrvActivity extends BaseActivity {
    
	private LinearLayout rootLayout;
	private Button deleteButton;
	private ListView listView;
	private EditTextWithBackKey filenameInput;
	private Button exportButton;
	
	private TextView statusText;
	
	ProgressDialog progressDialog;
	
	DriveFileItem selectedItem;
	ArrayList<DriveFileItem> items;
	/**
	 * Kept from the latest successful list read so that a() can be called on it before it is
	 * replaced and again in onDestroy.
	 */
	com.google.android.gms.drive.j metadataBuffer;
	/**
	 * initViews replaces this initial value with the timestamp-based name before any export can
	 * start.
	 */
	String exportFileName = "abc.dbs.zip";
	/**
	 * Set when message 513 arrives and never cleared, so every later list status message starts
	 * with the export-finished text.
	 */
	boolean exportFinished = false;
	
	/**
	 * Null before onCreate and after onDestroy; onExportFinished checks for null, so a task that
	 * finishes after the screen is destroyed posts nothing.
	 */
	Handler handler = null;
	
	// Create a handler for the messages handled on the UI thread.
	void createHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				// 512 is posted by the back-key listener and only refreshes exportFileName from
				// the input.
				if (msg.what == 512) {
					updateFileName();
				}
				// export file finished
				if (msg.what == 513) {
	            	// 513 is posted by onExportFinished only after the export returned a non-null
	            	// result.
	            	exportFinished = true;
					// Start read file list after export file finished
			        String statusMessage = getString(R.string.dbGooDrv_status_ExportFileFinish)
			        		+ "\n" + getString(R.string.dbGooDrv_status_ReadingFileList);
			        statusText.setText(statusMessage);
					// Starts the same chain as onConnectionStart: connectionCallback first, then
					// fileListCallback, which dismisses the dialog shown below.
					com.google.android.gms.drive.a.h.c(getGoogleApiClient()).a(
							connectionCallback);
					progressDialog = ProgressDialog.show(DbOutToGoogleDrvActivity.this, "",
		        			statusMessage, true);
				}
				super.handleMessage(msg);
			}
		};
	}
	
	// Release the handler when activity ended.
	void releaseHandler() {
		if (handler != null) {
			// Drops any pending 512 or 513 message, so none of them touches the views of a
			// destroyed activity.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}
	
	// Update export file name from filenameInput
	public void updateFileName() {
		// Do this can lost focus from EditText.
		rootLayout.setFocusableInTouchMode(true);
		rootLayout.requestFocus();
		// The suffix is always appended: an input of backup gives backup.dbs.zip, and an input
		// that already ends in .dbs.zip gets the suffix a second time.
		exportFileName = filenameInput.getText() + ".dbs.zip";
	}
    
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);    
		// The handler must exist before initViews, because the listeners registered there post
		// messages to it.
		createHandler();
        setContentView(R.layout.activity_db_out_to_google_drive);
        
        initViews();
    }

	@Override
    protected void onStart() {
    	super.onStart();
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    }
    
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseHandler();
        if (items != null) items.clear();
        if (metadataBuffer != null) metadataBuffer.a();
	}
	
	private com.google.android.gms.common.api.g<Status> connectionCallback = 
			new com.google.android.gms.common.api.g<Status>() {
			
			@Override
			public void a(Status status) {
				// The file list is read whether or not the sync succeeded.
				if (!status.e() && 1507 == status.f()) {
                }

				// The returned status is not used to stop the chain; fileListCallback is requested
				// in every case and deals with its own result.
				com.google.android.gms.drive.a.h.b(getGoogleApiClient()).a(getGoogleApiClient())
            		.a(fileListCallback);
			}
	};
	
	// Fill the list with the files read from the drive folder.
    private final com.google.android.gms.common.api.g<com.google.android.gms.drive.b.b_2> fileListCallback =
    		new com.google.android.gms.common.api.g<com.google.android.gms.drive.b.b_2>() {
    	
    	@Override
		public void a(com.google.android.gms.drive.b.b_2 r) {
			// On this path the old items and adapter stay as they were; only the status text
			// changes and the dialog closes.
			if (!r.b().e()) {
				String statusMsg = !exportFinished 
						? getString(R.string.dbGooDrv_status_ReadListFail)
	        			: getString(R.string.dbGooDrv_status_ExportFileFinish) + "\n" + 
	        			getString(R.string.dbGooDrv_status_ReadListFail);
				statusText.setText(statusMsg);
				progressDialog.dismiss();
				return;
			}
			
			if (items != null)
				items.clear();	// Remove old data
			
			if (metadataBuffer != null)
				metadataBuffer.a();	// Release resource before assign new one
			metadataBuffer = r.c();
			
			ArrayList<DriveFileItem> tmpItns = new ArrayList<DriveFileItem> ();
			
			// Collect the attributes of each file
			for (int i = 0; i < r.c().b(); i++) {
				DriveFileItem dfi = new DriveFileItem();
				dfi.setTitle(r.c().b(i).b());
				dfi.setDriveId(r.c().b(i).a());
				tmpItns.add(dfi);
			}
			
			items = tmpItns;
            // Reset the list adapter to display the updated list
            listView.setAdapter(new FileListAdapter(
					DbOutToGoogleDrvActivity.this, items));
            // exportFinished decides whether the export-finished line comes before the list
            // result.
            String statusMsg = !exportFinished 
            	? getString(R.string.dbGooDrv_status_ReadListFinish)
            	: getString(R.string.dbGooDrv_status_ExportFileFinish) + "\n" + 
            	getString(R.string.dbGooDrv_status_ReadListFinish);
            statusText.setText(statusMsg);
			progressDialog.dismiss(); 
    	}
    };
    
    @Override
	public void onConnectionStart(Bundle connectionHint) {
		super.onConnectionStart(connectionHint);
		// This is the first list read of the screen and uses the same chain as message 513, but
		// the status text has no export prefix.
		String statusMessage = getString(R.string.dbGooDrv_status_ReadingFileList);
		statusText.setText(statusMessage);
		com.google.android.gms.drive.a.h.c(getGoogleApiClient()).a(
				connectionCallback);
		progressDialog = ProgressDialog.show(DbOutToGoogleDrvActivity.this, "", 
				statusMessage, true);
	}
	
    private void initViews() {
		rootLayout = (LinearLayout) findViewById(R.id.ll_root);
		deleteButton = (Button) findViewById(R.id.btn_delete);
		listView = (ListView) findViewById(R.id.lv_goo_drv);
		filenameInput = (EditTextWithBackKey) findViewById(R.id.et_export_filename);
		exportButton = (Button) findViewById(R.id.btn_export_file);
		statusText = (TextView) findViewById(R.id.tv_status_msg);
		
		// Remove focus from EditText.
		rootLayout.setFocusableInTouchMode(true);
		rootLayout.requestFocus();
		
		// Initialize deleteButton to invisible until user select a file to delete from list.
		deleteButton.setVisibility(View.INVISIBLE);
		
		// Try to give a default name to filenameInput.
		long when =  System.currentTimeMillis();
		Date date = new Date(when);
		CharSequence c = null;
		// Android's kk pattern is the hour from 1 to 24, so 13:05:09 gives 13-05-09 and the
		// default name becomes the date, three dashes, then 13-05-09.
		c = DateFormat.format("yyyy-MM-dd", date.getTime());
		CharSequence c1 = DateFormat.format("kk-mm-ss", date.getTime());
		String defaultName = c.toString() + "---" + c1.toString();
		filenameInput.setText(defaultName);
		// Set here as well, so exportFileName matches the prefilled input before the user edits
		// it.
		exportFileName = defaultName + ".dbs.zip";
		
		// A UI hack to loss focus from EditText when user press "Back" key if EditText
		// already focused.
		filenameInput.setOnEditTextWithBackKeyEventListener(new OnBackKeyListener() {
			
			@Override
			public void onBackKeyPressed() {
				Message msg = handler.obtainMessage();
				msg.what = 512;
				// The name update is posted with a 1 ms delay instead of being called directly, so
				// it runs on the UI thread queue after the back-key handling returns.
				handler.sendMessageDelayed(msg, 1);
			}
		});
		
		// A UI hack to loss focus from EditText when user press Enter on IME.
		filenameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Returns true only for the Search or Done action or for an Enter key-down; that
				// consumes the event, while anything else returns false and gets the default
				// handling.
				boolean retValue = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH ||
						actionId == EditorInfo.IME_ACTION_DONE) {
					updateFileName();
					((InputMethodManager) getSystemService(
							Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(filenameInput.getWindowToken(), 0);
					retValue = true;
				} else if (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
						event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					updateFileName();
					((InputMethodManager) getSystemService(
							Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(filenameInput.getWindowToken(), 0);
					retValue = true;
				}
				return retValue;
			}
		});
		
		// Add filename filter.
		filenameInput.setFilters(new InputFilter[] { new FileNameFilter() });
		
		deleteButton.setOnClickListener(new View.OnClickListener() {
    		@Override
			public void onClick(View v) {
    			final DialogInterface.OnClickListener listener = 
    					new DialogInterface.OnClickListener() {
    					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// -1 is DialogInterface.BUTTON_POSITIVE; the negative button reports
						// another value, so the switch does nothing for it.
						case -1:
				        {
		        			String msgBarMsg = getString(R.string.dbGooDrv_delete_DeletingFile);
		        			statusText.setText(msgBarMsg);
				        	progressDialog = ProgressDialog.show(DbOutToGoogleDrvActivity.this, "", 
				        			msgBarMsg, true);
				        	// The request acts on the selected item's drive id; the list changes
				        	// only in the callback below, once the status passes e().
				        	selectedItem.getDriveId().a().c(getGoogleApiClient())
				        		.a(new com.google.android.gms.common.api.g<Status>() {
				        			
				        		@Override
								public void a(Status r) {
				        			if (!r.e()) {
					        			String msgBarMsg = getString(R.string.dbGooDrv_status_DeleteFileFail);
					        			statusText.setText(msgBarMsg);
					        			progressDialog.dismiss();
				        				return;
				        			}
				        			
				        			// items is the list handed to the adapter in fileListCallback;
				        			// the selection is then cleared and the adapter redraws with
				        			// no highlighted row.
				        			items.remove(selectedItem);
                                    // Always hide the button
                                    deleteButton.setVisibility(View.INVISIBLE);
		                            selectedItem = null;
		                            ((FileListAdapter) listView.getAdapter())
		                            	.selectedPosition = -1;
		                            ((FileListAdapter) listView.getAdapter()).notifyDataSetChanged();
		                            
		        					String msgBarMsg = getString(R.string.dbGooDrv_status_DeleteFileFinish);
		        					statusText.setText(msgBarMsg);
		        					progressDialog.dismiss();
				        		}
				        	});
						}
						}
					}
				};
                    	
				// selectedItem is set by the item click listener before the delete button is first
				// made visible.
				String msgBarMsg = getString(R.string.dbGooDrv_delete_DeleteFile) 
                    + " " + selectedItem.getTitle() + " ? " +
                    getString(R.string.dbGooDrv_delete_AreYouSure);
				String BtnPositive = getString(R.string.YES);
                String BtnNegative = getString(R.string.NO);
                AlertDialog.Builder builder = new AlertDialog.Builder(DbOutToGoogleDrvActivity.this);
                builder.setMessage(msgBarMsg).setPositiveButton(BtnPositive, listener)
                        .setNegativeButton(BtnNegative, listener).show();
			}
        });
    
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
            public void onItemClick(AdapterView<?> parent, View childView, int position, long id) {
                // Both the item and its position are stored: the item for the delete request and
                // the title, the position for the adapter's highlight.
                DriveFileItem curItn = (DriveFileItem) parent.getItemAtPosition(position);
                selectedItem = curItn;
                ((FileListAdapter) listView.getAdapter()).selectedPosition = position;
                ((FileListAdapter) listView.getAdapter()).notifyDataSetChanged();
                // Show delete button
                deleteButton.setVisibility(View.VISIBLE);
            }
        });
    
        exportButton.setOnClickListener(new View.OnClickListener() {
    	
	    	@Override
			public void onClick(View v) {
	    		final DialogInterface.OnClickListener listener = 
    					new DialogInterface.OnClickListener() {
    					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// Only the positive button starts the task; it passes the exportFileName
						// value that holds when YES is pressed.
						case -1:
				        {
				        		new ExportTask(DbOutToGoogleDrvActivity.this)
				        			.execute(new String[] { exportFileName });
        				}
					}
					}
    			};
    	
	    		// Reads the input before the confirmation text is built, so the dialog and the
	    		// task use the name that is currently typed.
	    		updateFileName();

    			// Hide soft keyboard if is opend.
    			if (getCurrentFocus().getWindowToken() != null) {
    				InputMethodManager imm = (InputMethodManager) getSystemService(
    						Context.INPUT_METHOD_SERVICE);
    				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    			}
    	
	    		String msgBarMsg = "( " + exportFileName + " ) " + 
	    							getString(R.string.dbGooDrv_Export_ExportFile) + 
	    							" " + 
	    							getString(R.string.dbGooDrv_Export_AreYouSure);
	    		String BtnPositive = getString(R.string.YES);
	    		String BtnNegative = getString(R.string.NO);
	    		AlertDialog.Builder builder = new AlertDialog.Builder(DbOutToGoogleDrvActivity.this);
	    		builder.setMessage(msgBarMsg).setPositiveButton(BtnPositive, listener)
	    		.setNegativeButton(BtnNegative, listener).show();
	    	} // onClick(View v)
    	});
    }
    
    public class ExportTask extends AsyncBackgroundTask {
    	Context context;
    	
    	/**
    	 * The constructor runs on the thread that creates the task, here the UI thread inside the
    	 * dialog listener, so the status text and progress dialog are shown before the background
    	 * work begins.
    	 */
    	public ExportTask(Context p) {
    		super(p);
    		context = p;
    		
    		String statusMsg = getString(R.string.dbGooDrv_export_ExportingFile);
			statusText.setText(statusMsg);
			progressDialog = ProgressDialog.show(DbOutToGoogleDrvActivity.this, "", 
					statusMsg, true);
    	}

    	@Override
    	protected Object runInBackground(Object[] params) {
    		// params is the one-element array built in the YES handler, so exportToDrive reads the
    		// name from index 0.
    		return exportToDrive((String[]) params);
    	}

    	@Override
    	protected void onPostExecute(Object result) {
    		// A null result means that one of the checks in exportToDrive failed.
    		onExportFinished((com.google.android.gms.drive.i) result);
    	}
    
		/**
		 * Steps in order: empty the sync directory, create the named backup, copy it into the sync
		 * directory with the databases reopened after each step, stream the copy into the output
		 * from cR, delete the local copy, then issue the create and final requests; any failed e()
		 * check returns null.
		 */
		protected com.google.android.gms.drive.i exportToDrive(String... exportFileName1) {
    		int blockCount = 0;
    		File syncDir = DbDirs.getSyncDir(context);
    		// Try to create directory if not exist
    		if (!syncDir.exists())
				syncDir.mkdirs();
    		// Each entry already in the sync directory is deleted first, so the copy made below is
    		// the only export file left there.
    		String[] syncFiles = syncDir.list();
    		// Remove old files first
    		for (int i = 0; i < syncFiles.length; i++) {
    			File tmp = new File(syncDir, syncFiles[i]);
    			tmp.delete();
    		}
		
    		String exportFileName = exportFileName1[0];
    		DbFileManager.createBackup(context, exportFileName);
		
		DbFileManager.reopenDatabases(context);
        
		DbFileManager.copyBackupToDir(context, DbDirKind.SYNC);
		DbFileManager.reopenDatabases(context);
		
		com.google.android.gms.drive.b.a r = com.google.android.gms.drive.a.h.a(getGoogleApiClient()).a();
		if (!r.b().e()){
			return null;
		}
		
		final com.google.android.gms.drive.c cR = r.c();
		final OutputStream output = cR.c();
		
		// The try-with-resources block closes both streams even when read or write throws; the
		// explicit close calls inside run in addition to that.
		try (output; java.io.InputStream f = new FileInputStream(DbFileManager.getSyncFile(context, exportFileName))) {
			byte[] block = new byte[1024];
			int len = 0;
			// read returns -1 at the end of the file, and each write sends only len bytes, so a
			// 2500-byte file goes out as blocks of 1024, 1024 and 452.
			while ((len = f.read(block)) > 0)
			{
				blockCount++;
				output.write(block, 0, len);
			}
			f.close();
			output.flush();
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
			// Try to delete if error occurs.
    		DbFileManager.deleteDirFile(context, DbDirKind.SYNC, exportFileName);
			DbFileManager.cleanDir(context, DbDirKind.SYNC);
			return null;
		}
    		
		// The local copy can be removed at this point because its bytes are already in output; the
		// requests below use cR.
		DbFileManager.deleteDirFile(context, DbDirKind.SYNC, exportFileName);	// Clean sync directory
		DbFileManager.cleanDir(context, DbDirKind.SYNC);
        
        // The metadata is built from the export name and the "application/zip" type.
        final com.google.android.gms.drive.k metadata = new com.google.android.gms.drive.k.a()
			.b(exportFileName)
			.a("application/zip")
			.a();
        

	    // cR, whose stream was filled above, is passed together with the metadata.
	    com.google.android.gms.drive.e.a result = com.google.android.gms.drive.a.h.b(getGoogleApiClient())
    			.a(getGoogleApiClient(), metadata, cR)
    			.a();

	    if (!result.b().e()) {
	    	return null;
	    }
			// A second request is made on result.a(); its a() value becomes the task's result only
			// if its status passes e().
			com.google.android.gms.drive.g.a cR1 = result.a().b(getGoogleApiClient()).a();
	    	if (!cR1.b().e())
	    		return null;
	    	else
	    		return cR1.a();
    	}
    	
    	protected void onExportFinished(com.google.android.gms.drive.i driveFile) {
    		super.onPostExecute(driveFile);
    		
    		
    		if (driveFile == null) {
    			String statusMsg = getString(R.string.dbGooDrv_status_ExportFileFail);
    			statusText.setText(statusMsg);
    			progressDialog.dismiss();
    			return;
    		} else {
    			String statusMsg = getString(R.string.dbGooDrv_status_ExportFileFinish);
    			statusText.setText(statusMsg);
    			progressDialog.dismiss();
    			// Read the file list again after the export, unless the screen is gone.
				if (handler != null) {
					// The list is read again through the handler, which also sets exportFinished,
					// so both list status messages start with the export-finished text.
					Message msg = handler.obtainMessage();
					msg.what = 513;
					handler.sendMessageDelayed(msg, 1);
				}
    		}
    	}
    }
	
}
