/*
 * Shows, as a grid of covers, the bookmarks saved for one comic whose id arrives in the launching
 * intent under "comic", and returns the chosen bookmark to the caller as a resolved provider path.
 * Loading runs through the managed progress dialog: initBookmark shows it, onPrepareDialog starts
 * an InitLibraryThread, and that thread reads the database, builds the sorted item list and
 * installs the adapter on the UI thread. The refreshThreadRunning flag lets only one load run at a
 * time, and the thread clears it when it ends. A click resolves paths in an
 * AsyncTaskWithProgressLoop and finishes with RESULT_OK, while a long click offers rename or
 * delete through managed dialogs. The list bookmarkItems and the lazily opened dbHelper are shared
 * by the loader thread, the listeners and the dialogs.
 */
package org.telderia.geek.bdviewer.library;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.AsyncTaskWithProgressLoop;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.thread.CustomThread;
import org.telderia.geek.bdviewer.gui.ActivityProgressDialog;
import org.telderia.geek.bdviewer.gui.CustomActivity;
import org.telderia.geek.bdviewer.gui.option.DefaultViewTheme;
import org.telderia.geek.bdviewer.gui.option.KeepScreenOn;
import org.telderia.geek.bdviewer.gui.option.LibraryCoverSize;
import org.telderia.geek.bdviewer.library.db.Bookmark;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.Library;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.gui.BookmarkItem;
import org.telderia.geek.bdviewer.library.gui.LibraryBookmarkGridAdapter;
import org.telderia.geek.bdviewer.library.gui.sort.BookmarkItemTitleComparator;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderFactory;

public final class LibraryBookmarkGridDialog extends CustomActivity {

	/**
	 * Bundle key holding the bookmark id, passed from the long-click listener to the action dialog
	 * and then to the rename dialog.
	 */
	private static final String BOOKMARK_ID_KEY = "bookmark";
	
	private static final Logger LOG = LoggerBuilder.getLogger(LibraryBookmarkGridDialog.class.getName());
	
	public static final int DIALOG_PROGRESS_NO_CHECK = 1; 
	public static final int DIALOG_COMIC_ACTION_OPTION = 2;
	public static final int DIALOG_ACTION_OPTION = 3;
	public static final int DIALOG_ACTION_RENAME = 4;
	
	/**
	 * Orders items by title before they reach the adapter, so a grid position and an index into
	 * bookmarkItems point at the same bookmark.
	 */
	private static final BookmarkItemTitleComparator COMPARATOR = new BookmarkItemTitleComparator(false);
	
	private static final float PADDING_RATIO = 0.8958333f;
	
	/**
	 * Set in onCreate from a string resource plus a trailing space. The loader thread then adds
	 * the comic name to it for the progress message.
	 */
	private static String LOADING_ITEM_MSG = null;
	
	/**
	 * Bundle key under which initBookmark passes the cover size to onPrepareDialog for the
	 * progress dialog.
	 */
	private static final String COVER_SIZE = "coverSize";

	/**
	 * Guards the lazy creation of dbHelper in getDbHelper, which is called both from the UI thread
	 * and from InitLibraryThread.
	 */
	private final Object dbHelperLock = new Object();
	/**
	 * Replaced as a whole by InitLibraryThread after sorting, and read by both click listeners
	 * using the grid position as the index.
	 */
	private List<BookmarkItem> bookmarkItems;
	private LibraryDBHelper dbHelper;
	
	/**
	 * True while a load is pending or running. initBookmark sets it and the finally block of
	 * InitLibraryThread.run clears it, so repeated refresh requests do nothing while a load is
	 * under way.
	 */
	private final AtomicBoolean refreshThreadRunning = new AtomicBoolean(false);

	/**
	 * Id of the comic whose bookmarks are listed. It stays -1 when the intent carries no "comic"
	 * extra.
	 */
	private long masterComicId = -1;
	
	/**
	 * Set after a bookmark is deleted. onBackPressed reads it to return a distinct result code
	 * instead of RESULT_CANCELED.
	 */
	private boolean modified;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final SharedPreferences preference = Preference.getPreference( this );
		if(preference.getBoolean(ChallengerViewer.PROPERTY_KEEP_SCREEN_ON_ACTIVE, KeepScreenOn.DEFAULT.isActive())) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		LOADING_ITEM_MSG = ChallengerViewer.getContext().getString( R.string.library_menu_load_message ) + " ";
		
		final Intent intent = getIntent();
		this.setContentView( R.layout.library_grid_no_quick_access );
				
