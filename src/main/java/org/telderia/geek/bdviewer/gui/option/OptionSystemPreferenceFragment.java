/*
 * Builds the system-wide settings screen and runs the Google Drive import and export flows for
 * options and library data. createPreferenceHierarchy creates a PreferenceScreen and fills it
 * through the inherited create* helpers with list, float-list, boolean and action entries. The
 * Drive entries are added only when the Drive service is reported available. Each Drive action
 * calls one of four static flows. A flow checks a permission under its own request code, then uses
 * the stored account name and the device account count to decide whether the user must pick an
 * account; it then either starts the account chooser for a result or calls the matching start*
 * method, which runs a new task. The local export and import actions run XML tasks on fixed file
 * names in the comics download folder.
 */
package org.telderia.geek.bdviewer.gui.option;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceScreen;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.io.File;
import java.util.Collections;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.access.DriveHelper;
import org.telderia.geek.bdviewer.gui.AboutDialog;
import org.telderia.geek.bdviewer.gui.option.xml.ExportOptionXmlTask;
import org.telderia.geek.bdviewer.gui.option.xml.ImportOptionXmlTask;
import org.telderia.geek.bdviewer.library.db.ExportDatabaseXmlTask;
import org.telderia.geek.bdviewer.library.db.ImportDatabaseXmlTask;
import org.telderia.geek.bdviewer.library.db.drive.ExportLibraryXmlOnDriveTask;
import org.telderia.geek.bdviewer.library.db.drive.ExportOptionXmlOnDriveTask;
import org.telderia.geek.bdviewer.library.db.drive.ImportLibraryFileFromDriveTask;
import org.telderia.geek.bdviewer.library.db.drive.ImportOptionFileFromDriveTask;

/**
 * The Drive flows are static and take the activity as a parameter, so they run without a fragment
 * instance; the four start* methods are public.
 */
public final class OptionSystemPreferenceFragment extends AbstractOptionPreferenceFragment {

    // ******************************************************************************

    static void importOptionFromGoogleDrive(final Activity activity) {
        // Imports options from Drive. Nothing happens unless DriveHelper.checkPermissionForAction
        // returns true for request code RESULT_FIRST_USER + 9. Each Drive flow passes its own
        // permission code: +9 here, and +10, +11 and +12 in the other three.
        if (DriveHelper.checkPermissionForAction(activity, Activity.RESULT_FIRST_USER + 9)) {
            boolean needToAskForAccount = false;
            GoogleAccountCredential credential = null;

            // An account only has to be chosen when no Drive account name is stored yet. When a
            // name is stored, the flow goes straight to the task.
            if (Preference.getPreference(activity).getString(ChallengerViewer.PROPERTY_DRIVE_ACCOUNT_NAME, null) == null) {
                credential = GoogleAccountCredential.usingOAuth2(
                        activity,
                        Collections.singleton("https://www.googleapis.com/auth/drive"));

                // With no stored name, a credential for the full Drive scope lists the device
                // accounts. Only more than one account forces a choice, so a null array, zero
                // accounts or one account all fall through to the direct start. Example: two
                // accounts set needToAskForAccount; one account leaves it false.
                Account[] accounts = credential.getAllAccounts();
                if ((accounts != null) && (accounts.length > 1)) {
                    needToAskForAccount = true;
                }
            }

            // credential is never null when this flag is true, because the flag is set only inside
            // the block that assigns credential.
            if (needToAskForAccount) {
                // The chosen account comes back to the activity's onActivityResult under
                // RESULT_FIRST_USER + 5. In this branch the import is not started here.
                activity.startActivityForResult(credential.newChooseAccountIntent(), Activity.RESULT_FIRST_USER + 5);
            } else {
                // Runs the import task now, either with the stored account or because there was no
                // account choice to make.
                startOptionDriveImport(activity);
            }
        }
    }

    // ******************************************************************************

