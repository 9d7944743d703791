/*
 * Lists the stored comic libraries and lets the user add, refresh, activate or deactivate, delete
 * or reset them. Menu choices either show a connection form dialog or start a folder-picker
 * activity. Each picker returns a path and a provider type name to onActivityResult, and
 * addLibrary turns them into a progress dialog. Preparing a progress dialog starts a worker thread
 * that reads collections and comics from the provider and writes them to the database through the
 * helper from getDbHelper. When the worker is not interrupted, it reloads the list, closes the
 * helper and finishes with RESULT_OK. Launch extras can start a direct add or a menu action, and
 * dialog arguments travel in Bundles under the path, provider and library keys.
 */
package org.telderia.geek.bdviewer.library.gui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.SafeAsyncTask;
import org.telderia.geek.bdviewer.core.access.DriveHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.thread.CustomThread;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.gui.CustomListActivity;
import org.telderia.geek.bdviewer.gui.option.CoverGeneration;
import org.telderia.geek.bdviewer.gui.option.DefaultViewTheme;
import org.telderia.geek.bdviewer.gui.option.KeepScreenOn;
import org.telderia.geek.bdviewer.library.db.Collection;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.Library;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.db.LibraryProviderHelper;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressDialog;
import org.telderia.geek.bdviewer.library.gui.provider.DriveFolderDialog;
import org.telderia.geek.bdviewer.library.gui.provider.DropboxFolderDialog;
import org.telderia.geek.bdviewer.library.gui.provider.FolderDialog;
import org.telderia.geek.bdviewer.library.gui.provider.FtpFolderDialog;
import org.telderia.geek.bdviewer.library.gui.provider.MegaFolderDialog;
import org.telderia.geek.bdviewer.library.gui.provider.OPDSFolderDialog;
import org.telderia.geek.bdviewer.library.gui.provider.SFtpFolderDialog;
import org.telderia.geek.bdviewer.library.gui.provider.SambaFolderDialog;
import org.telderia.geek.bdviewer.library.gui.provider.SkydriveFolderDialog;
import org.telderia.geek.bdviewer.library.gui.provider.UbooquityFolderDialog;
import org.telderia.geek.bdviewer.library.gui.provider.WebDavFolderDialog;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderFactory;
import org.telderia.geek.bdviewer.provider.dlna.driver.UpnpFolderActivity;
import org.telderia.geek.bdviewer.provider.ftp.FtpDialog;
import org.telderia.geek.bdviewer.provider.mega.MegaDialog;
import org.telderia.geek.bdviewer.provider.opds.OPDSDialog;
import org.telderia.geek.bdviewer.provider.property.PropertyProviderFactory;
import org.telderia.geek.bdviewer.provider.samba.SambaDialog;
import org.telderia.geek.bdviewer.provider.sftp.SFtpDialog;
import org.telderia.geek.bdviewer.provider.ubooquity.UbooquityDialog;
import org.telderia.geek.bdviewer.provider.ubooquity.UbooquityProvider;
import org.telderia.geek.bdviewer.provider.webdav.WebDavDialog;

/**
 * <pre>
 * An activity to display library content.
 * <hr />
 * <b>goal</b> :
 *    - add a file to the library
 *    - add a samba directory to the library
 *    - start the import of the library content in the database
 * </pre>
 */
public final class LibraryList extends CustomListActivity {

	/**
	 * Shared logger, used mainly to report failures when the database helper is closed.
	 */
	private static final Logger LOG = LoggerBuilder.getLogger(LibraryList.class.getName());

	/**
	 * Dialog ids passed to CoreHelper.showDialog and dispatched by onCreateDialog and
	 * onPrepareDialog; every value must stay distinct because one switch handles them all.
	 */
	public static final int DIALOG_FILE_OPTION = 1;

	public static final int DIALOG_SAMBA_OPTION = 2;

	public static final int DIALOG_WEBDAV_OPTION = 3;

	public static final int DIALOG_SFTP_OPTION = 4;

	public static final int DIALOG_FTP_OPTION = 5;

	public static final int DIALOG_ACTION_OPTION = 6;

	/**
	 * Add progress for a non-local provider; its layout has the extra download bar.
	 */
	public static final int DIALOG_ADD_LIBRARY_ONLINE_PROGRESS = 7;

	/**
	 * Refresh progress for one non-local library; the library id comes in the dialog arguments.
	 */
	public static final int DIALOG_REFRESH_ONLINE_PROGRESS = 8;

	/**
	 * Add progress for a local provider, built from the layout without a download bar.
	 */
	public static final int DIALOG_ADD_LIBRARY_LOCAL_PROGRESS = 9;

	public static final int DIALOG_REFRESH_LOCAL_PROGRESS = 10;

	public static final int DIALOG_OPDS_OPTION = 11;
	
	public static final int DIALOG_MEGA_OPTION = 12;

	public static final int DIALOG_UBOOQUITY_OPTION = 13;
	
	/**
	 * Progress for refreshing every library at once; it needs no dialog arguments.
	 */
	public static final int DIALOG_REFRESH_ALL_PROGRESS = 14;

	/**
	 * Request code shared by every folder picker launched here; onActivityResult acts only on this
	 * code.
	 */
	private static final int REQUEST_ADD_LIBRARY = 0;

	/** Trigger the dialog for the given menu item. */
	public static final String TRIGGER_MENU_ITEM_ID = "triggerMenuItem";
	
	/** Property used to signal the path of the library to add. */
	public static final String TRIGGER_LIBRARY_PATH = "triggerLibraryPath";

	/** Property used to signal the type of the library to add. */
	public static final String TRIGGER_LIBRARY_TYPE = "triggerLibraryType";

	/** Property used to signal the provider for the library to add. */
	public static final String TRIGGER_LIBRARY_PROVIDER = "triggerLibraryProvider";
	
	/**
	 * Obtained lazily by getDbHelper and set back to null after each close, so the next
	 * getDbHelper call fetches and reopens it.
	 */
	private LibraryDBHelper dbHelper;

	/**
	 * Guards the lazy lookup in getDbHelper, which is reached from both the UI thread and the
	 * worker threads.
	 */
	private final Object dbHelperLock = new Object();

	/**
	 * Backs the list adapter; onListItemClick indexes into it by position, so initLibrary always
	 * replaces it together with the adapter.
	 */
	private List<Library> libraries;

	private static final String COVER_FOLDER = "cover";

	/**
	 * Bundle key for a library id, used by the action dialog and the single-library refresh
	 * dialogs.
	 */
	private static final String LIBRARY_ID_KEY = "library";

	/**
	 * Bundle key for the root path of a library to add.
	 */
	private static final String PATH_KEY = "path";

	/**
	 * Bundle key for the Provider.Type name of a library to add.
	 */
	private static final String PROVIDER_KEY = "provider";

	/**
	 * Set as soon as the user picks any entry in the library action dialog; onBackPressed turns it
	 * into the result code.
	 */
	private boolean modified = false;

	/**
	 * Menu item id from the launch extras, or -1 when none was given; when it is set, a cancelled
	 * picker also leaves the activity.
	 */
	private int menuItemTrigger = -1;

