/*
 * Lets the user browse the entries of a Provider in a list and returns the chosen path to the
 * launching activity. onCreate binds the buttons, the long-press menu and the action bar color,
 * then calls init, which loads the provider off the UI thread and picks a start path. For FILE
 * providers with no valid path, init asks the user for a mount point. initList resolves that path
 * and falls back to the provider root when it is not a folder. setDir fills the parallel
 * item/path/mList lists behind the adapter, and row clicks, long presses and the back key resolve
 * a path from those lists and call setDir again. Subclasses pass the provider to the constructor
 * and may override the entry filter and the permission check.
 */
package org.telderia.geek.bdviewer.provider;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.AsyncTaskWithProgressLoop;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.CoreHelper.TaskResult;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.WindowsExplorerFilenameComparator;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.CustomListActivity;
import org.telderia.geek.bdviewer.gui.option.DefaultViewTheme;
import org.telderia.geek.bdviewer.provider.Provider.Type;
import org.telderia.geek.bdviewer.provider.property.PropertyProvider;
import org.telderia.geek.bdviewer.provider.property.PropertyProviderFactory;

/**
 * Provider lookups run in doInBackground of AsyncTaskWithProgressLoop tasks, while buttons,
 * dialogs and the list adapter are changed in their onPreExecute and onPostExecute callbacks.
 */
public abstract class ProviderEntryDialog extends CustomListActivity {
	
	private static final Logger LOG = LoggerBuilder.getLogger(ProviderEntryDialog.class.getName());

	/**
	 * Intent extra read by init as the folder to open first; when it is absent, non-FILE providers
	 * start at their root.
	 */
	public static final String START_PATH = "START_PATH";// NOI18N

	/**
	 * Extra written with the chosen entry's path whenever the dialog finishes with a selection.
	 */
	public static final String RESULT_PATH = "RESULT_PATH";// NOI18N

	/**
	 * Removed from the intent before any selection result is set, so that extra never comes back
	 * with RESULT_PATH.
	 */
	public static final String COMPRESSED_ARCHIVE_PATH = "COMPRESSED_ARCHIVE_PATH";// NOI18N

	/**
	 * Extra holding the provider's Type name alongside every selection result.
	 */
	public static final String DIALOG_PROVIDER = "DIALOG_PROVIDER";// NOI18N

	/**
	 * Display label of the synthetic row that jumps to rootPath; the matching path list slot holds
	 * rootPath, not this string.
	 */
	public static final String ROOT_PATH = "/";// NOI18N

	/**
	 * Display label of the synthetic row that opens the parent folder; its path list slot holds
	 * the entry's getParent() value.
	 */
	public static final String PARENT_PATH = "../";// NOI18N

	private static final String EMPTY_STRING = "";// NOI18N

	/**
	 * Extension suffixes matched against the lower-cased row name in getIconImageIdForFile.
	 */
	private static final String JPEG = ".jpeg";// NOI18N

	private static final String JPG = ".jpg";// NOI18N

	private static final String PNG = ".png";// NOI18N

	private static final String GIF = ".gif";// NOI18N

	private static final String BMP = ".bmp";// NOI18N

	private static final String WEBP = ".webp";// NOI18N

	private static final String CBR = ".cbr";// NOI18N

	private static final String RAR = ".rar";// NOI18N

	private static final String CBZ = ".cbz";// NOI18N

	private static final String ZIP = ".zip";// NOI18N

	private static final String PDF = ".pdf";// NOI18N

	private static final String XPS = ".xps";// NOI18N

	private static final String DJVU = ".djvu";// NOI18N

	private static final String EPUB = ".epub";// NOI18N

	private static final String CBT = ".cbt";// NOI18N

	private static final String TAR = ".tar";// NOI18N

	private static final String CB7 = ".cb7";// NOI18N

	private static final String SEVENZ = ".7z";// NOI18N

	/**
	 * Map key under which each row in mList stores its drawable id, bound to R.id.fdrowimage by
	 * the adapter.
	 */
	private static final String ITEM_IMAGE = "image";// NOI18N

	/**
	 * Dialog id of the mount point chooser, shown by init when a FILE provider has no existing
	 * start path.
	 */
	public static final int DIALOG_MOUNT_POINT = 1;

	/**
	 * Map key under which each row in mList stores its display name, bound to R.id.fdrowtext by
	 * the adapter.
	 */
	public static final String ITEM_KEY = "key";// NOI18N

	/**
	 * Delegates to the shared WindowsExplorerFilenameComparator and serves as the key order of the
	 * grouping TreeMaps in setDir.
	 */
	private static final Comparator<String> FILENAME_COMPARATOR = new Comparator<String>() {
		public int compare(final String o1, final String o2) {
			final WindowsExplorerFilenameComparator comparator = WindowsExplorerFilenameComparator.INSTANCE;
			return comparator.compare(o1, o2);
		}
	};