    static void exportOptionToGoogleDrive(final Activity activity) {
        // Exports options to Drive. The steps are the same as in importOptionFromGoogleDrive, with
        // permission code RESULT_FIRST_USER + 10.
        if (DriveHelper.checkPermissionForAction(activity, Activity.RESULT_FIRST_USER + 10)) {
            boolean needToAskForAccount = false;
            GoogleAccountCredential credential = null;

            if (Preference.getPreference(activity).getString(ChallengerViewer.PROPERTY_DRIVE_ACCOUNT_NAME, null) == null) {
                credential = GoogleAccountCredential.usingOAuth2(
                        activity,
                        Collections.singleton("https://www.googleapis.com/auth/drive"));

                Account[] accounts = credential.getAllAccounts();
                if ((accounts != null) && (accounts.length > 1)) {
                    needToAskForAccount = true;
                }
            }

            if (needToAskForAccount) {
                // The chooser result returns under RESULT_FIRST_USER + 6, and the export is not
                // started in this branch.
                activity.startActivityForResult(credential.newChooseAccountIntent(), Activity.RESULT_FIRST_USER + 6);
            } else {
                startOptionDriveExport(activity);
            }
        }
    }

    // ******************************************************************************

    static void importLibraryFromGoogleDrive(final Activity activity) {
        // Imports the library from Drive, using the same steps with permission code
        // RESULT_FIRST_USER + 11.
        if (DriveHelper.checkPermissionForAction(activity, Activity.RESULT_FIRST_USER + 11)) {
            boolean needToAskForAccount = false;
            GoogleAccountCredential credential = null;

            if (Preference.getPreference(activity).getString(ChallengerViewer.PROPERTY_DRIVE_ACCOUNT_NAME, null) == null) {
                credential = GoogleAccountCredential.usingOAuth2(
                        activity,
                        Collections.singleton("https://www.googleapis.com/auth/drive"));

                Account[] accounts = credential.getAllAccounts();
                if ((accounts != null) && (accounts.length > 1)) {
                    needToAskForAccount = true;
                }
            }

            if (needToAskForAccount) {
                // The chooser result returns under RESULT_FIRST_USER + 1, and the import is not
                // started in this branch.
                activity.startActivityForResult(credential.newChooseAccountIntent(), Activity.RESULT_FIRST_USER + 1);
            } else {
                startLibraryDriveImport(activity);
            }
        }
    }

    // ******************************************************************************

    static void exportLibraryToGoogleDrive(final Activity activity) {
        // Exports the library to Drive, using the same steps with permission code
        // RESULT_FIRST_USER + 12.
        if (DriveHelper.checkPermissionForAction(activity, Activity.RESULT_FIRST_USER + 12)) {
            boolean needToAskForAccount = false;
            GoogleAccountCredential credential = null;

            if (Preference.getPreference(activity).getString(ChallengerViewer.PROPERTY_DRIVE_ACCOUNT_NAME, null) == null) {
                credential = GoogleAccountCredential.usingOAuth2(
                        activity,
                        Collections.singleton("https://www.googleapis.com/auth/drive"));

                Account[] accounts = credential.getAllAccounts();
                if ((accounts != null) && (accounts.length > 1)) {
                    needToAskForAccount = true;
                }
            }

            if (needToAskForAccount) {
                // The chooser result returns under RESULT_FIRST_USER + 2, and the export is not
                // started in this branch.
                activity.startActivityForResult(credential.newChooseAccountIntent(), Activity.RESULT_FIRST_USER + 2);
            } else {
                startLibraryDriveExport(activity);
            }
        }
    }

    // ******************************************************************************

