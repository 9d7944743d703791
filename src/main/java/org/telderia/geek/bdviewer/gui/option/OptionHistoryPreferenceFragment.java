/*
 * Builds the history options screen from up to ten recent-reading slots kept in shared
 * preferences, each stored under base keys with the slot number 0 to 9 appended, followed by an
 * action that clears them. Picking an entry reads its slot again, initialises the matching
 * Provider inside an AsyncTaskWithProgressLoop, copies the slot into the unnumbered
 * current-location keys, and ends the activity with RESULT_OK. Clearing removes every slot key and
 * relaunches the activity with its own intent, so the screen is rebuilt empty. Both actions share
 * the one SharedPreferences instance obtained at the start.
 */
package org.telderia.geek.bdviewer.gui.option;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import java.io.File;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.AsyncTaskWithProgressLoop;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.history.HistoryInfo;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderFactory;

/**
 * 
 * Option item for history
 * 
 */
public final class OptionHistoryPreferenceFragment extends AbstractOptionPreferenceFragment {

    /**
     * {@inheritDoc}
     */
    @Override
    protected PreferenceScreen createPreferenceHierarchy() {
        // The cast assumes the host is a PreferenceActivity; both action callbacks capture it to
        // set the result, finish and relaunch.
        final PreferenceActivity activity = (PreferenceActivity) this.getActivity();
        final SharedPreferences preference = Preference.getPreference(activity);

        // Root
        final PreferenceScreen root = this.getPreferenceManager().createPreferenceScreen(activity);

        // History
        for (int historyIndex = 0; historyIndex < 10; historyIndex++) {
            // Slot keys are the base key with the index appended, so slot 3's provider is read
            // from PROPERTY_PROVIDER + 3; a missing key yields null.
            final String provider = preference.getString(ChallengerViewer.PROPERTY_PROVIDER + historyIndex, null);
            final String currentFolderPath = preference.getString(ChallengerViewer.PROPERTY_CURRENT_FOLDER
                    + historyIndex, null);
            final String currentFileName = preference.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID
                    + historyIndex, null);
            final String compressedArchiveName = preference.getString(
                    ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + historyIndex, null);
            // A slot is listed only with a provider, a folder and at least a file name or an
            // archive name; incomplete slots are skipped without renumbering, so if slot 0 is
            // empty the first entry shown is titled 2.
            if (provider != null && currentFolderPath != null
                    && (currentFileName != null || compressedArchiveName != null)) {
                // The title prefers the file name over the archive name: slot 0 holding file
                // p1.jpg inside archive x.zip is titled 1 : p1.jpg.
                final String openRecentTitle = (historyIndex + 1) + " : "
                        + (currentFileName != null ? currentFileName : compressedArchiveName);
                final StringBuilder openRecentSummary = new StringBuilder();
                openRecentSummary.append(provider);
                openRecentSummary.append(" : ");
                openRecentSummary.append(currentFolderPath);
                openRecentSummary.append(File.separator);
                // The archive name sits between folder and file, with a separator only if a file
                // follows: provider P, folder /books, archive x.zip and file p1.jpg give P :
                // /books/x.zip/p1.jpg, without the file P : /books/x.zip, without the archive P :
                // /books/p1.jpg (with / as separator).
                openRecentSummary.append(compressedArchiveName != null ? compressedArchiveName + (currentFileName != null ? File.separator : "") : "");
                openRecentSummary.append(currentFileName != null ? currentFileName : "");
                // The loop counter changes each pass, so the anonymous Runnable captures this
                // final copy to know its slot.
                final int currentIndex = historyIndex;
                this.createActionOption(root, openRecentTitle, openRecentSummary.toString(), OptionEnvironment.ALL,
                        OptionAdvanceMode.BASIC, new Runnable() {

                            /**
                             * 
                             * {@inheritDoc}
                             */
                            @Override
                            public void run() {
                                // The slot is read again when the entry runs instead of reusing
                                // the values used for display, and the extra key is read only
                                // here.
                                final String provider = preference.getString(ChallengerViewer.PROPERTY_PROVIDER
                                        + currentIndex, null);
                                final String currentFolderPath = preference.getString(
                                        ChallengerViewer.PROPERTY_CURRENT_FOLDER + currentIndex, null);
                                final String currentFileName = preference.getString(
                                        ChallengerViewer.PROPERTY_CURRENT_FILE_ID + currentIndex, null);
                                final String compressedArchiveName = preference.getString(
                                        ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + currentIndex,
                                        null);
                                final String extra = preference.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_EXTRA
                                        + currentIndex, null);
                                final HistoryInfo historyInfo = new HistoryInfo(provider, currentFolderPath,
                                        currentFileName, compressedArchiveName);
                                historyInfo.setExtra(extra);
                                new AsyncTaskWithProgressLoop<Void, Void, Void>(activity, false) {

                                    /**
                                     * {@inheritDoc}
                                     */
                                    @Override
                                    protected Void doInBackground(final Void[] values) {
                                        Provider.Type type;
                                        try {
                                            // Enum.valueOf throws on a null or unknown name;
                                            // either case falls back to Provider.Type.DEFAULT
                                            // instead of aborting the open.
                                            type = Provider.Type.valueOf(provider);
                                        } catch (Exception e) {
                                            // Default value
                                            type = Provider.Type.DEFAULT;
                                        }
                                        final Provider instance = ProviderFactory.getProvider(type);
                                        final String extra = historyInfo.getExtra();
                                        // The provider is initialised with the slot's extra before
                                        // the current-location keys are rewritten and the activity
                                        // finishes.
                                        instance.init(activity, extra, preference);
                                        // Change current folder
                                        final SharedPreferences.Editor editor = preference.edit();
                                        // These unnumbered keys hold the location to open; the
                                        // numbered slot is left as it is. A null file or archive
                                        // name written here removes that key.
                                        editor.putString(ChallengerViewer.PROPERTY_PROVIDER, provider);
                                        editor.putString(ChallengerViewer.PROPERTY_CURRENT_FOLDER, currentFolderPath);
                                        editor.putString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, currentFileName);
                                        editor.putString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME,
                                                compressedArchiveName);
                                        editor.apply();
                                        final Intent intent = activity.getIntent();
                                        // The activity's own launch intent is returned as the
                                        // result data with RESULT_OK before finishing.
                                        activity.setResult(Activity.RESULT_OK, intent);
                                        activity.finish();
                                        return null;
                                    }

                                }.executeInUIThread(new Void[0]);
                            }
                        });
            }
        }

        // Clear
        this.createActionOption(root, R.string.option_history_clear, R.string.help_history_clear, OptionEnvironment.ALL,
                OptionAdvanceMode.BASIC, new Runnable() {

                    /**
                     * 
                     * {@inheritDoc}
                     */
                    @Override
                    public void run() {
                        final SharedPreferences.Editor editor = preference.edit();
                        // Same ten slots as the listing loop, plus the extra key; putting null
                        // removes each key.
                        for (int historyIndex = 0; historyIndex < 10; historyIndex++) {
                            editor.putString(ChallengerViewer.PROPERTY_PROVIDER + historyIndex, null);
                            editor.putString(ChallengerViewer.PROPERTY_CURRENT_FOLDER + historyIndex, null);
                            editor.putString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID + historyIndex, null);
                            editor.putString(
                                    ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + historyIndex, null);
                            editor.putString(ChallengerViewer.PROPERTY_CURRENT_FILE_EXTRA + historyIndex, null);
                        }
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background, so the relaunch below already sees the emptied slots.
                        editor.apply();
                        final Intent intent = activity.getIntent();
                        // Transitions are disabled before and after finish and the intent carries
                        // FLAG_ACTIVITY_NO_ANIMATION, so the relaunch looks like an in-place
                        // refresh.
                        activity.overridePendingTransition(0, 0);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        activity.finish();
                        activity.overridePendingTransition(0, 0);
                        // Starting the same intent again rebuilds the screen, which then finds no
                        // complete slot and shows only the clear action.
                        OptionHistoryPreferenceFragment.this.startActivity(intent);
                    }
                });

        return root;
    }
}