	/**
	 * Shared default filter returned by getProviderEntryFilter unless a subclass overrides it.
	 */
	private static final ValidFileProviderEntryFilter FILE_FILTER = new ValidFileProviderEntryFilter(true);

	private final Provider provider;

	/**
	 * Path of the folder being listed; compared with rootPath to decide on the root and parent
	 * rows and on back key handling, and used as the key in lastPositions.
	 */
	private String currentPath;

	private ProviderEntry currentDir;

	/**
	 * Display names of the rows; item, path and mList are rebuilt together in setDir, so a list
	 * position indexes the same entry in all three.
	 */
	private List<String> item = null;

	/**
	 * Provider path for each row, read by position in onListItemClick and the long-press handler
	 * to resolve the clicked entry.
	 */
	private List<String> path = null;

	/**
	 * Maps a folder path to the row last clicked in it; onListItemClick stores under currentPath,
	 * and setDir reads under parentPath. Example: clicking row 5 in /a stores /a→5, and listing
	 * /a/b then selects position 5.
	 */
	private final HashMap<String, Integer> lastPositions = new HashMap<String, Integer>();

	private TextView myPath;

	private Button selectButton;

	private Button cancelButton;

	/**
	 * Entry returned by the select button; set when a file row is clicked or when an accepted
	 * folder is opened or clicked.
	 */
	private ProviderEntry selectedFile;

	/**
	 * Parent of the listed folder, used by the back key; it changes only when setDir adds a parent
	 * row, so at the root it keeps the previous value.
	 */
	private String parentPath;

	private ArrayList<HashMap<String, Object>> mList;

	/**
	 * Top of the provider, taken from provider.getRoot() in init; listing it shows no root or
	 * parent rows.
	 */
	private String rootPath;

	/**
	 * Subclasses hand in their provider here; every lookup and listing in the dialog goes through
	 * it.
	 */
	public ProviderEntryDialog(final Provider provider) {
		super();
		this.provider = provider;

		// Reinit the folders cache
		this.provider.clearFolderCache();
	}