    @Override
    protected PreferenceScreen createPreferenceHierarchy() {
        // The activity is read once here. The action Runnables below capture it and use it later,
        // when an entry is pressed.
        final Activity activity = getActivity();
        // Every entry is attached to this new root screen, which the method returns at the end.
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(activity);

        // Each list option is built from the same argument pattern: root screen, option and help
        // string ids, the selectable values, a default, the preference key, the environment and
        // the advance mode.
        this.createStringListOption(
                root,
                R.string.option_theme,
                R.string.help_theme,
                Theme.valuesForCurrentSDK(),
                Theme.DEFAULT,
                ChallengerViewer.PROPERTY_THEME,
                OptionEnvironment.ALL,
                OptionAdvanceMode.BASIC);

        this.createStringListOption(
                root,
                R.string.option_default_view_theme,
                R.string.help_default_view_theme,
                DefaultViewTheme.values(),
                DefaultViewTheme.DEFAULT,
                ChallengerViewer.PROPERTY_DEFAULT_VIEW_THEME,
                OptionEnvironment.ALL,
                OptionAdvanceMode.BASIC);

        this.createStringListOption(
                root,
                R.string.option_home_view_back_key_action,
                R.string.help_home_view_back_key_action,
                DefaultViewBackKeyAction.values(),
                DefaultViewBackKeyAction.DEFAULT,
                ChallengerViewer.PROPERTY_HOME_VIEW_ACTION_BACK_KEY,
                OptionEnvironment.ALL,
                OptionAdvanceMode.BASIC);

        // The comics entries carry OptionEnvironment.COMICS and the book entries below carry
        // BOOKS. All other entries on this screen use ALL.
        this.createStringListOption(
                root,
                R.string.option_comics_long_press_action,
                R.string.help_comics_long_press_action,
                ComicLongPressAction.values(),
                ComicLongPressAction.DEFAULT,
                ChallengerViewer.PROPERTY_COMIC_ACTION_LONG_PRESS,
                OptionEnvironment.COMICS,
                OptionAdvanceMode.BASIC);

        this.createStringListOption(
                root,
                R.string.option_comics_back_key_action,
                R.string.help_comics_back_key_action,
                ComicBackKeyAction.values(),
                ComicBackKeyAction.DEFAULT,
                ChallengerViewer.PROPERTY_COMIC_ACTION_BACK_KEY,
                OptionEnvironment.COMICS,
                OptionAdvanceMode.BASIC);

        this.createStringListOption(
                root,
                R.string.option_comics_double_press_action,
                R.string.help_comics_double_press_action,
                ComicDoublePressAction.values(),
                ComicDoublePressAction.DEFAULT,
                ChallengerViewer.PROPERTY_COMIC_ACTION_DOUBLE_PRESS,
                OptionEnvironment.COMICS,
                OptionAdvanceMode.BASIC);

        // The zoom scale is a float list. It takes DoubleTapZoomScale.getProvider() where the
        // string lists take a DEFAULT constant.
        this.createFloatListOption(
                root,
                R.string.option_double_tap_zoom_scale,
                R.string.help_double_tap_zoom_scale,
                DoubleTapZoomScale.values(),
                DoubleTapZoomScale.getProvider(),
                ChallengerViewer.PROPERTY_ACTION_DOUBLE_TAP_ZOOM_SCALE,
                OptionEnvironment.COMICS,
                OptionAdvanceMode.BASIC);

        this.createStringListOption(
                root,
                R.string.option_books_long_press_action,
                R.string.help_books_long_press_action,
                BookLongPressAction.values(),
                BookLongPressAction.DEFAULT,
                ChallengerViewer.PROPERTY_BOOK_ACTION_LONG_PRESS,
                OptionEnvironment.BOOKS,
                OptionAdvanceMode.BASIC);

        this.createStringListOption(
                root,
                R.string.option_books_back_key_action,
                R.string.help_books_back_key_action,
                BookBackKeyAction.values(),
                BookBackKeyAction.DEFAULT,
                ChallengerViewer.PROPERTY_BOOK_ACTION_BACK_KEY,
                OptionEnvironment.BOOKS,
                OptionAdvanceMode.BASIC);

        this.createStringListOption(
                root,
                R.string.option_books_double_press_action,
                R.string.help_books_double_press_action,
                BookDoublePressAction.values(),
                BookDoublePressAction.DEFAULT,
                ChallengerViewer.PROPERTY_BOOK_ACTION_DOUBLE_PRESS,
                OptionEnvironment.BOOKS,
                OptionAdvanceMode.BASIC);

        this.createStringListOption(
                root,
                R.string.option_library_back_key_action,
                R.string.help_library_back_key_action,
                LibraryBackKeyAction.values(),
                LibraryBackKeyAction.DEFAULT,
                ChallengerViewer.PROPERTY_LIBRARY_ACTION_BACK_KEY,
                OptionEnvironment.ALL,
                OptionAdvanceMode.BASIC);

        this.createStringListOption(
                root,
                R.string.option_volume_button_action,
                R.string.help_volume_button_action,
                VolumeButtonAction.values(),
                VolumeButtonAction.DEFAULT,
                ChallengerViewer.PROPERTY_VOLUME_BUTTON_ACTION,
                OptionEnvironment.ALL,
                OptionAdvanceMode.BASIC);

        this.createStringListOption(
                root,
                R.string.option_lock_rotation,
                R.string.help_lock_rotation,
                LockOrientation.values(),
                LockOrientation.DEFAULT,
                ChallengerViewer.PROPERTY_LOCK_ORIENTATION,
                OptionEnvironment.ALL,
                OptionAdvanceMode.BASIC);

        this.createStringListOption(
                root,
                R.string.option_autoload,
                R.string.help_option_autoload,
                AutoLoad.values(),
                AutoLoad.DEFAULT,
                ChallengerViewer.PROPERTY_AUTOLOAD_MODE,
                OptionEnvironment.ALL,
                OptionAdvanceMode.BASIC);

        // Action entries take no preference key and no default. Pressing this one only shows
        // dialog 100002 through CoreHelper.
        this.createActionOption(
                root,
                R.string.option_screen_brightness_type,
                R.string.help_screen_brightness_type,
                OptionEnvironment.ALL,
                OptionAdvanceMode.BASIC,
                new Runnable() {
                    @Override
                    public void run() {
                        CoreHelper.showDialog(activity, 100002);
                    }
                });

        // Each boolean entry takes its default from the matching enum's DEFAULT constant through
        // that enum's boolean accessor.
        this.createBooleanOption(
                root,
                R.string.option_keep_screen_on,
                R.string.help_keep_screen_on,
                KeepScreenOn.DEFAULT.isActive(),
                ChallengerViewer.PROPERTY_KEEP_SCREEN_ON_ACTIVE,
                OptionEnvironment.ALL,
                OptionAdvanceMode.BASIC);

        // From here on, most entries are ADVANCED. Only the Drive account picker and About remain
        // BASIC.
        this.createBooleanOption(
                root,
                R.string.option_toggle_fullscreen,
                R.string.help_toggle_fullscreen,
                ToggleFullscreen.DEFAULT.isFullscreen(),
                ChallengerViewer.PROPERTY_FULLSCREEN_MODE,
                OptionEnvironment.ALL,
                OptionAdvanceMode.ADVANCED);

        this.createBooleanOption(
                root,
                R.string.option_toggle_navigation_bar,
                R.string.help_toggle_navigation_bar,
                ToggleNavigationBar.DEFAULT.isHidden(),
                ChallengerViewer.PROPERTY_NAVIGATION_BAR_MODE,
                OptionEnvironment.ALL,
                OptionAdvanceMode.ADVANCED);

        this.createStringListOption(
                root,
                R.string.option_show_menu,
                R.string.help_show_menu,
                ShowMenu.values(),
                ShowMenu.DEFAULT,
                ChallengerViewer.PROPERTY_SHOW_MENU,
                OptionEnvironment.ALL,
                OptionAdvanceMode.ADVANCED);

        this.createBooleanOption(
                root,
                R.string.option_kill_process,
                R.string.help_kill_process,
                KillProcess.DEFAULT.shouldKill(),
                ChallengerViewer.PROPERTY_KILL_PROCESS,
                OptionEnvironment.ALL,
                OptionAdvanceMode.ADVANCED);

        // Drive availability is checked once per build of the screen. When it is false, the
        // account picker and all four Drive push and get entries are left out of this hierarchy.
        boolean isDriveServiceIsAvailable = DriveHelper.isGoogleDriveServiceAvailable(activity);

        if (isDriveServiceIsAvailable) {
            this.createActionOption(
                    root,
                    R.string.option_drive_account,
                    R.string.help_drive_account,
                    OptionEnvironment.ALL,
                    OptionAdvanceMode.BASIC,
                    new Runnable() {
                        @Override
                        public void run() {
                            // A new credential for the full Drive scope is built on every press.
                            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                                    activity,
                                    Collections.singleton("https://www.googleapis.com/auth/drive"));

                            String driveAccount = Preference.getPreference(activity).getString(
                                    ChallengerViewer.PROPERTY_DRIVE_ACCOUNT_NAME,
                                    null);

                            // A stored account becomes the credential's selected account before
                            // the chooser intent is built. With no stored account, the chooser
                            // intent is built with no selection.
                            if (driveAccount != null) {
                                credential.setSelectedAccountName(driveAccount);
                            }

                            // Started from the activity, whose onActivityResult stores the name
                            // that comes back with code +0.
                            activity.startActivityForResult(credential.newChooseAccountIntent(), Activity.RESULT_FIRST_USER + 0);
                        }
                    });
        }