	/**
	 * Library path from the launch extras; a direct add needs both this and providerName.
	 */
	private String filePath = null;

	/**
	 * Provider type name from the launch extras; names that match no Provider.Type fall back to
	 * DEFAULT in onCreate.
	 */
	private String providerName = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The keep-screen-on preference falls back to the KeepScreenOn default when it has never
		// been stored.
		SharedPreferences prefs = Preference.getPreference(this);
		if (prefs.getBoolean(ChallengerViewer.PROPERTY_KEEP_SCREEN_ON_ACTIVE, KeepScreenOn.DEFAULT.isActive())) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		setContentView(R.layout.library_list);
		final Bundle extras = getIntent().getExtras();
		// The trigger fields are reset first so a recreated activity starts with no pending
		// action.
		menuItemTrigger = -1;
		filePath = null;
		providerName = null;
		if (extras != null) {
			// Extras are read only on first creation, so a recreation with saved state does not
			// repeat the add or the menu action.
			if (savedInstanceState == null) {
				menuItemTrigger = extras.getInt(TRIGGER_MENU_ITEM_ID, -1);
				filePath = extras.getString(TRIGGER_LIBRARY_PATH);
				providerName = extras.getString(TRIGGER_LIBRARY_PROVIDER);
			}
		}

		// An unknown or stale theme name makes valueOf throw, and the catch falls back to DEFAULT
		// instead of crashing.
		String theme = prefs.getString(ChallengerViewer.PROPERTY_DEFAULT_VIEW_THEME, DefaultViewTheme.DEFAULT.name());
		DefaultViewTheme viewTheme;
		try {
			viewTheme = Enum.valueOf(DefaultViewTheme.class, theme);
		} catch (Exception e) {
			viewTheme = DefaultViewTheme.DEFAULT;
		}
		// Only the COLORFUL theme recolours the action bar; getActionBar can return null, hence
		// the check.
		if (viewTheme == DefaultViewTheme.COLORFUL) {
			final ActionBar bar = getActionBar();
			if (bar != null) {
				bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
						R.color.summer_menu_library)));
				bar.setDisplayShowTitleEnabled(false);
				bar.setDisplayShowTitleEnabled(true);
			}
		}

		// Affichage des bibliothèques actives
		getDbHelper();
		// getDbHelper has just opened the database, which initLibrary needs before it queries the
		// library list.
		initLibrary();
		// A direct add takes priority over a menu trigger when both are supplied; otherwise the
		// menu id goes through the same dispatch as a real tap.
		if ((filePath != null) && (providerName != null)) {
			Provider.Type prov;
			try {
				// A provider name that matches no Provider.Type constant falls back to DEFAULT, as
				// everywhere else in this activity.
				prov = Enum.valueOf(Provider.Type.class, providerName);
			} catch (Exception e) {
				prov = Provider.Type.DEFAULT;
			}
			final Provider provider = ProviderFactory.getProvider(prov);
			addLibrary(filePath, provider);
		} else if (menuItemTrigger != -1) {
			// For example, an id equal to R.id.add_library_samba shows the samba connection form
			// exactly as a menu tap would.
			onOptionsItemSelected(menuItemTrigger);
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The hint toast and the forced menu appear only when no library exists and neither kind
		// of launch trigger is pending, so a triggered start is not interrupted by the menu.
		if (((this.libraries == null) || libraries.isEmpty()) && (menuItemTrigger == -1)
				&& ((filePath == null) || (providerName == null))) {
			Toast.makeText(LibraryList.this, R.string.library_no_library_message,
					Toast.LENGTH_LONG).show();
			openOptionsMenu();
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// The helper may have been closed and set to null before the pause, so it is reopened
		// first.
		getDbHelper();

		// The list is reloaded only when it is empty; a non-empty list keeps its existing adapter.
		if ((this.libraries == null) || libraries.isEmpty()) {
			initLibrary();
		}
	}

	/**
	 * init the library list.
	 */
	private void initLibrary() {
		// Sets the list adapter, so it must run on the UI thread; the worker threads reach it
		// through runOnUiThread.
		this.libraries = getDbHelper().listOfLibrary(false);
		setListAdapter(new LibraryListAdapter(LibraryList.this, this.libraries));
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.library_list_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// The Ubooquity entry shows only while that provider is activated, and the Drive entry
		// only when the Google Drive service is available.
		menu.findItem(R.id.add_library_ubooquity).setVisible(UbooquityProvider.ACTIVATED);
		menu.findItem(R.id.add_library_drive).setVisible(DriveHelper.isGoogleDriveServiceAvailable(this));
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
        // The helper is closed and set to null before leaving, so later getDbHelper calls reopen
        // it; a failure to close is only logged.
        if (dbHelper != null) {
            try {
                dbHelper.close();
            } catch (Throwable t) {
                LOG.error("Error while closing db.", t);
            }
            dbHelper = null;
        }
		// A library change made through the action dialog yields the custom result code 10000001,
		// and any other exit yields RESULT_CANCELED.
		if (this.modified) {
			setResult(10000001);
		} else {
			setResult(Activity.RESULT_CANCELED);
		}
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Delegates by id so launch extras can trigger the same branches without a MenuItem.
		return onOptionsItemSelected(item.getItemId());
	}

	/**
	 * Trigger the option selected (file, samba...).
	 * @param item the id of the selected item
	 * @return true if an option has been found, false if the menu is not a correct option.
	 */
	private boolean onOptionsItemSelected(final int item) {
		// Form-based providers show a dialog built in onCreateDialog, while UPnP, SkyDrive,
		// Dropbox and Drive go straight to their picker activity. Refresh shows the refresh-all
		// progress dialog, and showing it starts the work. Unknown ids return false so the
		// framework keeps handling them.
		switch (item) {
			case R.id.add_library_file:
				CoreHelper.showDialog(this, DIALOG_FILE_OPTION);
				return true;
			case R.id.add_library_samba:
				CoreHelper.showDialog(this, DIALOG_SAMBA_OPTION);
				return true;
			case R.id.add_library_webdav:
				CoreHelper.showDialog(this, DIALOG_WEBDAV_OPTION);
				return true;
			case R.id.add_library_opds:
				CoreHelper.showDialog(this, DIALOG_OPDS_OPTION);
				return true;
			case R.id.add_library_mega:
				CoreHelper.showDialog(this, DIALOG_MEGA_OPTION);
				return true;
			case R.id.add_library_upnp:
				upnp_connect();
				return true;
			case R.id.add_library_skydrive:
				skydrive_connect();
				return true;
			case R.id.add_library_dropbox:
				dropbox_connect();
				return true;
			case R.id.add_library_drive:
				drive_connect();
				return true;
			case R.id.add_library_ubooquity:
				CoreHelper.showDialog(this, DIALOG_UBOOQUITY_OPTION);
				return true;
			case R.id.add_library_sftp:
				CoreHelper.showDialog(this, DIALOG_SFTP_OPTION);
				return true;
			case R.id.add_library_ftp:
				CoreHelper.showDialog(this, DIALOG_FTP_OPTION);
				return true;
			case R.id.refresh_library:
				CoreHelper.showDialog(this, DIALOG_REFRESH_ALL_PROGRESS);
				return true;
			default:
				return false;
		}
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog, final Bundle args) {
		SharedPreferences prefs = null;
		switch (id) {
			case DIALOG_SAMBA_OPTION:
				prefs = Preference.getPreference(this);
				final View sambaLayout = dialog.findViewById(R.id.samba_layout_root);
				SambaFolderDialog.initViewFromProperties(prefs, sambaLayout);
				break;
			case DIALOG_WEBDAV_OPTION:
				prefs = Preference.getPreference(this);
				final View webdavLayout = dialog.findViewById(R.id.webdav_layout_root);
				WebDavFolderDialog.initViewFromProperties(prefs, webdavLayout);
				break;
			case DIALOG_SFTP_OPTION:
				prefs = Preference.getPreference(this);
				final View sftpLayout = dialog.findViewById(R.id.sftp_layout_root);
				SFtpFolderDialog.initViewFromProperties(prefs, sftpLayout);
				break;
			case DIALOG_FTP_OPTION:
				prefs = Preference.getPreference(this);
				final View ftpLayout = dialog.findViewById(R.id.ftp_layout_root);
				FtpFolderDialog.initViewFromProperties(prefs, ftpLayout);
				break;
			case DIALOG_ADD_LIBRARY_ONLINE_PROGRESS:
			case DIALOG_ADD_LIBRARY_LOCAL_PROGRESS:
				// Both values were put into the Bundle by addLibrary; the same branch serves local
				// and online adds because only the layout differs.
				final String providerTypeName = args.getString(PROVIDER_KEY);
				final String rootFolder = args.getString(PATH_KEY);
				// cleanOldEntries is false and the library id is -1, which tells the thread to
				// create a new library row. The dialog id is passed so the thread removes the same
				// dialog when it finishes.
				final InsertComicsHierarchyInDBThread insertComicsHierarchyInDBThread = new InsertComicsHierarchyInDBThread(
						false, false, providerTypeName, rootFolder, -1, id);
				// Handle cancel
				final DialogInterface.OnCancelListener cancelListener  = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(final DialogInterface dialog) {
						// Cancelling an add interrupts the worker and calls delete(), which drops
						// the library row only if it was already created. removeDialog makes the
						// next show build a new dialog.
						insertComicsHierarchyInDBThread.interrupt();
						insertComicsHierarchyInDBThread.delete();
						removeDialog(id);
					}
				};
				dialog.setOnCancelListener(cancelListener);

				final Button cancelButton = (Button) dialog.findViewById(R.id.fdButtonCancel);
				// The cancel button only forwards to the cancel listener, so the button and the
				// back key behave the same.
				cancelButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						cancelListener.onCancel(dialog);
					}
				});

				final Dialog currentDialog = dialog;
				// The progress wrapper must be handed to the thread before start, because run
				// updates it and sets the dialog title.
				final LibraryProgressDialog progress = new LibraryProgressDialog(LibraryList.this, currentDialog);
				insertComicsHierarchyInDBThread.setProgressBar(currentDialog, progress);
				insertComicsHierarchyInDBThread.start();
				break;
			case DIALOG_REFRESH_ONLINE_PROGRESS:
			case DIALOG_REFRESH_LOCAL_PROGRESS:
				// A single-library refresh rebuilds the thread inputs from the stored row: its
				// provider type, its path and its id. cleanOldEntries is true for a refresh.
				final long selectedLibraryId = args.getLong(LIBRARY_ID_KEY);
				final LibraryDBHelper helper = getDbHelper();
				final Library selectedLibrary = helper.findLibrary(selectedLibraryId);
				final InsertComicsHierarchyInDBThread refreshComicsHierarchyInDBThread = new InsertComicsHierarchyInDBThread(
						false, true, selectedLibrary.getProviderType().name(), selectedLibrary.getPath(),
						selectedLibraryId, id);
				// Handle cancel
				final DialogInterface.OnCancelListener refreshCancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(final DialogInterface dialog) {
						// A refresh cancel only interrupts; the existing library row is kept,
						// unlike a cancelled add.
						refreshComicsHierarchyInDBThread.interrupt();
						removeDialog(id);
					}
				};
				dialog.setOnCancelListener(refreshCancelListener);

				final Button refreshCancelButton = (Button) dialog.findViewById(R.id.fdButtonCancel);
				refreshCancelButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						refreshCancelListener.onCancel(dialog);
					}
				});

				final Dialog currentDialogForLocalRefresh = dialog;
				final LibraryProgressDialog progressForRefresh = new LibraryProgressDialog(LibraryList.this,
						currentDialogForLocalRefresh);
				refreshComicsHierarchyInDBThread.setProgressBar(currentDialogForLocalRefresh, progressForRefresh);
				refreshComicsHierarchyInDBThread.start();
				break;
				
			case DIALOG_REFRESH_ALL_PROGRESS:
				// The refresh-all thread needs no library id or path; it iterates over the
				// libraries itself.
				final RefreshAllHierarchyInDBThread refreshAllHierarchyInDBThread = new RefreshAllHierarchyInDBThread(
						false, true, id);
				// Handle cancel
				final DialogInterface.OnCancelListener refreshAllCancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(final DialogInterface dialog) {
						refreshAllHierarchyInDBThread.interrupt();
						removeDialog(id);
					}
				};
				dialog.setOnCancelListener(refreshAllCancelListener);

				final Button refreshAllCancelButton = (Button) dialog.findViewById(R.id.fdButtonCancel);
				refreshAllCancelButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						refreshAllCancelListener.onCancel(dialog);
					}
				});

				final Dialog currentDialogForAllRefresh = dialog;
				final LibraryProgressDialog progressForAllRefresh = new LibraryProgressDialog(LibraryList.this,
						currentDialogForAllRefresh);
				refreshAllHierarchyInDBThread.setProgressBar(currentDialogForAllRefresh, progressForAllRefresh);
				refreshAllHierarchyInDBThread.start();
				break;

			case DIALOG_MEGA_OPTION:
				prefs = Preference.getPreference(this);
				final View megaLayout = dialog.findViewById(R.id.mega_layout_root);
				MegaFolderDialog.initViewFromProperties(prefs, megaLayout);
				break;

			default:
				break;
		}
		super.onPrepareDialog(id, dialog, args);
	}

	@Override
	protected Dialog onCreateDialog(final int id, final Bundle args) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_FILE_OPTION:
				// No dialog exists for local files; the picker activity replaces it, and null is
				// returned.
				file_connect();
				break;
			case DIALOG_SAMBA_OPTION:

				// The inflated form is captured by the connect listener, so samba_connect reads
				// exactly the fields the user filled in.
				final LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View sambaLayout = factory.inflate(R.layout.samba,
						(ViewGroup) findViewById(R.id.samba_layout_root));
				final Button sambaConnectButton = (Button) sambaLayout.findViewById(R.id.samba_connect);
				sambaConnectButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						samba_connect(sambaLayout);
					}
				});
				dialog = new Dialog(this);
				dialog.setTitle(R.string.samba_config_dialog);
				dialog.setContentView(sambaLayout);
				break;
			case DIALOG_WEBDAV_OPTION:
				final LayoutInflater webdavFactory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Same pattern as samba: the form is inflated once and its connect button hands
				// the whole form to webdav_connect.
				final View webdavLayout = webdavFactory.inflate(R.layout.webdav, (ViewGroup) findViewById(R.id.webdav_layout_root));
				final Button webdavConnectButton = (Button) webdavLayout.findViewById(R.id.webdav_connect);
				webdavConnectButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						webdav_connect(webdavLayout);
					}
				});
				dialog = new Dialog(this);
				dialog.setTitle(R.string.webdav_config_dialog);
				dialog.setContentView(webdavLayout);
				break;
			case DIALOG_SFTP_OPTION:

				final LayoutInflater sftpFactory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// SFTP form, wired to sftp_connect in the same way.
				final View sftpLayout = sftpFactory.inflate(R.layout.sftp,
						(ViewGroup) findViewById(R.id.sftp_layout_root));
				final Button sftpConnectButton = (Button) sftpLayout.findViewById(R.id.sftp_connect);
				sftpConnectButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						sftp_connect(sftpLayout);
					}
				});
				dialog = new Dialog(this);
				dialog.setTitle(R.string.sftp_config_dialog);
				dialog.setContentView(sftpLayout);
				break;
			case DIALOG_FTP_OPTION:

				final LayoutInflater ftpFactory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// FTP form, wired to ftp_connect in the same way.
				final View ftpLayout = ftpFactory.inflate(R.layout.ftp,
						(ViewGroup) findViewById(R.id.ftp_layout_root));
				final Button ftpConnectButton = (Button) ftpLayout.findViewById(R.id.ftp_connect);
				ftpConnectButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						ftp_connect(ftpLayout);
					}
				});
				dialog = new Dialog(this);
				dialog.setTitle(R.string.ftp_config_dialog);
				dialog.setContentView(ftpLayout);
				break;
			case DIALOG_OPDS_OPTION:

				final LayoutInflater opdsFactory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// OPDS form, wired to opds_connect in the same way.
				final View opdsLayout = opdsFactory.inflate(R.layout.opds,
						(ViewGroup) findViewById(R.id.opds_layout_root));
				final Button opdsConnectButton = (Button) opdsLayout.findViewById(R.id.opds_connect);
				opdsConnectButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						opds_connect(opdsLayout);
					}
				});
				dialog = new Dialog(this);
				dialog.setTitle(R.string.opds_config_dialog);
				dialog.setContentView(opdsLayout);
				break;
			case DIALOG_MEGA_OPTION:

				final LayoutInflater megaFactory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// MEGA form, wired to mega_connect in the same way.
				final View megaLayout = megaFactory.inflate(R.layout.mega,
						(ViewGroup) findViewById(R.id.mega_layout_root));
				final Button megaConnectButton = (Button) megaLayout.findViewById(R.id.mega_connect);
				megaConnectButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						mega_connect(megaLayout);
					}
				});
				dialog = new Dialog(this);
				dialog.setTitle(R.string.mega_config_dialog);
				dialog.setContentView(megaLayout);
				break;
			case DIALOG_UBOOQUITY_OPTION:

				final LayoutInflater ubooquityFactory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Ubooquity reuses the OPDS layout and its connect button id, but its listener
				// routes to ubooquity_connect, and it has its own title.
				final View ubooquityLayout = ubooquityFactory.inflate(R.layout.opds,
						(ViewGroup) findViewById(R.id.opds_layout_root));
				final Button ubooquityConnectButton = (Button) ubooquityLayout.findViewById(R.id.opds_connect);
				ubooquityConnectButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						ubooquity_connect(ubooquityLayout);
					}
				});
				dialog = new Dialog(this);
				dialog.setTitle(R.string.ubooquity_config_dialog);
				dialog.setContentView(ubooquityLayout);
				break;
			case DIALOG_ADD_LIBRARY_LOCAL_PROGRESS:
			case DIALOG_REFRESH_LOCAL_PROGRESS:
				final AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
				LayoutInflater localLayoutFactory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// The local variant uses the layout without a download bar. All bars start
				// indeterminate, because the collection count is not known until the worker has
				// scanned the provider.
				final View localLayout = localLayoutFactory.inflate(R.layout.library_import_progress, null);
				localBuilder.setView(localLayout);
				dialog = localBuilder.create();
				final LibraryProgressDialog localProgressViewHolder = new LibraryProgressDialog(this, localLayout);
				localProgressViewHolder.setGlobalIndeterminate(true);
				localProgressViewHolder.updateGlobalHeader("");
				localProgressViewHolder.setDownloadIndeterminate(true);
				// Touching outside cannot close the dialog; only back or the cancel button can,
				// and both go through the cancel listener set in onPrepareDialog.
				dialog.setCanceledOnTouchOutside(false);
				dialog.setTitle(R.string.library_menu_search_message);
				break;
			case DIALOG_ADD_LIBRARY_ONLINE_PROGRESS:
			case DIALOG_REFRESH_ONLINE_PROGRESS:
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				LayoutInflater networkLayoutFactory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Online add and refresh use the layout with the download bar, which the worker
				// drives while it fetches comics and covers.
				final View networkLayout = networkLayoutFactory.inflate(R.layout.library_import_progress_with_download, null);
				builder.setView(networkLayout);
				dialog = builder.create();
				final LibraryProgressDialog networkProgressViewHolder = new LibraryProgressDialog(this,
						networkLayout);
				networkProgressViewHolder.setGlobalIndeterminate(true);
				networkProgressViewHolder.updateGlobalHeader("");
				networkProgressViewHolder.setDownloadIndeterminate(true);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setTitle(R.string.library_menu_search_message);
				break;
				
			case DIALOG_REFRESH_ALL_PROGRESS:
				final LibraryDBHelper helper = getDbHelper();
				// Queried on the UI thread before the worker starts. A null or empty result
				// selects the plain layout; for example, with only local libraries the download
				// bar is absent.
				final List<Library> activeLibraries = helper.listOfNetworkLibrary(true);
				final AlertDialog.Builder allBuilder = new AlertDialog.Builder(this);
				LayoutInflater allFactory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Download progress is only shown when network libraries are refreshed
				final View allLayout = allFactory.inflate(activeLibraries != null && activeLibraries.size() > 0 ? R.layout.library_import_progress_with_download : R.layout.library_import_progress, null);
				allBuilder.setView(allLayout);
				dialog = allBuilder.create();
				final LibraryProgressDialog allProgressViewHolder = new LibraryProgressDialog(this, allLayout);
				allProgressViewHolder.setGlobalIndeterminate(true);
				allProgressViewHolder.updateGlobalHeader("");
				allProgressViewHolder.setDownloadIndeterminate(true);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setTitle(R.string.library_menu_search_message);
				break;
				
			case DIALOG_ACTION_OPTION:
				// The library is looked up by the id from the Bundle. If it no longer exists, no
				// dialog is built and null is returned.
				final long libraryId = args.getLong(LIBRARY_ID_KEY);
				final Library selectedLibrary = getDbHelper().findLibrary(libraryId);
				if (selectedLibrary != null) {
					// The first entry reads activate or deactivate according to the current state;
					// the switch below depends on the order of entries in both arrays.
					final int items = selectedLibrary.isActive() ? R.array.library_actions_deactivate
							: R.array.library_actions_activate;
					// show() both builds and displays the AlertDialog, and the shown dialog is
					// also returned to the framework.
					dialog = new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// Any choice marks the list as modified, even a delete or reset the
							// user later declines.
							modified = true;
							switch (which) {
								case 0:
									// Active or disactive
									selectedLibrary.setActive(!selectedLibrary.isActive());
									getDbHelper().insertLibrary(selectedLibrary);
									initLibrary();
                                    if (dbHelper != null) {
                                        try {
                                            dbHelper.close();
                                        } catch (Throwable t) {
                                            LOG.error("Error while closing db.", t);
                                        }
                                        dbHelper = null;
                                    }
									setResult(Activity.RESULT_OK, getIntent());
									finish();
									break;
								case 1:
									// Refresh
									final Bundle arg = new Bundle();
									arg.putLong(LIBRARY_ID_KEY, libraryId);
									final Provider provider = ProviderFactory.getProvider(selectedLibrary.getProviderType());
									if (provider.isLocal()) {
										CoreHelper.showDialog(LibraryList.this, DIALOG_REFRESH_LOCAL_PROGRESS, arg);
									} else {
										CoreHelper.showDialog(LibraryList.this, DIALOG_REFRESH_ONLINE_PROGRESS, arg);
									}
									break;
								case 2:
									// Delete
									// Delete all values.
									final android.content.DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

										@Override
										public void onClick(final DialogInterface confirmationDialog, final int which) {
											// One listener serves both buttons, so only the
											// positive button deletes; the negative button does
											// nothing.
											if (which == DialogInterface.BUTTON_POSITIVE) {
												getDbHelper().deleteLibrary(libraryId);
												initLibrary();
                                                if (dbHelper != null) {
                                                    try {
                                                        dbHelper.close();
                                                    } catch (Throwable t) {
                                                        LOG.error("Error while closing db.", t);
                                                    }
                                                    dbHelper = null;
                                                }
											}
										}
									};
									new AlertDialog.Builder(LibraryList.this).setMessage(R.string.confirmation)
											.setPositiveButton(R.string.yes, clickListener).setNegativeButton(
													R.string.no, clickListener).show();
									break;
								case 3:
									// Reset
									final android.content.DialogInterface.OnClickListener deactivationClickListener = new DialogInterface.OnClickListener() {

										@Override
										public void onClick(final DialogInterface confirmationDialog, final int which) {
											if (which == DialogInterface.BUTTON_POSITIVE) {
												// On confirmation the library is reset by id, and
												// the list is reloaded before the helper is closed.
												getDbHelper().resetLibrary(libraryId);
												initLibrary();
                                                if (dbHelper != null) {
                                                    try {
                                                        dbHelper.close();
                                                    } catch (Throwable t) {
                                                        LOG.error("Error while closing db.", t);
                                                    }
                                                    dbHelper = null;
                                                }
											}
										}
									};
									new AlertDialog.Builder(LibraryList.this).setMessage(R.string.confirmation)
											.setPositiveButton(R.string.yes, deactivationClickListener).setNegativeButton(
													R.string.no, deactivationClickListener).show();
									break;
								default:
									break;
							}
							// Removing the dialog after every choice forces a rebuild on the next
							// tap, so the activate or deactivate label matches the saved state.
							removeDialog(DIALOG_ACTION_OPTION);
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(final DialogInterface dialog) {
							// A cancelled action dialog is removed as well, for the same reason.
							removeDialog(DIALOG_ACTION_OPTION);
						}
					}).show();
				}
				break;
		}
		return dialog;
	}

	/**
	 * Open file browser to select folder path.
	 */
	public void file_connect() {
		// The picker starts at the last current folder from the preferences; the extra is null
		// when none was stored.
		final Intent i = new Intent(this, FolderDialog.class);
		final String folderSelected = Preference.getPreference(this).getString(
				ChallengerViewer.PROPERTY_CURRENT_FOLDER, null);
		i.putExtra("START_PATH", folderSelected);
		startActivityForResult(i, REQUEST_ADD_LIBRARY);
	}

	/**
	 * Open samba browser to select folder path.
	 * @param view the connection form
	 */
	public void samba_connect(final View view) {
		final Intent intent = new Intent(this, SambaFolderDialog.class);
		// The form, the preferences and the intent are all given to initPropertiesFromView before
		// the picker starts. The form is dismissed rather than removed, so onPrepareDialog refills
		// it the next time.
		SambaDialog.initPropertiesFromView(view, Preference.getPreference(this),
				intent);
		startActivityForResult(intent, REQUEST_ADD_LIBRARY);
		CoreHelper.dismissDialog(this, DIALOG_SAMBA_OPTION);
	}

	/**
	 * Open webdav browser to select folder path.
	 * @param view the connection form
	 */
	public void webdav_connect(final View view) {
		final Intent intent = new Intent(this, WebDavFolderDialog.class);
		// Same flow as samba_connect, using the WebDAV form and picker.
		WebDavDialog.initPropertiesFromView(view, Preference.getPreference(this),
				intent);
		startActivityForResult(intent, REQUEST_ADD_LIBRARY);
		CoreHelper.dismissDialog(this, DIALOG_WEBDAV_OPTION);
	}

	/**
	 * Open opds browser to select folder path.
	 * @param view the connection form
	 */
	public void opds_connect(final View view) {
		final Intent intent = new Intent(this, OPDSFolderDialog.class);
		// Same flow as samba_connect, using the OPDS form and picker.
		OPDSDialog.initPropertiesFromView(view, Preference.getPreference(this),
				intent);
		startActivityForResult(intent, REQUEST_ADD_LIBRARY);
		CoreHelper.dismissDialog(this, DIALOG_OPDS_OPTION);
	}

	/**
	 * Open mega browser to select folder path.
	 * @param view the connection form
	 */
	public void mega_connect(final View view) {
		final Intent intent = new Intent(this, MegaFolderDialog.class);
		// Same flow as samba_connect, using the MEGA form and picker.
		MegaDialog.initPropertiesFromView(view, Preference.getPreference(this),
				intent);
		startActivityForResult(intent, REQUEST_ADD_LIBRARY);
		CoreHelper.dismissDialog(this, DIALOG_MEGA_OPTION);
	}

	/**
	 * Open ubooquity browser to select folder path.
	 * @param view the connection form
	 */
	public void ubooquity_connect(final View view) {
		final Intent intent = new Intent(this, UbooquityFolderDialog.class);
		// Same flow as samba_connect, using the OPDS-shaped form with the Ubooquity picker.
		UbooquityDialog.initPropertiesFromView(view, Preference.getPreference(this),
				intent);
		startActivityForResult(intent, REQUEST_ADD_LIBRARY);
		CoreHelper.dismissDialog(this, DIALOG_UBOOQUITY_OPTION);
	}

	/**
	 * Open sftp browser to select folder path.
	 * @param view the connection form
	 */
	public void sftp_connect(final View view) {
		final Intent intent = new Intent(this, SFtpFolderDialog.class);
		// Same flow as samba_connect, using the SFTP form and picker.
		SFtpDialog.initPropertiesFromView(view, Preference.getPreference(this),
				intent);
		startActivityForResult(intent, REQUEST_ADD_LIBRARY);
		CoreHelper.dismissDialog(this, DIALOG_SFTP_OPTION);
	}

	/**
	 * Open ftp browser to select folder path.
	 * @param view the connection form
	 */
	public void ftp_connect(final View view) {
		final Intent intent = new Intent(this, FtpFolderDialog.class);
		// Same flow as samba_connect, using the FTP form and picker.
		FtpDialog.initPropertiesFromView(view, Preference.getPreference(this),
				intent);
		startActivityForResult(intent, REQUEST_ADD_LIBRARY);
		CoreHelper.dismissDialog(this, DIALOG_FTP_OPTION);
	}

	/**
	 * Open upnp browser to select folder path.
	 */
	public void upnp_connect() {
		// The UPnP picker receives no extras; everything it needs comes from its own screens.
		final Intent intent = new Intent(this, UpnpFolderActivity.class);
		startActivityForResult(intent, REQUEST_ADD_LIBRARY);
	}

	/**
	 * Open skydrive browser to select folder path.
	 */
	public void skydrive_connect() {
		final SharedPreferences prefs = Preference.getPreference(this);
		final Intent intent = new Intent(this, SkydriveFolderDialog.class);
		// The cache path extra is added only when the preference is set, so the picker sees no
		// extra rather than a null value.
		final String currentCachePath = prefs.getString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, null);
		if (currentCachePath != null) {
			intent.putExtra(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, currentCachePath);
		}
		startActivityForResult(intent, REQUEST_ADD_LIBRARY);
	}

	/**
	 * Open dropbox browser to select folder path.
	 */
	public void dropbox_connect() {
		final SharedPreferences prefs = Preference.getPreference(this);
		final Intent intent = new Intent(this, DropboxFolderDialog.class);
		final String currentCachePath = prefs.getString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, null);
		if (currentCachePath != null) {
			intent.putExtra(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, currentCachePath);
		}
		startActivityForResult(intent, REQUEST_ADD_LIBRARY);
	}

	/**
	 * Open drive browser to select folder path.
	 */
	public void drive_connect() {
		final SharedPreferences prefs = Preference.getPreference(this);
		final Intent intent = new Intent(this, DriveFolderDialog.class);
		// The saved Drive account name and the cache path are each forwarded only when present.
		String accountName = prefs.getString(ChallengerViewer.PROPERTY_DRIVE_ACCOUNT_NAME, null);
		if (accountName != null) {
			intent.putExtra(ChallengerViewer.PROPERTY_DRIVE_ACCOUNT_NAME, accountName);
		}
		final String currentCachePath = prefs.getString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, null);
		if (currentCachePath != null) {
			intent.putExtra(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, currentCachePath);
		}
		startActivityForResult(intent, REQUEST_ADD_LIBRARY);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// A successful pick returns the path as RESULT_PATH and the provider type name as
		// DIALOG_PROVIDER. The provider saves its connection properties from the result intent
		// before addLibrary starts the import.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case REQUEST_ADD_LIBRARY:
					final String resultPath = data.getStringExtra("RESULT_PATH");
					final String providerTypeId = data.getStringExtra("DIALOG_PROVIDER");
					final SharedPreferences prefs = Preference.getPreference(this);
					Provider.Type prov;
					try {
						// A missing or unknown provider name falls back to DEFAULT.
						prov = Enum.valueOf(Provider.Type.class, providerTypeId);
					} catch (Exception e) {
						prov = Provider.Type.DEFAULT;
					}
					final Provider provider = ProviderFactory.getProvider(prov);
					provider.saveProperties(data, null, prefs);
					addLibrary(resultPath, provider);
					break;
				default:
					break;
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			LOG.warn("file not selected");
			if (menuItemTrigger != -1) {
				onBackPressed();
			}
		}
	}

	/**
	 * Trigger to import the library.
	 * @param path2 the path
	 * @param provider the provider of the library
	 */
	private void addLibrary(final String path2, final Provider provider) {
		// The Bundle carries the provider type name and the path, which onPrepareDialog reads back
		// for the add progress dialog.
		final Bundle arg = new Bundle();
		arg.putString(PROVIDER_KEY, provider.getType().name());
		arg.putString(PATH_KEY, path2);
		// The task does no background work; its only effect is onPostExecute choosing the dialog.
		// For example, a provider whose isLocal is true gets DIALOG_ADD_LIBRARY_LOCAL_PROGRESS,
		// and any other provider gets the online variant.
		new SafeAsyncTask<Void, Void, Void>() {

			@Override
			protected void onPostExecute(final Void result) {
				if (provider.isLocal()) {
					CoreHelper.showDialog(LibraryList.this, DIALOG_ADD_LIBRARY_LOCAL_PROGRESS, arg);
				} else {
					CoreHelper.showDialog(LibraryList.this, DIALOG_ADD_LIBRARY_ONLINE_PROGRESS, arg);
				}
			}

			@Override
			protected Void doInBackground(final Void... params) {
				return null;
			}

		}.executeInUIThread();
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
		// The position maps straight into libraries, because the adapter was built from this same
		// list in initLibrary.
		final Library selectedLibrary = this.libraries.get(position);
		final Bundle arg = new Bundle();
		arg.putLong(LIBRARY_ID_KEY, selectedLibrary.getId());
		CoreHelper.showDialog(this, DIALOG_ACTION_OPTION, arg);
	}

	/**
	 * Reached from the UI thread and from the worker threads, so the lookup is locked. Every call
	 * reopens the helper, which keeps it usable after one of the close-and-null sequences
	 * elsewhere.
	 */
	private synchronized LibraryDBHelper getDbHelper() {
		synchronized (dbHelperLock) {
			if (dbHelper == null) {
				dbHelper = LibraryDBHelper.getInstance();
			}
			dbHelper.open();
			return dbHelper;
		}
	}

	/**
	 * Worker that adds a new library, when the id is -1, or refreshes an existing one. It resolves
	 * the root folder and stores the library row. Then, for each collection, it stores the
	 * collection and its comics while updating the progress dialog. setProgressBar must be called
	 * before start.
	 */
	private final class InsertComicsHierarchyInDBThread extends CustomThread {

		private LibraryProgressDialog progress;

		private Dialog progressDialog;

		/**
		 * Recorded only when this thread creates a new row, so delete() can remove it if the add
		 * is cancelled.
		 */
		private Library createdLibrary = null;

		/**
		 * When true, all writes share one database transaction, which is committed only if the run
		 * was not interrupted.
		 */
		private final boolean inTransaction;

		/**
		 * When true and refreshing an existing library, cleanLibrary runs with this run's
		 * timestamp after every collection has been processed.
		 */
		private final boolean cleanOldEntries;

		private final String providerName;

		private final String filePath;

		private final long selectedLibraryId;

		private final int dialogId;

		public InsertComicsHierarchyInDBThread(final boolean inTransaction, final boolean cleanOldEntries,
				final String providerTypeName, final String filePath, final long selectedLibraryId, final int dialogId) {
			super();
			this.inTransaction = inTransaction;
			this.cleanOldEntries = cleanOldEntries;
			this.providerName = providerTypeName;
			this.filePath = filePath;
			this.selectedLibraryId = selectedLibraryId;
			this.dialogId = dialogId;
		}

		public void delete() {
			// Acts only for a new add whose row was actually inserted. A refreshed library, with
			// an id other than -1, is never deleted here.
			if ((createdLibrary != null) && (selectedLibraryId == -1)) {
				final long id = createdLibrary.getId();
				if (id != -1) {
					getDbHelper().deleteLibrary(id);
				}
			}
		}

		@Override
		public void run() {
			// One timestamp for the whole run; the same value goes to every getComics call and to
			// cleanLibrary.
			final long refreshDate = System.currentTimeMillis();
			Provider.Type prov;
			try {
				prov = Enum.valueOf(Provider.Type.class, providerName);
			} catch (Exception e) {
				prov = Provider.Type.DEFAULT;
			}
			final Provider provider = ProviderFactory.getProvider(prov);
			// The provider's folder cache is cleared before init so the scan does not reuse
			// earlier listings.
			provider.clearFolderCache();
			final SharedPreferences prefs = Preference.getPreference(LibraryList.this);
			// A new library initialises the provider from the current preference properties, while
			// a refresh uses the extra stored on the library row.
			if (selectedLibraryId == -1) {
				provider.init(LibraryList.this, PropertyProviderFactory.getProvider(prefs));
			} else {
				provider.init(LibraryList.this, getDbHelper().findLibrary(selectedLibraryId).getProviderExtra(), prefs);
			}
			final ListView listView = LibraryList.this.getListView();
			// A root that is missing or is not a folder removes the dialog and shows an error
			// toast, and nothing is written to the database.
			final ProviderEntry rootFile = provider.getFile(filePath, listView);
			if ((rootFile == null) || !rootFile.isFolder()) {
				removeDialog(dialogId);
				CoreHelper
						.showErrorToast(listView, getString(R.string.library_folder_not_found_message));
			} else {
				final SQLiteDatabase db = getDbHelper().getDatabase();
				// The transaction opens only on request; the finally block below always ends it.
				if (inTransaction) {
					db.beginTransaction();
				}
				try {

					final File cache = AbstractChallengerImageView.getCacheFolder(LibraryList.this, prefs);
					final File coverFolder = new File(cache, COVER_FOLDER);
					CoverGeneration coverGeneration;
					try {
						// An unknown cover mode string falls back to CoverGeneration.DEFAULT.
						coverGeneration = CoverGeneration.valueOf(prefs.getString(
								ChallengerViewer.PROPERTY_LIBRARY_COVER_GENERATION_MODE,
								CoverGeneration.DEFAULT.name()));
					} catch (Exception e) {
						coverGeneration = CoverGeneration.DEFAULT;
					}
					Library library = null;
					// A new library is built active from the root entry's name, path and pretty
					// path. A refresh instead reloads the stored row and stamps a new refresh
					// date.
					if (selectedLibraryId == -1) {
						final String providerExtra = provider.getExtra(prefs);
						library = new Library(prov, providerExtra, rootFile.getName(), rootFile.getPath(), rootFile
								.getPrettyPath(), true);
						createdLibrary = library;
					} else {
						library = getDbHelper().findLibrary(selectedLibraryId);
						library.setRefreshDate(System.currentTimeMillis());
					}
					// Used both to insert a new row and to save an existing one.
					getDbHelper().insertLibrary(library);
					// If the user cancelled during the insert, delete() drops a newly created row.
					if (isInterrupted()) {
						delete();
					}
					// Scanning collections reports progress through the same dialog wrapper.
					final List<Collection> collections = LibraryProviderHelper.getCollections(library, LibraryList.this,
							LibraryList.this, progress);
					// Dialog titles must change on the UI thread, so the update is posted there.
					LibraryList.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							progressDialog.setTitle(R.string.library_menu_add_message);
						}
					});
					final int collectionsSize = collections.size();
					// With no collections, the progress bars and the inserts are skipped, and the
					// run goes straight to removing the dialog and finishing.
					if (collectionsSize > 0) {
						progress.setGlobalIndeterminate(false);
						progress.setDownloadIndeterminate(false);
						// The global bar counts collections; with 3 collections it moves 0/3, 1/3,
						// 2/3, 3/3 as each one completes.
						progress.updateGlobalProgress(0, collectionsSize);
						progress.updateCurrentProgress(0);
						progress.updateDownloadProgress(0);
						int collectionCounter = 0;
						for (final Collection collection : collections) {
							progress.updateGlobalHeader(collection.getName());
							progress.updateDownloadProgress(0);
							// The interrupt check comes before each collection is inserted, so a
							// cancel stops before the next collection's work starts.
							if (isInterrupted()) {
								break;
							}
							getDbHelper().insertCollection(collection, provider, LibraryList.this, coverFolder,
									coverGeneration, progress.getDownloadProgressBar());
							// First pass without covers to size the progress bar.
							final List<Comic> comics = LibraryProviderHelper.getComics(library, collection,
									LibraryList.this, LibraryList.this, refreshDate,
									coverFolder, CoverGeneration.NO, null);
							progress.updateCurrentMax(comics.size());
							// The second pass uses the configured cover mode and reports through
							// the progress wrapper.
							final List<Comic> comicsWithCover = LibraryProviderHelper.getComics(library, collection,
									LibraryList.this, LibraryList.this, refreshDate,
									coverFolder, coverGeneration, progress);
							if (!comicsWithCover.isEmpty()) {
								final int comicsSize = comicsWithCover.size();
								int comicCounter = 0;
								// Each comic is inserted with its cover handling; with 5 comics
								// the current bar reads 1/5 up to 5/5.
								for (final Comic comic : comicsWithCover) {
									if (isInterrupted()) {
										break;
									}
									progress.updateCurrentHeader(comic.getName());
									progress.updateDownloadHeader(comic.getName());
									progress.updateDownloadProgress(0);
									getDbHelper().insertComic(comic, provider, LibraryList.this, coverFolder,
											coverGeneration, progress.getDownloadProgressBar());
									comicCounter++;
									progress.updateCurrentProgress(comicCounter, comicsSize);
								}
							}
							// The global counter advances even for a collection with no comics.
							progress.updateGlobalProgress(++collectionCounter, collectionsSize);
						}
						// Cleaning needs a completed, uninterrupted run, so a cancelled refresh
						// keeps the older entries.
						if (!isInterrupted()) {
							// Clean at the end if not interrupted :
							if (cleanOldEntries && (selectedLibraryId != -1)) {
								getDbHelper().cleanLibrary(selectedLibraryId, refreshDate);
							}
						}
						if (!isInterrupted()) {
							if (inTransaction) {
								db.setTransactionSuccessful();
							}
						}
					}
				} finally {
					// endTransaction without setTransactionSuccessful rolls back, which is what
					// happens when the run was interrupted.
					if (inTransaction) {
						db.endTransaction();
					}
				}
				// The dialog is removed in every case. Only an uninterrupted run reloads the list,
				// closes the helper and finishes with RESULT_OK, all on the UI thread.
				removeDialog(dialogId);
				if (!isInterrupted()) {
					LibraryList.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							initLibrary();
                            if (dbHelper != null) {
                                try {
                                    dbHelper.close();
                                } catch (Throwable t) {
                                    LOG.error("Error while closing db.", t);
                                }
                                dbHelper = null;
                            }
							setResult(Activity.RESULT_OK, getIntent());
							finish();
						}
					});
				}
			}
		}

		/**
		 * Must be called before start, because run uses both fields from the worker thread.
		 */
		public void setProgressBar(final Dialog progressDialog, final LibraryProgressDialog progress) {
			this.progressDialog = progressDialog;
			this.progress = progress;
		}
	}

	/**
	 * Worker that refreshes every library returned by listOfLibrary(true). It uses the collections
	 * already stored for each library instead of rescanning the root folder, and rewrites their
	 * comics. Progress is per collection rather than per library.
	 */
	private final class RefreshAllHierarchyInDBThread extends CustomThread {

		private LibraryProgressDialog progress;

		private Dialog progressDialog;

		private final boolean inTransaction;

		private final boolean cleanOldEntries;

		private final int dialogId;

		public RefreshAllHierarchyInDBThread(final boolean inTransaction, final boolean cleanOldEntries, 
				final int dialogId) {
			super();
			this.inTransaction = inTransaction;
			this.cleanOldEntries = cleanOldEntries;
			this.dialogId = dialogId;
		}

		@Override
		public void run() {
			// As in the single-library worker, one timestamp is shared by every getComics call and
			// every clean in this run.
			final long refreshDate = System.currentTimeMillis();
			final SQLiteDatabase db = getDbHelper().getDatabase();
			if (inTransaction) {
				db.beginTransaction();
			}
			try {

				final SharedPreferences prefs = Preference.getPreference(LibraryList.this);
				final File cache = AbstractChallengerImageView.getCacheFolder(LibraryList.this, prefs);
				final File coverFolder = new File(cache, COVER_FOLDER);
				CoverGeneration coverGeneration;
				try {
					// An unknown cover mode string falls back to CoverGeneration.DEFAULT.
					coverGeneration = CoverGeneration.valueOf(prefs.getString(
							ChallengerViewer.PROPERTY_LIBRARY_COVER_GENERATION_MODE,
							CoverGeneration.DEFAULT.name()));
				} catch (Exception e) {
					coverGeneration = CoverGeneration.DEFAULT;
				}
				for (Library library : getDbHelper().listOfLibrary(true)) {
					// The interrupt check runs before each library and each collection, so a
					// cancel stops at the next boundary.
					if (isInterrupted()) {
						break;
					}
					final Provider provider = ProviderFactory.getProvider(library.getProviderType());
					// Each library initialises its own provider from the extra stored on its row,
					// then its refresh date is updated and saved.
					provider.init(LibraryList.this, library.getProviderExtra(), prefs);
					library.setRefreshDate(System.currentTimeMillis());
					getDbHelper().insertLibrary(library);
					// Collections come from the database, and null entries in the list are
					// skipped.
					final List<Collection> collections = getDbHelper().listOfCollection(library);
					for (final Collection collection : collections) {
						if (isInterrupted()) {
							break;
						}
						if (collection != null) {
							collection.setRefreshDate(System.currentTimeMillis());
							LibraryList.this.runOnUiThread(new Runnable() {
	
								@Override
								public void run() {
									progressDialog.setTitle(R.string.library_menu_add_message);
								}
							});
							// The global bar is reset to 0/1 for each collection and set to 1/1
							// when that collection is done.
							progress.updateGlobalProgress(0, 1);
							progress.setGlobalIndeterminate(false);
							progress.setDownloadIndeterminate(false);
							progress.updateCurrentProgress(0);
							progress.updateDownloadProgress(0);
							progress.updateGlobalHeader(collection.getName());
							// The collection, now carrying its new refresh date, is stored before
							// its comics are fetched.
							getDbHelper().insertCollection(collection, provider, LibraryList.this, coverFolder,
									coverGeneration, progress.getDownloadProgressBar());
							// Comics are fetched once, directly with the configured cover mode.
							final List<Comic> comicsWithCover = LibraryProviderHelper.getComics(library, collection,
									LibraryList.this, LibraryList.this, refreshDate,
									coverFolder, coverGeneration, progress);
							if (!comicsWithCover.isEmpty()) {
								final int comicsSize = comicsWithCover.size();
								int comicCounter = 0;
								// With 4 comics the current bar reads 1/4 up to 4/4.
								for (final Comic comic : comicsWithCover) {
									if (isInterrupted()) {
										break;
									}
									progress.updateCurrentHeader(comic.getName());
									progress.updateDownloadHeader(comic.getName());
									progress.updateDownloadProgress(0);
									getDbHelper().insertComic(comic, provider, LibraryList.this, coverFolder,
											coverGeneration, progress.getDownloadProgressBar());
									comicCounter++;
									progress.updateCurrentProgress(comicCounter, comicsSize);
								}
							}
							progress.updateGlobalProgress(1, 1);
							if (!isInterrupted()) {
								// Clean at the end if not interrupted :
								if (cleanOldEntries) {
									// Only the first id of the collection is used for cleaning. An
									// empty id list leaves -1, and the clean is then skipped.
									final List<Long> collectionIds = collection.getCollectionIds();
									long collectionId = -1;
									if (collectionIds.size() > 0) {
										collectionId = collectionIds.get(0);
									}
									if (collectionId != -1) {
										getDbHelper().cleanLibrary(library.getId(), collectionId, refreshDate);
									}
								}
							}
						}
					}
					
					if (!isInterrupted()) {
						if (inTransaction) {
							db.setTransactionSuccessful();
						}
					}
				}
			} finally {
				if (inTransaction) {
					db.endTransaction();
				}
			}
			// Same ending as the single-library worker: the dialog is always removed, and only an
			// uninterrupted run reloads the list, closes the helper and finishes.
			removeDialog(dialogId);
			if (!isInterrupted()) {
				LibraryList.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						initLibrary();
                        if (dbHelper != null) {
                            try {
                                dbHelper.close();
                            } catch (Throwable t) {
                                LOG.error("Error while closing db.", t);
                            }
                            dbHelper = null;
                        }
						setResult(Activity.RESULT_OK, getIntent());
						finish();
					}
				});
			}
		}

		/**
		 * Must be called before start, because run uses both fields.
		 */
		public void setProgressBar(final Dialog progressDialog, final LibraryProgressDialog progress) {
			this.progressDialog = progressDialog;
			this.progress = progress;
		}
	}
}