	/**
	 * The buttons must be bound before init runs at the end, because the tasks it starts enable
	 * and disable them.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.file_dialog_main);
		this.myPath = (TextView) this.findViewById(R.id.path);

		// Set the select button
		this.selectButton = (Button) this.findViewById(R.id.fdButtonSelect);
		// Stays disabled until a selectable entry exists; initList, setDir and onListItemClick
		// enable it, and unselect disables it again.
		this.selectButton.setEnabled(false);
		this.selectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final ProviderEntry result = ProviderEntryDialog.this.selectedFile;
				// Nothing happens while no entry has been chosen, so the dialog stays open.
				if (result != null) {
					final Intent intent = ProviderEntryDialog.this.getIntent();
					intent.removeExtra(ProviderEntryDialog.COMPRESSED_ARCHIVE_PATH);
					intent.putExtra(ProviderEntryDialog.RESULT_PATH, ProviderEntryDialog.this.selectedFile.getPath());
					intent.putExtra(ProviderEntryDialog.DIALOG_PROVIDER, ProviderEntryDialog.this.provider.getType()
							.name());
					ProviderEntryDialog.this.setResult(Activity.RESULT_OK, intent);
					ProviderEntryDialog.this.finish();
				}
			}
		});
		this.cancelButton = (Button) this.findViewById(R.id.fdButtonCancel);
		this.cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Returns the launching intent unchanged with RESULT_CANCELED.
				ProviderEntryDialog.this.setResult(RESULT_CANCELED, ProviderEntryDialog.this.getIntent());
				ProviderEntryDialog.this.finish();
			}
		});

		final SharedPreferences prefs = Preference.getPreference(this);
		final String themeName = prefs.getString(ChallengerViewer.PROPERTY_DEFAULT_VIEW_THEME,
				DefaultViewTheme.DEFAULT.name());

		DefaultViewTheme theme;
		// valueOf throws for a stored name that is not a constant of DefaultViewTheme, and that
		// case falls back to DEFAULT.
		try {
			theme = Enum.valueOf(DefaultViewTheme.class, themeName);
		} catch (final Exception e) {
			// Not yet managed, use default theme
			theme = DefaultViewTheme.DEFAULT;
		}

		// The COLORFUL theme tints the action bar by two conditions: whether the provider is local
		// (a null provider counts as local) and whether folders can be picked. Example: a local
		// folder picker gets summer_menu_add, and a remote file picker gets
		// summer_menu_open_other.
		if (theme == DefaultViewTheme.COLORFUL) {
			final ActionBar bar = getActionBar();

			if (bar != null) {
				final boolean isLocal = this.provider == null || this.provider.isLocal();

				final ProviderEntryFilter entryFilter = getProviderEntryFilter();
				final boolean isFolderAccepted = entryFilter.isFolderAccepted();
				if (isLocal) {
					if (isFolderAccepted) {
						bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
								R.color.summer_menu_add)));
					} else {
						bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
								R.color.summer_menu_open_file)));
					}
				} else {
					if (isFolderAccepted) {
						bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
								R.color.summer_menu_add_other)));
					} else {
						bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
								R.color.summer_menu_open_other)));
					}
				}

				bar.setDisplayShowTitleEnabled(false);
				bar.setDisplayShowTitleEnabled(true);
			}
		}

		final ListView listView = getListView();
		listView.setLongClickable(true);
		// A long press resolves the row's entry in the background, then offers a folder or file
		// action list; in folder-picking mode it returns false, so the press is not consumed.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View v, final int position,
					final long id) {
				// No long press actions when folders can be selected
				if (getProviderEntryFilter().isFolderAccepted()) {
					return false;
				}

				final List<String> theZip = ProviderEntryDialog.this.path;

				final String selectedPath;
				// A position outside the path list yields a null path, so the task returns no
				// entry and no menu is shown.
				if (theZip != null && position >= 0 && position < theZip.size()) {
					selectedPath = theZip.get(position);
				} else {
					selectedPath = null;
				}

				final ProviderEntryDialogListView listView = (ProviderEntryDialogListView) getListView();

				new AsyncTaskWithProgressLoop<Void, Void, TaskResult<ProviderEntry>>(ProviderEntryDialog.this, false) {

					@Override
					protected TaskResult<ProviderEntry> doInBackground(final Void... params) {
						ProviderEntry selectedFile = null;
						if (selectedPath != null) {
							try {
								// Lookup errors travel in the TaskResult, so onPostExecute can log
								// them and show a toast on the UI thread.
								selectedFile = ProviderEntryDialog.this.provider.getFile(selectedPath, listView);
							} catch (final Exception e) {
								return new TaskResult<ProviderEntry>(null, e);
							}
						}
						return new TaskResult<ProviderEntry>(selectedFile);
					}

					@Override
					public void onPostExecute(final TaskResult<ProviderEntry> result) {
						final Exception exception = result.getException();

						if (exception != null) {
							LOG.error("Unable to find file", exception);
							CoreHelper.showErrorToast(ProviderEntryDialog.this.getListView(), "Unable to find file",
									exception);
						}

						final ProviderEntry file = result.getResult();

						if (file != null) {
							final boolean isFolder = file.isFolder();
							int title;

							if (isFolder) {
								title = R.array.long_press_folder_actions;
							} else {
								title = R.array.long_press_file_actions;
							}

							new AlertDialog.Builder(ProviderEntryDialog.this)
							.setItems(title, new DialogInterface.OnClickListener() {

								public void onClick(final DialogInterface dialog, final int which) {
									// Action 0 opens a folder through the normal click path, or
									// returns a file at once as RESULT_OK.
									switch (which) {
									case 0:
										if (isFolder) {
											ProviderEntryDialog.this.onListItemClick(listView, v, position, id);
										} else {
											final Intent intent = ProviderEntryDialog.this.getIntent();
											intent.removeExtra(ProviderEntryDialog.COMPRESSED_ARCHIVE_PATH);
											intent.putExtra(ProviderEntryDialog.RESULT_PATH, file.getPath());
											intent.putExtra(ProviderEntryDialog.DIALOG_PROVIDER,
													ProviderEntryDialog.this.provider.getType().name());
											ProviderEntryDialog.this.setResult(Activity.RESULT_OK, intent);
											ProviderEntryDialog.this.finish();
										}
										break;
									// Action 1 finishes with result code 100004, carrying the
									// folder itself or, for a file, its parent folder as
									// RESULT_PATH.
									case 1:
										final Intent intent = ProviderEntryDialog.this.getIntent();
										intent.removeExtra(ProviderEntryDialog.COMPRESSED_ARCHIVE_PATH);
										if (isFolder) {
											intent.putExtra(ProviderEntryDialog.RESULT_PATH, file.getPath());
										} else {
											intent.putExtra(ProviderEntryDialog.RESULT_PATH, file.getParent());
										}
										intent.putExtra(ProviderEntryDialog.DIALOG_PROVIDER,
												ProviderEntryDialog.this.provider.getType().name());
										ProviderEntryDialog.this.setResult(100004, intent);
										ProviderEntryDialog.this.finish();
										break;
									}
								}
							}).show();

						}
						super.onPostExecute(result);
					}
				}.executeInUIThread();

				return true;
			}
		});

		// Init the list
		final Intent intent = this.getIntent();
		final Bundle extras = intent.getExtras();

		// Starts the asynchronous load of the provider and its first listing.
		init(extras);
	}

	/**
	 * Carries the start path out of init's background step; isValid is false only when
	 * checkPermission failed, and then nothing is listed.
	 */
	private static class PathResult {
		public final String path;
		public final boolean isValid;

		private PathResult(final String path, final boolean isValid) {
			this.path = path;
			this.isValid = isValid;
		}
	}