        this.createStringListOption(
                root,
                R.string.option_export_library_mode,
                R.string.help_export_library_mode,
                LibraryExportMode.values(),
                LibraryExportMode.DEFAULT,
                ChallengerViewer.PROPERTY_LIBRARY_EXPORT_MODE,
                OptionEnvironment.ALL,
                OptionAdvanceMode.ADVANCED);

        this.createActionOption(
                root,
                R.string.option_export_database,
                R.string.help_export_database,
                OptionEnvironment.ALL,
                OptionAdvanceMode.ADVANCED,
                new Runnable() {
                    @Override
                    public void run() {
                        // Export and import use the same fixed path in the comics download folder,
                        // so an import reads the file name that the export writes.
                        String fileName = CoreHelper.getComicsDownloadFolder() + File.separator + "database_dump.xml.zip";

                        // getView() is evaluated when the entry is pressed, not while the
                        // hierarchy is built.
                        new ExportDatabaseXmlTask(activity, getView()).executeInUIThread(fileName);
                    }
                });

        this.createActionOption(
                root,
                R.string.option_import_database,
                R.string.help_import_database,
                OptionEnvironment.ALL,
                OptionAdvanceMode.ADVANCED,
                new Runnable() {
                    @Override
                    public void run() {
                        // This is the same path as the database export above.
                        String fileName = CoreHelper.getComicsDownloadFolder() + File.separator + "database_dump.xml.zip";

                        new ImportDatabaseXmlTask(activity, getView()).executeInUIThread(fileName);
                    }
                });