		final GridView gridview = (GridView) findViewById( R.id.gridview );
	    gridview.setOnItemClickListener( new ClickListener( gridview ) );
	    gridview.setOnItemLongClickListener( new LongClickListener() );
	    
	    // An unknown or malformed stored theme name makes valueOf throw, and the catch falls back
	    // to the default theme.
	    final String selectedDefaultViewTheme = preference.getString( ChallengerViewer.PROPERTY_DEFAULT_VIEW_THEME, DefaultViewTheme.DEFAULT.name() );
	    DefaultViewTheme defaultViewWithTheme = null;
	    try {
	    	defaultViewWithTheme = DefaultViewTheme.valueOf(DefaultViewTheme.class, selectedDefaultViewTheme); 
	    }
	    catch (Exception e) {
	    	defaultViewWithTheme = DefaultViewTheme.DEFAULT;
	    }
	    
	    if( defaultViewWithTheme == DefaultViewTheme.COLORFUL ) {
	    	ActionBar actionBar = getActionBar();
	    	if( actionBar != null ) {
	    		actionBar.setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.summer_menu_library)));
	    		actionBar.setDisplayShowTitleEnabled( false );
	    		actionBar.setDisplayShowTitleEnabled( true );
	    	}
	    }
	    
	    final Bundle bundle = intent.getExtras();
		// The intent is assumed to carry extras here. A missing "comic" long gives -1, and the
		// loader will then find no comic.
		this.masterComicId = bundle.getLong("comic", -1L);
	    
		// Opens the database before the first load.
		this.getDbHelper();
		
		initBookmark();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		
		this.getDbHelper();
		
		// After a restart, the list is reloaded only if it was never filled or was emptied by
		// clean, so a populated grid is kept as it is.
		if( this.bookmarkItems == null || this.bookmarkItems.isEmpty() ) {
			initBookmark();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected boolean isOverlayedTitle() {
		return false;
	}
	
	private final class LongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			// The position indexes bookmarkItems directly, which relies on the adapter holding the
			// same sorted list.
			final BookmarkItem bookmarkItem = LibraryBookmarkGridDialog.this.bookmarkItems.get( position );
			
			final Bundle bundle = new Bundle();
			bundle.putLong(BOOKMARK_ID_KEY, bookmarkItem.getBookmarkId());
			
			// Only the id travels in the bundle. The action dialog looks the bookmark up again in
			// the database.
			CoreHelper.showDialog( LibraryBookmarkGridDialog.this, DIALOG_ACTION_OPTION, bundle );
			
			return true;
		}

	}
	
	private final class ClickListener implements AdapterView.OnItemClickListener {

		/**
		 * Kept so that a successful open can close the grid's adapter before the activity
		 * finishes.
		 */
		private final GridView gridview;
		
		private ClickListener( GridView gridview ) {
			this.gridview = gridview;			
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			final BookmarkItem bookmark = LibraryBookmarkGridDialog.this.bookmarkItems.get( position );
			final SharedPreferences preferences = Preference.getPreference( LibraryBookmarkGridDialog.this );
			final Intent intent = LibraryBookmarkGridDialog.this.getIntent();
			final Provider.Type providerType = bookmark.getProviderType();
			final Provider provider = ProviderFactory.getProvider( providerType );
			// Could take time depending of Provider
			new AsyncTaskWithProgressLoop<Void, Void, ProviderEntry>(LibraryBookmarkGridDialog.this, false) {

				// Path inside an archive to open, set during doInBackground and sent as the
				// COMPRESSED_ARCHIVE_PATH extra when not null.
				private String compressedArchivePathInternal = null;
				
				@Override
				protected ProviderEntry doInBackground( Void... params ) {
					// Decides between the bookmark path and the saved page. For a hierarchical
					// provider with bookmark path "/comics/a" and page "/comics/A/p1.jpg", the
					// case-insensitive prefix match makes the page the path to load and clears the
					// page. For a flat provider, when the bookmark path is missing or not a file,
					// the page is loaded directly. Otherwise the bookmark path is loaded and the
					// page is kept as the inner path.
					String pageToLoad = bookmark.getPageToLoad();
					String boomarkPath = bookmark.getPath();
					String pathToLoad;
					ProviderEntry providerEntry = null;
					
					provider.init( LibraryBookmarkGridDialog.this, bookmark.getProviderExtra(), preferences );
					
					if( pageToLoad == null ) {
						pathToLoad = boomarkPath;
					}
					else if( provider.isHierarchical() ) {
						String lowerCaseBookmarkPath = boomarkPath != null ? boomarkPath.toLowerCase() : boomarkPath;
						if( pageToLoad.toLowerCase().startsWith( lowerCaseBookmarkPath ) ) {
							pathToLoad = pageToLoad;
							pageToLoad = null;
						}
						else {
							pathToLoad = boomarkPath;
						}
					}
					else {
						ProviderEntry file = provider.getFile( boomarkPath, view);
						
						if( file == null || !file.isFile() ) {
							pathToLoad = pageToLoad;
							pageToLoad = null;
						}
						else {
							pathToLoad = boomarkPath;
						}
					}

					// For EPUB books the saved page holds two space-separated integers. For
					// example "3 120" stores index 3 and position 120 in the preferences, which
					// the reader picks up later. Any other shape is ignored, and a parse failure
					// is only logged.
					if( boomarkPath.toLowerCase().endsWith(".epub") || bookmark.getTitle().toLowerCase().endsWith(".epub") ) {
						String pageToLoad2 = bookmark.getPageToLoad();
						if( pageToLoad2 != null ) {
							String[] splitPageToLoad = pageToLoad2.split(" ");
							if( splitPageToLoad.length == 2 ) {
								try {
									final int index = Integer.parseInt(splitPageToLoad[0]);
									final int position = Integer.parseInt(splitPageToLoad[1]);
									
									final SharedPreferences.Editor edit = preferences.edit();
									edit.putInt(ChallengerViewer.PROPERTY_LIBRARY_BOOK_INDEX, index);
									edit.putInt(ChallengerViewer.PROPERTY_LIBRARY_BOOK_POSITION, position);
									edit.apply();
								} catch (Exception e) {
									LOG.error("Error while saving book paramters", e);
								}
							}
						}
					}
					
					// The leftover page, if any, becomes the default archive inner path.
					this.compressedArchivePathInternal = pageToLoad;
					
					if( provider.isHierarchical() ) {
						providerEntry = provider.getFile( pathToLoad, null );
					}
					else {
						// Flat providers resolve the bookmark path again. A folder means the entry
						// itself is opened through pathToLoad, while anything else (a file, or no
						// entry) sends pathToLoad as the archive inner path.
						providerEntry = provider.getFile( bookmark.getPath(), null );
						
						if( providerEntry != null && providerEntry.isFolder() ) {
							providerEntry = provider.getFile( pathToLoad, null );
						}
						else {
							this.compressedArchivePathInternal = pathToLoad;
						}
					}
					
					return providerEntry;
				}
				
				@Override
				protected void onPostExecute(ProviderEntry providerEntry) {
					super.onPostExecute(providerEntry);
					// A null entry means the path could not be resolved, so an error toast is
					// shown and the activity stays open.
					if( providerEntry == null ) {
						final String msg = LibraryBookmarkGridDialog.this.getString( R.string.library_file_not_found_message );
						CoreHelper.showErrorToast( view, msg );
					}
					else {
						if( this.compressedArchivePathInternal != null ) {
							intent.putExtra( "COMPRESSED_ARCHIVE_PATH", this.compressedArchivePathInternal );
						}
						
						intent.putExtra( "RESULT_PATH", providerEntry.getPath() );
						intent.putExtra( "DIALOG_PROVIDER", providerType.name() );
						
						// The provider writes its own properties into the preferences and the
						// result intent before the caller receives it.
						provider.saveProperties( preferences, intent );
						
						closeAdapter( ClickListener.this.gridview );
						
						// The database and adapter are released before finish so that nothing
						// stays open after a successful selection.
						if( dbHelper != null ) {
							try {
								dbHelper.close();
							}
							catch (Throwable t) {
								LOG.error( "Error while closing db.", t );
							}
							
							dbHelper = null;
						}
						
						LibraryBookmarkGridDialog.this.setResult(Activity.RESULT_OK, intent);
						LibraryBookmarkGridDialog.this.finish();
					}
				}
			}.executeInUIThread();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(final int id, final Bundle bundle) {
		Dialog dialog = null;
		
		switch (id) {
			// Progress dialog for the bookmark load. Its title and message are set here, and the
			// loader work starts in onPrepareDialog each time it is shown.
			case DIALOG_PROGRESS_NO_CHECK:
				ActivityProgressDialog adialog = new ActivityProgressDialog(this);
				adialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				adialog.setTitle( R.string.library_menu_add_message );
				adialog.setMessage( "" );
				dialog = adialog;
				break;
				
			case DIALOG_ACTION_OPTION:				
				final long bookmarkId = bundle.getLong(BOOKMARK_ID_KEY );
				// If the bookmark no longer exists, no dialog is built and null is returned for
				// this id.
				final Bookmark bookmark = getDbHelper().findBookmark( bookmarkId );
				if( bookmark != null ) {
					// The builder dialog is shown here and also returned. Each exit path calls
					// removeDialog so the cached managed dialog is dropped and the next long click
					// rebuilds it with the new bundle.
					dialog = new AlertDialog.Builder(this)
					       .setItems(R.array.bookmark_actions, new DialogInterface.OnClickListener() {

								@Override
								public void onClick( DialogInterface dialogInterface, int which ) {
									removeDialog( DIALOG_ACTION_OPTION );
									switch (which) {
										// Entry 0 of the action array opens the rename dialog with
										// the same bundle. Entry 1 asks for confirmation and then
										// deletes.
										case 0:
											CoreHelper.showDialog( LibraryBookmarkGridDialog.this, DIALOG_ACTION_RENAME, bundle );
											break;
											
										case 1:
											final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int which) {
													// Only the positive button deletes. The same
													// listener is used for "no", which does nothing, and
													// the reload then shows the reduced list.
													if( which == DialogInterface.BUTTON_POSITIVE ) {
														getDbHelper().deleteBookmark( bookmarkId );
														modified = true;
														initBookmark();
													}
												}
												
											};
											new AlertDialog.Builder( LibraryBookmarkGridDialog.this ).setMessage( R.string.confirmation )
											.setPositiveButton( R.string.yes, buttonListener )
											.setNegativeButton( R.string.no, buttonListener )
											.show();
											break;
												
										default:
											// Nothing to do
											break;
									}
								}
					       		
					       })
					       .setOnCancelListener( new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel( DialogInterface dialogInterface ) {
								removeDialog( DIALOG_ACTION_OPTION );
							}
					    	   
					       } )
					       .show();
				}
				break;
				
			case DIALOG_ACTION_RENAME:
				final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				// The rename layout is inflated once per dialog creation. Both buttons read its
				// views through the captured renameLayout.
				final View renameLayout = inflater.inflate( R.layout.rename, (ViewGroup) findViewById( R.id.rename_layout_root ) );
		        Button renameButton = (Button) renameLayout.findViewById( R.id.rename_button);
		        renameButton.setOnClickListener( new View.OnClickListener() {
	    		    @Override
	    		    public void onClick(View v) {
	    		    	final EditText nameEditText = (EditText) renameLayout.findViewById(R.id.new_name);
	    		    	
	    		    	final long bookmarkId = bundle.getLong(BOOKMARK_ID_KEY);
	    		    	// The bookmark is fetched again when the button is pressed, renamed, and
	    		    	// written back through insertBookmark under its own comic id, then the
	    		    	// grid is reloaded.
	    		    	final Bookmark bookmark = getDbHelper().findBookmark(bookmarkId);
						bookmark.setName( nameEditText.getText().toString() );
	    		    	getDbHelper().insertBookmark(bookmark.getComicId(), bookmark);
	    		    	
	    		    	removeDialog( DIALOG_ACTION_RENAME );
	    		    	
	    		    	initBookmark();
	    		    }
	    		});
		        Button cancelButton = (Button) renameLayout.findViewById(R.id.cancel_button);
		        cancelButton.setOnClickListener( new View.OnClickListener() {
	    		    @Override
	    		    public void onClick(View v) {
	    		    	removeDialog( DIALOG_ACTION_RENAME );
	    		    }
	    		});
		        
		        dialog = new Dialog( this );
		        dialog.setTitle( R.string.rename_dialog );
		        dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel( DialogInterface dialogInterface ) {
						removeDialog( DIALOG_ACTION_RENAME );
					}

		        } );

		        dialog.setContentView( renameLayout );
				break;
				
			default:
				break;
		}
		
		return dialog;
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog, Bundle bundle ) {
		super.onPrepareDialog( id, dialog, bundle );
		
		switch (id) {
			case DIALOG_PROGRESS_NO_CHECK:
				final ProgressDialog progressDialog = (ProgressDialog) dialog;
				// The cover size stored by initBookmark divides the screen width to get the column
				// width.
				final float coverSize = bundle.getFloat(COVER_SIZE);
				
				progressDialog.setIndeterminate(true);
	    		
	    		// A new thread is made on every showing of the progress dialog. Cancelling the
	    		// dialog interrupts it, and the build loop checks for this after each item.
	    		final InitLibraryThread initLibraryThread = new InitLibraryThread( coverSize );
	    		
	    		progressDialog.setTitle( R.string.library_menu_add_message );
	    		dialog.setOnCancelListener( new DialogInterface.OnCancelListener(){

					@Override
					public void onCancel( DialogInterface dialogInterface ) {
						initLibraryThread.interrupt();
					}
	    			
	    		} );
	    		
	    		initLibraryThread.setDialog( progressDialog );
	    		initLibraryThread.start();
				break;
				
			case DIALOG_ACTION_RENAME:
				// The edit text is reached through the root view of the rename layout and is
				// filled with the current name, fully selected, with the soft keyboard requested
				// visible.
				final EditText nameEditText = (EditText) dialog.findViewById(R.id.rename_layout_root).findViewById(R.id.new_name);

				final long bookmarkId = bundle.getLong(BOOKMARK_ID_KEY);
		    	final Bookmark bookmark = getDbHelper().findBookmark(bookmarkId);
		    	nameEditText.setText( bookmark.getName() );
	    		nameEditText.selectAll();
	    		nameEditText.requestFocus();

	    		dialog.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE );
				break;

			default:
				break;
		}
		
	}
	
	/**
	 * Background loader started by onPrepareDialog. setDialog must be called before start, because
	 * run uses the dialog without checking it.
	 */
	private final class InitLibraryThread extends CustomThread {
		
		private final float coverSize;
		
		private ProgressDialog dialog;
		
		private InitLibraryThread(final float coverSize) {
			this.coverSize = coverSize;
		}
		
		@Override
		public void run() {
			try {
				final GridView gridview = (GridView) findViewById( R.id.gridview );
				
				final List<BookmarkItem> bookmarks = new ArrayList<BookmarkItem>();

				final Comic comic = LibraryBookmarkGridDialog.this.getDbHelper().findComic( LibraryBookmarkGridDialog.this.masterComicId );
				if (comic != null) {
					// The bar starts indeterminate with max 0. The max becomes the bookmark count
					// once the list is read.
					this.dialog.setProgress( 0 );
					this.dialog.setMax( 0 );
					this.dialog.setIndeterminate( true );
					
					LibraryBookmarkGridDialog.this.runOnUiThread( new Runnable() {

						@Override
						public void run() {
							dialog.setMessage( LOADING_ITEM_MSG + comic.getName() );
						}
						
					});
					
					final List<Bookmark> bookmarkList = LibraryBookmarkGridDialog.this.getDbHelper().listOfBookmark( LibraryBookmarkGridDialog.this.masterComicId );
					if( bookmarkList != null ) {
						this.dialog.setMax( bookmarkList.size() );
						
						// Every item takes the provider type and extra from the comic's library,
						// and the comic's path as its path.
						final Library library = LibraryBookmarkGridDialog.this.getDbHelper().findLibrary( comic.getLibraryId() );
						final Provider.Type providerType = library.getProviderType();
						final String providerExtra = library.getProviderExtra();
						
						for( Bookmark bookmark : bookmarkList ) {
							final String photoPath = bookmark.getCurrentPage();
							
							final String bookmarkTitle = bookmark.getName();
							BookmarkItem item = new BookmarkItem( bookmark.getBookmarkId(), bookmark.getComicId(), bookmarkTitle, comic.getPath(), photoPath, providerType, providerExtra );
							bookmarks.add( item );

							this.dialog.incrementProgressBy( 1 );
							
							// An interrupt from cancelling the dialog stops the build early. The
							// partial list is still sorted and shown.
							if( isInterrupted() ) {
								break;
							}
						}
					}
	
					final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
					final int screenSize = Math.min( display.getWidth(), display.getHeight() );
					// The smaller screen side is scaled and then divided by the cover size. For
					// example, 1080 × 0.8958333 / 3 gives 322 pixels, and the height is then 322 ×
					// 1.5 = 483.
					final int coverWidth = (int) ( ( screenSize * LibraryBookmarkGridDialog.PADDING_RATIO ) / this.coverSize );
					LibraryBookmarkGridDialog.this.runOnUiThread( new Runnable(){

						@Override
						public void run() {
							gridview.setColumnWidth(coverWidth);
						}
						
					} );
					
					final int coverHeight = (int)(coverWidth*1.5);
					
					Collections.sort(bookmarks, COMPARATOR);
					
					// The list is assigned before the adapter is installed, so the click listeners
					// index the same sorted list that the adapter shows.
					bookmarkItems = bookmarks;
					final LibraryBookmarkGridAdapter adapter = new LibraryBookmarkGridAdapter( LibraryBookmarkGridDialog.this, bookmarks, coverWidth, coverHeight );
							
					LibraryBookmarkGridDialog.this.runOnUiThread( new Runnable(){

						@Override
						public void run() {
							// The previous adapter is closed before the new one replaces it.
							LibraryBookmarkGridDialog.this.closeAdapter( gridview );
							gridview.setAdapter( adapter );
						};
						
					} );
				}
				
				// The progress dialog is removed whether or not the comic was found, so the next
				// initBookmark creates a new one.
				final Activity ownerActivity = this.dialog.getOwnerActivity();
				
				if( ownerActivity != null ) {
					ownerActivity.removeDialog( LibraryBookmarkGridDialog.DIALOG_PROGRESS_NO_CHECK );
				}
			}
			finally {
				// Runs even if loading throws, so a failed load does not block later refreshes.
				LibraryBookmarkGridDialog.this.refreshThreadRunning.compareAndSet(true, false);
			}
		}
		
		private void setDialog(ProgressDialog dialog) {
			this.dialog = dialog;
		}
	}
	
	private void initBookmark() {
		// Only the caller that switches the flag from false to true starts a load. Calls made
		// while a load is pending return without doing anything.
		final boolean firstRun = this.refreshThreadRunning.compareAndSet(false, true);
		if( firstRun ) {
			final float coverSize = Preference.getPreference(LibraryBookmarkGridDialog.this).getFloat(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE, LibraryCoverSize.DEFAULT.getSize());
			LibraryCoverSize librayCoverEnum = null;
			try {
				// A stored size that LibraryCoverSize.get rejects by throwing falls back to the
				// default size.
				librayCoverEnum = LibraryCoverSize.get( coverSize );
			}
			catch (Exception e) {
				librayCoverEnum = LibraryCoverSize.DEFAULT;
			}
			
			final Bundle bundle = new Bundle();
			bundle.putFloat( COVER_SIZE, librayCoverEnum.getSize() );
			
			CoreHelper.showDialog( LibraryBookmarkGridDialog.this, DIALOG_PROGRESS_NO_CHECK, bundle );
		}
	}
	
	@Override
	public void onBackPressed() {
		final GridView gridview = (GridView) findViewById(R.id.gridview);
		
		// The adapter is closed and the grid cleared before the result is set and the database
		// helper is released.
		closeAdapter(gridview);
		clean();
		
		if( this.modified ) {
			// A deletion during this session returns this custom code instead of RESULT_CANCELED,
			// along with the original intent.
			setResult( 10000001, getIntent() );
		}
		else {
			setResult( Activity.RESULT_CANCELED, getIntent() );
		}
		
		try {
			this.dbHelper.close();
		}
		catch (Throwable t) {
			LOG.error( "Error while closing db.", t );
		}
		
		this.dbHelper = null;
		super.onBackPressed();
	}
	
	private void clean() {
		// A non-null list is replaced by an empty one, which makes onRestart reload the bookmarks.
		if( this.bookmarkItems != null ) {
			this.bookmarkItems = new ArrayList<BookmarkItem>();
		}

		final GridView gridView = (GridView) findViewById(R.id.gridview);
		closeAdapter(gridView);		
		// Memory cleaning
		gridView.setAdapter(null);
	}
	
	/**
	 * Creates the helper from LibraryDBHelper.getInstance on first use or after it was set to null
	 * on close, and calls open on every request.
	 */
	private LibraryDBHelper getDbHelper() {
		synchronized (this.dbHelperLock) {
			LibraryDBHelper dbHelper = this.dbHelper;
	    	if( dbHelper == null ) {
	    		dbHelper = LibraryDBHelper.getInstance();
	    		this.dbHelper = dbHelper;
	    	}	    	
	    	dbHelper.open();
	    	
	    	return dbHelper;
		}
	}
	
	/**
	 * Casts the grid's adapter to LibraryBookmarkGridAdapter. It does nothing when the grid has no
	 * adapter yet.
	 */
	private void closeAdapter(GridView gridView) {
		LibraryBookmarkGridAdapter adapter = (LibraryBookmarkGridAdapter) gridView.getAdapter();
		if( adapter != null ) {
			adapter.close();
		}
	}
}