	/**
	 * The background step initialises the provider with properties taken from the intent, checks
	 * permission, and records rootPath and the start path. The UI step then either lists that path
	 * or, for FILE providers whose path is null or missing on disk, shows the mount point chooser.
	 */
	protected void init(final Bundle extras) {
		new AsyncTaskWithProgressLoop<Void, Void, PathResult>(ProviderEntryDialog.this, false) {

			@Override
			public PathResult doInBackground(final Void... params) {
				final PropertyProvider prefs = PropertyProviderFactory.getProvider(getIntent());
				ProviderEntryDialog.this.provider.init(ProviderEntryDialog.this, prefs);

				// When permission fails, the provider has already been initialised, but rootPath
				// and currentPath stay unset.
				if (!checkPermission()) {
					return new PathResult(null, false);
				}

				// Get the root for this provider
				ProviderEntryDialog.this.rootPath = ProviderEntryDialog.this.provider.getRoot();
				// FIXME : not thread safe (currentPath)
				ProviderEntryDialog.this.currentPath = ProviderEntryDialog.this.rootPath;

				String oPath = ProviderEntryDialog.this.getIntent().getStringExtra(START_PATH);

				// FILE providers keep a null path here so the UI step shows the mount point
				// chooser instead of listing the root.
				if (oPath == null && ProviderEntryDialog.this.provider.getType() != Type.FILE) {
					oPath = ProviderEntryDialog.this.rootPath;
				}

				// Makes cancellation the default result, so leaving the dialog without a choice
				// reports RESULT_CANCELED.
				ProviderEntryDialog.this.setResult(Activity.RESULT_CANCELED, ProviderEntryDialog.this.getIntent());
				return new PathResult(oPath, true);
			}

			@Override
			public void onPostExecute(final PathResult result) {
				super.onPostExecute(result);

				if (result.isValid) {
					String oPath = result.path;

					// For FILE providers the path must exist on the local file system before it is
					// listed.
					if (ProviderEntryDialog.this.provider.getType() == Type.FILE) {
						// Check if the path is valid
						if (oPath == null || !new File(oPath).exists()) {
							// Let the user choose a mount point
							CoreHelper.showDialog(ProviderEntryDialog.this, DIALOG_MOUNT_POINT);
						} else {
							initList(oPath);
						}
					} else {
						initList(oPath);
					}
				}
			}
		}.executeInUIThread();
	}