        if (isDriveServiceIsAvailable) {
            this.createActionOption(
                    root,
                    R.string.option_push_drive,
                    R.string.help_push_drive,
                    OptionEnvironment.ALL,
                    OptionAdvanceMode.ADVANCED,
                    new Runnable() {
                        @Override
                        public void run() {
                            // Runs the library export flow, which uses permission code +12 and
                            // chooser code +2.
                            OptionSystemPreferenceFragment.exportLibraryToGoogleDrive(activity);
                        }
                    });

            this.createActionOption(
                    root,
                    R.string.option_get_drive,
                    R.string.help_get_drive,
                    OptionEnvironment.ALL,
                    OptionAdvanceMode.ADVANCED,
                    new Runnable() {
                        @Override
                        public void run() {
                            // Runs the library import flow, which uses permission code +11 and
                            // chooser code +1.
                            OptionSystemPreferenceFragment.importLibraryFromGoogleDrive(activity);
                        }
                    });
        }

        this.createActionOption(
                root,
                R.string.option_export_option,
                R.string.help_export_option,
                OptionEnvironment.ALL,
                OptionAdvanceMode.ADVANCED,
                new Runnable() {
                    @Override
                    public void run() {
                        // Options use their own file, option_dump.xml.zip, which is separate from
                        // the database dump.
                        String fileName = CoreHelper.getComicsDownloadFolder() + File.separator + "option_dump.xml.zip";

                        new ExportOptionXmlTask(activity, getView()).executeInUIThread(fileName);
                    }
                });