	/**
	 * Cancelling the mount point chooser finishes the activity as cancelled, because no listing
	 * has been started at that point.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		switch (id) {
		case DIALOG_MOUNT_POINT:
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(final DialogInterface dialog) {
					ProviderEntryDialog.this.setResult(RESULT_CANCELED, ProviderEntryDialog.this.getIntent());
					ProviderEntryDialog.this.finish();
				}
			});
			break;
		default:
		}
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * The choices are built in a fixed order: the local root always, then the internal SD folder
	 * if found, then an external SD folder derived from the internal one. With both folders
	 * present, index 1 is internal and index 2 is external.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_MOUNT_POINT:
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.location);

			final List<String> choices = new ArrayList<String>();
			choices.add(getString(R.string.option_cache_location_local) + " [/]"); // NOI18N
			final String sdCardPathFinal = CoreHelper.getInternalSdCacheFolder(this);
			if (sdCardPathFinal != null) {
				// SD card internal
				choices.add(getString(R.string.option_cache_location_internal_sdcard) + " [" + sdCardPathFinal + "]"); // NOI18N
			}
			final String sdCardPath = CoreHelper.getInternalSdCacheFolder(this);
			String externalPath = null;
			if (sdCardPath != null) {
				// SD card external
				externalPath = CoreHelper.getExternalSdCacheFolder(this, sdCardPath);
				if (externalPath != null) {
					choices.add(getString(R.string.option_cache_location_sdcard) + " [" + externalPath + "]");// NOI18N
				}
			}
			final String externalPathFinal = externalPath;
			builder.setItems(choices.toArray(new String[0]), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int item) {
					// The chooser is dismissed before the listing task starts.
					CoreHelper.dismissDialog(dialog);
					switch (item) {
					case 0:
						initList(ProviderEntryDialog.this.rootPath);
						break;
					case 1:
						if (sdCardPathFinal != null) {
							initList(sdCardPathFinal);
						} else {
							initList(externalPathFinal);
						}
						break;
					case 2:
						initList(externalPathFinal);
						break;
					default:
					}
				}
			});
			// Create the AlertDialog object and return it
			dialog = builder.create();
		default:
		}
		return dialog;
	}

	/**
	 * Resolves oPath in the background. If it yields a folder, the folder is listed directly; if
	 * it is null, missing, a file or fails, the provider root is fetched and listed instead. An
	 * accepted folder becomes the selection right away.
	 */
	private void initList(final String oPath) {
		new AsyncTaskWithProgressLoop<Void, Void, TaskResult<ProviderEntry>>(ProviderEntryDialog.this, true) {

			@Override
			public void onPreExecute() {
				super.onPreExecute();
				// Selection is disabled while the path resolves, and cancel stays usable
				// throughout.
				ProviderEntryDialog.this.selectButton.setEnabled(false);
				ProviderEntryDialog.this.cancelButton.setEnabled(true);
			}

			@Override
			public TaskResult<ProviderEntry> doInBackground(final Void... params) {
				final ListView listView = getListView();
				ProviderEntry dir = null;
				// A null path leaves dir null, which sends the UI step to the root fallback.
				if (oPath != null) {
					try {
						dir = ProviderEntryDialog.this.provider.getFile(oPath, listView);
					} catch (final Exception e) {
						return new TaskResult<ProviderEntry>(null, e);
					}
				}
				return new TaskResult<ProviderEntry>(dir);
			}

			public void onPostExecute(final TaskResult<ProviderEntry> result) {
				final Exception exception = result.getException();

				if (exception != null) {
					LOG.error("Unable to find file", exception);
					CoreHelper.showErrorToast(ProviderEntryDialog.this.getListView(), "Unable to find file", exception);
				}

				final ProviderEntry dir = result.getResult();

				if (dir != null) {
					// Check the filter
					final ProviderEntryFilter entryFilter = getProviderEntryFilter();
					if (dir.isFolder() && entryFilter.isFolderAccepted()) {
						ProviderEntryDialog.this.selectButton.setEnabled(true);
						ProviderEntryDialog.this.selectedFile = dir;
					}
				}

				// This progress dialog is passed to the fallback task and to setDir, so the
				// chained tasks share one progress indicator.
				final ProgressDialog progressDialog = getProgressDialog();

				// Example: a START_PATH naming a file such as /books/a.cbz is not a folder, so the
				// root is listed instead.
				if (dir == null || !dir.isFolder()) {
					new AsyncTaskWithProgressLoop<Void, Void, TaskResult<ProviderEntry>>(ProviderEntryDialog.this,
							progressDialog, false) {

						@Override
						protected TaskResult<ProviderEntry> doInBackground(final Void... params) {
							ProviderEntry root = null;
							try {
								root = ProviderEntryDialog.this.provider.getFile(ProviderEntryDialog.this.rootPath,
										getListView());
							} catch (final Exception e) {
								return new TaskResult<ProviderEntry>(null, e);
							}
							return new TaskResult<ProviderEntry>(root);
						}

						@Override
						protected void onPostExecute(final TaskResult<ProviderEntry> result) {
							// Launch dir change
							final Exception exception = result.getException();

							if (exception != null) {
								CoreHelper.showErrorToast(ProviderEntryDialog.this.getListView(),
										"Unable to find file", exception);
							}

							final ProviderEntry root = result.getResult();

							if (root != null) {
								setDir(root, getProgressDialog());
							} else {
								// Call super method if result is invalid
								super.onPostExecute(result);
							}
						}
					}.executeInUIThread();
				} else {
					// Launch dir change
					setDir(dir, progressDialog);
				}
			}

		}.executeInUIThread();
	}

	/**
	 * Lists one folder. onPreExecute updates the header; the background step sets currentDir and
	 * currentPath, rebuilds the three row lists and fetches the entries through the filter.
	 * onPostExecute installs the new adapter and restores the remembered position.
	 */
	protected void setDir(final ProviderEntry dir, final ProgressDialog progressDialog) {
		// With a null folder no task is started, and the current listing stays.
		if (dir == null) {
			return;
		}

		new AsyncTaskWithProgressLoop<Void, Void, ProviderEntryDialogAdapter>(ProviderEntryDialog.this, progressDialog,
				false) {

			@Override
			public void onPreExecute() {
				super.onPreExecute();
				ProviderEntryDialog.this.myPath.setText(getText(R.string.location) + ": "
						+ (dir != null ? dir.getName() : EMPTY_STRING));
				ProviderEntryDialog.this.getListView().setFastScrollEnabled(true);
			}

			@Override
			public ProviderEntryDialogAdapter doInBackground(final Void... params) {

				// The current folder changes before the listing is fetched, because getFiles and
				// the root test below both read currentPath.
				ProviderEntryDialog.this.currentDir = dir;
				ProviderEntryDialog.this.currentPath = dir != null ? dir.getPath() : null;

				ProviderEntryDialog.this.item = new ArrayList<String>();
				ProviderEntryDialog.this.path = new ArrayList<String>();
				ProviderEntryDialog.this.mList = new ArrayList<HashMap<String, Object>>();

				final ProviderEntryDialogListView listView = (ProviderEntryDialogListView) ProviderEntryDialog.this
						.getListView();
				final ProviderEntry[] dirs = ProviderEntryDialog.this.provider.getFiles(
						ProviderEntryDialog.this.currentPath, getProviderEntryFilter(), listView);

				if (ProviderEntryDialog.this.provider.shouldSortEntriesInBrowser()) {
					Arrays.sort(dirs, WindowsExplorerFilenameComparator.INSTANCE);
				}

				// Navigation rows appear only below the root. Example: with rootPath "/" and the
				// folder "/a/b", the rows "/"→"/" and "../"→"/a" come before the entries.
				if (ProviderEntryDialog.this.currentPath != null && !ProviderEntryDialog.this.currentPath.equals(rootPath)) {
					if (ProviderEntryDialog.this.provider.getRoot() != null) {
						ProviderEntryDialog.this.item.add(ROOT_PATH);
						addItem(ROOT_PATH, R.drawable.icon_folder);
						ProviderEntryDialog.this.path.add(rootPath);
					}

					String parentPath = dir.getParent();
					// A parent equal to the folder itself gets no "../" row, and parentPath keeps
					// its previous value.
					if (parentPath != null && !parentPath.equals(ProviderEntryDialog.this.currentPath)) {
						ProviderEntryDialog.this.path.add(parentPath);
						ProviderEntryDialog.this.parentPath = parentPath;
						ProviderEntryDialog.this.item.add(PARENT_PATH);
						addItem(PARENT_PATH, R.drawable.icon_folder);
					}
				}

				final ProviderEntryDialogAdapter adapter = new ProviderEntryDialogAdapter(ProviderEntryDialog.this,
						mList, R.layout.file_dialog_row, new String[] { ITEM_KEY, ITEM_IMAGE }, new int[] {
								R.id.fdrowtext, R.id.fdrowimage });
				// Position -1 means no row is highlighted in a fresh listing.
				adapter.setPosition(-1);
				if (ProviderEntryDialog.this.provider.shouldSortEntriesInBrowser()) {
					// In sorted mode the entries are grouped into plain folders, then stream
					// folders, then files, each group ordered by FILENAME_COMPARATOR. Names are
					// the map keys, so two entries whose names compare equal within a group keep
					// only the last one put.
					final TreeMap<String, String> dMap = new TreeMap<String, String>(FILENAME_COMPARATOR);
					final TreeMap<String, String> dmPath = new TreeMap<String, String>(FILENAME_COMPARATOR);

					final TreeMap<String, String> sMap = new TreeMap<String, String>(FILENAME_COMPARATOR);
					final TreeMap<String, String> smPath = new TreeMap<String, String>(FILENAME_COMPARATOR);

					final TreeMap<String, String> fMap = new TreeMap<String, String>(FILENAME_COMPARATOR);
					final TreeMap<String, String> fmPath = new TreeMap<String, String>(FILENAME_COMPARATOR);

					for (final ProviderEntry file : dirs) {
						final String name = file.getName();
						if (file.isFolder()) {
							if (file.isStream()) {
								sMap.put(name, name);
								smPath.put(name, file.getPath());
							} else {
								dMap.put(name, name);
								dmPath.put(name, file.getPath());
							}
						} else {
							fMap.put(name, name);
							fmPath.put(name, file.getPath());
						}
					}

					// Names and paths are appended in the same group order as the rows added
					// below, which keeps index i aligned across item, path and mList.
					ProviderEntryDialog.this.item.addAll(dMap.tailMap(EMPTY_STRING).values());
					ProviderEntryDialog.this.item.addAll(sMap.tailMap(EMPTY_STRING).values());
					ProviderEntryDialog.this.item.addAll(fMap.tailMap(EMPTY_STRING).values());

					ProviderEntryDialog.this.path.addAll(dmPath.tailMap(EMPTY_STRING).values());
					ProviderEntryDialog.this.path.addAll(smPath.tailMap(EMPTY_STRING).values());
					ProviderEntryDialog.this.path.addAll(fmPath.tailMap(EMPTY_STRING).values());

					for (final String dirEntry : dMap.tailMap(EMPTY_STRING).values()) {
						addItem(dirEntry, R.drawable.icon_folder);
					}
					for (final String dirEntry : sMap.tailMap(EMPTY_STRING).values()) {
						addItem(dirEntry, R.drawable.icon_stream);
					}
					for (final String dirEntry : fMap.tailMap(EMPTY_STRING).values()) {
						// File rows get an icon chosen from their extension.
						addItem(dirEntry, getIconImageIdForFile(dirEntry));
					}
				} else {
					for (final ProviderEntry file : dirs) {
						final String name = file.getName();
						if (file.isFolder()) {
							ProviderEntryDialog.this.item.add(name);
							ProviderEntryDialog.this.path.add(file.getPath());
							if (file.isStream()) {
								addItem(name, R.drawable.icon_stream);
							} else {
								addItem(name, R.drawable.icon_folder);
							}
						} else {
							ProviderEntryDialog.this.item.add(name);
							ProviderEntryDialog.this.path.add(file.getPath());
							addItem(name, getIconImageIdForFile(name));
						}
					}
				}

				return adapter;
			}

			@Override
			public void onPostExecute(final ProviderEntryDialogAdapter adapter) {
				super.onPostExecute(adapter);

				final ProviderEntryDialogListView listView = (ProviderEntryDialogListView) getListView();

				// Check the filter
				final ProviderEntryFilter entryFilter = getProviderEntryFilter();
				// The listed folder itself becomes the selection when folders are accepted, so it
				// can be returned without clicking a row.
				if (dir.isFolder() && entryFilter.isFolderAccepted()) {
					ProviderEntryDialog.this.selectButton.setEnabled(true);
					ProviderEntryDialog.this.selectedFile = dir;
				}

				// Get the last position to set the list view correctly
				final Integer lastPosition = ProviderEntryDialog.this.lastPositions
						.get(ProviderEntryDialog.this.parentPath);
				if (lastPosition != null) {
					listView.setSelection(lastPosition);
				}

				adapter.notifyDataSetChanged();
				// Single choice mode is applied before the new adapter replaces the old one, and
				// the list's section indexer is refreshed after it.
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				setListAdapter(adapter);
				listView.invalidateSectionIndexer();
			}

		}.executeInUIThread();

	}