        this.createActionOption(
                root,
                R.string.option_import_option,
                R.string.help_import_option,
                OptionEnvironment.ALL,
                OptionAdvanceMode.ADVANCED,
                new Runnable() {
                    @Override
                    public void run() {
                        String fileName = CoreHelper.getComicsDownloadFolder() + File.separator + "option_dump.xml.zip";

                        new ImportOptionXmlTask(activity, getView()).executeInUIThread(fileName);
                    }
                });

        if (isDriveServiceIsAvailable) {
            this.createActionOption(
                    root,
                    R.string.option_push_option_drive,
                    R.string.help_push_option_drive,
                    OptionEnvironment.ALL,
                    OptionAdvanceMode.ADVANCED,
                    new Runnable() {
                        @Override
                        public void run() {
                            // Runs the option export flow, which uses permission code +10 and
                            // chooser code +6.
                            OptionSystemPreferenceFragment.exportOptionToGoogleDrive(activity);
                        }
                    });

            this.createActionOption(
                    root,
                    R.string.option_get_option_drive,
                    R.string.help_get_option_drive,
                    OptionEnvironment.ALL,
                    OptionAdvanceMode.ADVANCED,
                    new Runnable() {
                        @Override
                        public void run() {
                            // Runs the option import flow, which uses permission code +9 and
                            // chooser code +5.
                            OptionSystemPreferenceFragment.importOptionFromGoogleDrive(activity);
                        }
                    });
        }

        this.createActionOption(
                root,
                R.string.option_reset_option_default,
                R.string.help_reset_option_default,
                OptionEnvironment.ALL,
                OptionAdvanceMode.ADVANCED,
                new Runnable() {
                    @Override
                    public void run() {
                        // Pressing only shows dialog 100004 through CoreHelper. No reset is done
                        // inside this Runnable.
                        CoreHelper.showDialog(activity, 100004);
                    }
                });

        this.createActionOption(
                root,
                R.string.option_about,
                R.string.help_about,
                OptionEnvironment.ALL,
                OptionAdvanceMode.BASIC,
                new Runnable() {
                    @Override
                    public void run() {
                        // Opens AboutDialog as an activity, started through the fragment's
                        // startActivity.
                        Intent intent = new Intent(activity, AboutDialog.class);
                        startActivity(intent);
                    }
                });

        return root;
    }

    // ******************************************************************************

    public static void startOptionDriveImport(final Activity activity) {
        // Each start* method creates a new task and runs it with executeInUIThread. These methods
        // are the direct-start path of the four Drive flows above.
        new ImportOptionFileFromDriveTask(activity).executeInUIThread();
    }

    // ******************************************************************************

    public static void startOptionDriveExport(final Activity activity) {
        // Builds a new option export task on every call.
        new ExportOptionXmlOnDriveTask(activity).executeInUIThread();
    }

    // ******************************************************************************

    public static void startLibraryDriveExport(final Activity activity) {
        // Builds a new library export task on every call.
        new ExportLibraryXmlOnDriveTask(activity).executeInUIThread();
    }

    // ******************************************************************************

    public static void startLibraryDriveImport(final Activity activity) {
        // Builds a new library import task on every call.
        new ImportLibraryFileFromDriveTask(activity).executeInUIThread();
    }
}