	/**
	 * Lower-cases the name and tests the suffixes in a fixed order. Example: "Vol1.CBZ" becomes
	 * "vol1.cbz" and gets icon_cbz, "x.tar" gets icon_tar, and a null or unknown name gets
	 * icon_default.
	 */
	private int getIconImageIdForFile(final String dirEntry) {
		if (dirEntry != null) {
			final String filename = dirEntry.toLowerCase();
			if (filename.endsWith(JPG) || filename.endsWith(JPEG)) {
				return R.drawable.icon_jpg;
			} else {

				if (filename.endsWith(PNG)) {
					return R.drawable.icon_png;
				} else {

					if (filename.endsWith(GIF)) {
						return R.drawable.icon_gif;
					} else {

						if (filename.endsWith(BMP)) {
							return R.drawable.icon_bmp;
						} else {

							if (filename.endsWith(WEBP)) {
								return R.drawable.icon_webp;
							} else {

								if (filename.endsWith(CBR)) {
									return R.drawable.icon_cbr;
								} else {

									if (filename.endsWith(RAR)) {
										return R.drawable.icon_rar;
									} else {

										if (filename.endsWith(CBZ)) {
											return R.drawable.icon_cbz;
										} else {

											if (filename.endsWith(ZIP)) {
												return R.drawable.icon_zip;
											} else {

												if (filename.endsWith(PDF)) {
													return R.drawable.icon_pdf;
												} else {

													if (filename.endsWith(XPS)) {
														return R.drawable.icon_xps;
													} else {

														if (filename.endsWith(DJVU)) {
															return R.drawable.icon_djvu;
														} else {

															if (filename.endsWith(EPUB)) {
																return R.drawable.icon_epub;
															} else {

																if (filename.endsWith(CBT) || filename.endsWith(TAR)) {
																	return R.drawable.icon_tar;
																} else {

																	if (filename.endsWith(CB7)
																			|| filename.endsWith(SEVENZ)) {
																		return R.drawable.icon_7z;
																	} else {

																		return R.drawable.icon_default;

																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return R.drawable.icon_default;
	}

	/**
	 * Appends one row map to mList; it relies on setDir having created mList first.
	 */
	private void addItem(final String fileName, final int imageId) {
		final HashMap<String, Object> item = new HashMap<String, Object>();
		item.put(ITEM_KEY, fileName);
		item.put(ITEM_IMAGE, imageId);
		this.mList.add(item);
	}

	/**
	 * Resolves the clicked row's path in the background. A folder is selected when folders are
	 * accepted, otherwise the selection is cleared, and in both cases it is opened with setDir. A
	 * file becomes the selection and its row is highlighted.
	 */
	@Override
	protected void onListItemClick(final ListView listView, final View v, final int position, final long id) {

		final List<String> theZip = this.path;

		final String selectedPath;
		// An out-of-range position resolves to no entry, and only the base post-execute handling
		// runs.
		if (theZip != null && position >= 0 && position < theZip.size()) {
			selectedPath = theZip.get(position);
		} else {
			selectedPath = null;
		}

		final ProviderEntryDialogListView theListView = (ProviderEntryDialogListView) this.getListView();

		new AsyncTaskWithProgressLoop<Void, Void, TaskResult<ProviderEntry>>(ProviderEntryDialog.this, false) {

			@Override
			protected TaskResult<ProviderEntry> doInBackground(final Void... params) {
				ProviderEntry selectedFile = null;
				if (selectedPath != null) {
					try {
						selectedFile = ProviderEntryDialog.this.provider.getFile(selectedPath, theListView);
					} catch (final Exception e) {
						return new TaskResult<ProviderEntry>(null, e);
					}
				}
				return new TaskResult<ProviderEntry>(selectedFile);
			}

			@Override
			public void onPostExecute(final TaskResult<ProviderEntry> result) {
				final Exception exception = result.getException();

				if (exception != null) {
					LOG.error("Unable to find file", exception);
					CoreHelper.showErrorToast(ProviderEntryDialog.this.getListView(), "Unable to find file", exception);
				}

				final ProviderEntry file = result.getResult();

				if (file != null) {
					// Check the filter
					final ProviderEntryFilter entryFilter = getProviderEntryFilter();

					final ProviderEntryDialogAdapter listAdapter = (ProviderEntryDialogAdapter) ProviderEntryDialog.this
							.getListAdapter();

					if (file.isFolder()) {
						if (entryFilter.isFolderAccepted()) {
							ProviderEntryDialog.this.selectedFile = file;
							v.setSelected(true);
							listAdapter.setPosition(position);
							listAdapter.notifyDataSetChanged();
							theListView.invalidateSectionIndexer();
							ProviderEntryDialog.this.selectButton.setEnabled(true);
						} else {
							listAdapter.setPosition(-1);
							unselect();
						}

						// Save the last position in the current folder
						ProviderEntryDialog.this.lastPositions.put(ProviderEntryDialog.this.currentPath, position);

						// Refresh the list
						setDir(file, getProgressDialog());
					} else {
						// Call super method if result is invalid
						super.onPostExecute(result);

						ProviderEntryDialog.this.selectedFile = file;
						v.setSelected(true);
						listAdapter.setPosition(position);
						listAdapter.notifyDataSetChanged();
						theListView.invalidateSectionIndexer();
						ProviderEntryDialog.this.selectButton.setEnabled(true);
					}
				} else {
					// Call super method if result is invalid
					super.onPostExecute(result);
				}
			}
		}.executeInUIThread();
	}

	/**
	 * Back below the root lists parentPath and consumes the key; at the root it falls through to
	 * the default handling. The menu key always finishes as cancelled.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Selection is disabled first, so nothing stale can be returned while the parent
			// folder loads.
			unselect();

			if (this.currentPath != null && !this.currentPath.equals(rootPath)) {
				new AsyncTaskWithProgressLoop<Void, Void, TaskResult<ProviderEntry>>(ProviderEntryDialog.this, false) {

					@Override
					protected TaskResult<ProviderEntry> doInBackground(final Void... params) {
						ProviderEntry parent = null;
						try {
							parent = ProviderEntryDialog.this.provider.getFile(ProviderEntryDialog.this.parentPath,
									getListView());
						} catch (final Exception e) {
							return new TaskResult<ProviderEntry>(null, e);
						}
						return new TaskResult<ProviderEntry>(parent);
					}

					@Override
					protected void onPostExecute(final TaskResult<ProviderEntry> result) {
						// Launch dir change
						final Exception exception = result.getException();

						if (exception != null) {
							LOG.error("Unable to find file", exception);
							CoreHelper.showErrorToast(ProviderEntryDialog.this.getListView(),
									"Unable to find file", exception);
						}

						final ProviderEntry parent = result.getResult();

						if (parent != null) {
							setDir(parent, getProgressDialog());
						} else {
							// Call super method if result is invalid
							super.onPostExecute(result);
						}
					}
				}.executeInUIThread();
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			setResult(RESULT_CANCELED, getIntent());
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Only disables the select button; selectedFile keeps its value until another entry replaces
	 * it.
	 */
	private void unselect() {
		this.selectButton.setEnabled(false);
	}

	/**
	 * Returns the text of the TextView with the given id, or null when the view or its text is
	 * missing.
	 */
	protected static String getTextValue(final View view, final int id) {
		final TextView text = (TextView) view.findViewById(id);
		if (text != null) {
			final CharSequence value = text.getText();
			if (value != null) {
				return value.toString();
			}
		}
		return null;
	}

	/**
	 * Sets the text only when a TextView with that id exists; otherwise it does nothing.
	 */
	protected static void setTextValue(final View view, final int id, final String value) {
		final TextView text = (TextView) view.findViewById(id);
		if (text != null) {
			text.setText(value);
		}
	}

	/**
	 * Returns false when no CheckBox with that id exists.
	 */
	protected static boolean getBooleanValue(final View view, final int id) {
		final CheckBox chk = (CheckBox) view.findViewById(id);
		boolean result = false;
		if (chk != null) {
			result = chk.isChecked();
		}
		return result;
	}

	protected static void setBooleanValue(final View view, final int id, final boolean value) {
		final CheckBox chk = (CheckBox) view.findViewById(id);
		if (chk != null) {
			chk.setChecked(value);
		}
	}

	/**
	 * Hook checked by init after the provider is set up; returning false stops the dialog before
	 * any path is listed.
	 */
	public boolean checkPermission() {
		return true;
	}

	protected ProviderEntry getCurrentDir() {
		return this.currentDir;
	}

	protected Provider getProvider() {
		return this.provider;
	}

	/**
	 * Hook for subclasses; its isFolderAccepted result switches the dialog into folder-picking
	 * mode, which affects selection, the long-press menu and the action bar color.
	 */
	protected ProviderEntryFilter getProviderEntryFilter() {
		return FILE_FILTER;
	}
}
