/*
 * Base for option screens that build their preference lists in code and show an option only when
 * it fits the kind of file last opened and the current option mode. A subclass supplies
 * createPreferenceHierarchy. onCreate calls it once through getHierarchy, after pointing the
 * preference manager at the BDViewer file. The subclass then calls the create helpers, and each
 * helper adds nothing unless both matchEnvironment and matchOptionMode pass. Environment, mode,
 * provider and hierarchy are read lazily and cached for the life of the fragment. Two nested list
 * types store the chosen value as a long or a float instead of text, and some options restart the
 * host activity when their value changes.
 */
package org.telderia.geek.bdviewer.gui.option;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.provider.property.PropertyProvider;
import org.telderia.geek.bdviewer.provider.property.PropertyProviderFactory;

public abstract class AbstractOptionPreferenceFragment extends PreferenceFragment {

    /**
     * List preference whose chosen entry value is stored as a long, so its entry values must be
     * decimal long text such as "2000". The dialog still works with strings, and these overrides
     * convert at the point of storage.
     */
    protected static class ListLongPreference extends ListPreference {

        public ListLongPreference(final Context context) {
            super(context);
        }

        public ListLongPreference(final Context context, final AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Ignores the passed default and reports the stored long as text, or "-1" when nothing is
         * stored.
         */
        @Override
        protected String getPersistedString(final String defaultReturnValue) {
            return String.valueOf(getPersistedLong(-1));
        }

        /**
         * Parses the chosen text back to a long; text that is not a number makes Long.valueOf
         * throw NumberFormatException.
         */
        @Override
        protected boolean persistString(final String value) {
            return persistLong(Long.valueOf(value));
        }

        /**
         * A missing default becomes -1. On restore the default is cast to Long, so it must be a
         * boxed long, as createLongListOption passes. Without restore, the default's text becomes
         * the value.
         */
        @Override
        protected void onSetInitialValue(final boolean restoreValue, final Object defaultValue) {
            final Object curDefaultValue = defaultValue == null ? Long.valueOf(-1) : defaultValue;
            if (restoreValue) {
                setValue(Long.toString(getPersistedLong((Long) curDefaultValue)));
            } else {
                setValue(curDefaultValue.toString());
            }
        }
    }

    /**
     * Float counterpart of ListLongPreference: entry values such as "1.5" are stored with
     * persistFloat, and "-1.0" is reported when nothing is stored.
     */
    protected static class ListFloatPreference extends ListPreference {

        public ListFloatPreference(final Context context) {
            super(context);
        }

        public ListFloatPreference(final Context context, final AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected String getPersistedString(final String defaultReturnValue) {
            return String.valueOf(getPersistedFloat(-1));
        }

        @Override
        protected boolean persistString(final String value) {
            return persistFloat(Float.valueOf(value));
        }

        /**
         * Unlike the long version, the default goes through toString and Float.valueOf, so a
         * Float, a Double or a numeric string all work as the default. A null default becomes -1.
         */
        @Override
        protected void onSetInitialValue(final boolean restoreValue, final Object defaultValue) {
            final Object tmpDefaultValue = defaultValue == null ? Float.valueOf(-1) : defaultValue;
            if (tmpDefaultValue != null) {
                if (restoreValue) {
                    setValue(Float.toString(getPersistedFloat(Float.valueOf(tmpDefaultValue.toString()))));
                } else {
                    setValue(tmpDefaultValue.toString());
                }
            }
        }
    }

    /**
     * environment and optionMode are computed from the stored settings on first use, so this
     * instance does not see a later change to those settings.
     */
    private PropertyProvider      provider;
    private PreferenceScreen      hierarchy;
    private OptionEnvironment     environment;
    private OptionAdvanceMode     optionMode;

    public AbstractOptionPreferenceFragment() {
    }

    /**
     * Expects a ToggleButton; the cast fails for any other view. Stores the button's checked state
     * under the advanced-mode key with apply, which writes asynchronously. Because optionMode is
     * cached, the new mode filters options only in a fragment that reads it afterwards.
     */
    public void enhancedMode(final View onOff) {
        final ToggleButton btnOn = (ToggleButton) onOff;
        final SharedPreferences pref = Preference.getPreference(getActivity());
        final SharedPreferences.Editor edtor = pref.edit();
        edtor.putBoolean(ChallengerViewer.PROPERTY_OPTION_ADVANCED_MODE, btnOn.isChecked());
        edtor.apply();
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // The file name is set before the screen is built, so the keyed preferences that the
        // helpers add read and write that file.
        getPreferenceManager().setSharedPreferencesName("BDViewer");
        setPreferenceScreen(getHierarchy());
    }

    /**
     * Built once per instance; later calls return the same screen.
     */
    protected synchronized PreferenceScreen getHierarchy() {
        if (hierarchy == null) {
            hierarchy = createPreferenceHierarchy();
        }
        return hierarchy;
    }

    private synchronized PropertyProvider getPropertyProvider() {
        if (provider == null) {
            provider = PropertyProviderFactory.getProvider(Preference.getPreference(getActivity()));
        }
        return provider;
    }

    /**
     * Takes the most recent file reference, trying the temporary file id, then the file id, then
     * the archive name, and keeps the first that is not null. A name ending in .epub in any case,
     * such as "Story.EPUB", gives BOOKS, and any other name gives COMICS. With no reference at all
     * the environment is ALL, which passes every environment check.
     */
    private synchronized OptionEnvironment getEnvironment() {
        if (environment == null) {
            final SharedPreferences pref = Preference.getPreference(getActivity());
            String lastId = pref.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_TEMP_ID, null);
            if (lastId == null) {
                lastId = pref.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, null);
            }
            if (lastId == null) {
                lastId = pref.getString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, null);
            }
            if (lastId != null) {
                if (lastId.toLowerCase().endsWith(".epub")) {
                    environment = OptionEnvironment.BOOKS;
                } else {
                    environment = OptionEnvironment.COMICS;
                }
            } else {
                environment = OptionEnvironment.ALL;
            }
        }
        return environment;
    }

    private synchronized OptionAdvanceMode getOptionMode() {
        if (optionMode == null) {
            final SharedPreferences pref = Preference.getPreference(getActivity());
            // The stored flag, or the default mode's flag when none is stored, is mapped back to a
            // mode. If get throws, the default mode is used.
            final boolean modeValue = pref.getBoolean(ChallengerViewer.PROPERTY_OPTION_ADVANCED_MODE, OptionAdvanceMode.DEFAULT.isAdvance());
            try {
                optionMode = OptionAdvanceMode.get(modeValue);
            } catch (final Exception ignore) {
                optionMode = OptionAdvanceMode.DEFAULT;
            }
        }
        return optionMode;
    }

    /**
     * ALL on either side matches. A BOOKS option shows in BOOKS or ALL, an ALL option shows
     * everywhere, and a COMICS option is hidden while a .epub is the current file.
     */
    private boolean matchEnvironment(final OptionEnvironment optionEnvironment) {
        final OptionEnvironment currentEnv = getEnvironment();
        return currentEnv == optionEnvironment || currentEnv == OptionEnvironment.ALL || optionEnvironment == OptionEnvironment.ALL;
    }

    /**
     * ADVANCED as the current mode shows every option. Any other current mode shows only options
     * tagged with that same mode, so an option tagged ADVANCED shows only in ADVANCED mode.
     */
    private boolean matchOptionMode(final OptionAdvanceMode optionMode) {
        final OptionAdvanceMode currentOptionMode = getOptionMode();
        return currentOptionMode == optionMode || currentOptionMode == OptionAdvanceMode.ADVANCED;
    }

    /**
     * Returns a new empty screen when the group passes both filters, and null otherwise, so
     * callers must check for null before adding to it. The screen is not attached to any parent
     * here.
     */
    protected PreferenceScreen createGroup(final int title, final int summary, final OptionEnvironment optionEnvironment,
            final OptionAdvanceMode mode) {
        PreferenceScreen option = null;
        if (matchEnvironment(optionEnvironment) && matchOptionMode(mode)) {
            option = getPreferenceManager().createPreferenceScreen(getActivity());
            option.setTitle(title);
            option.setSummary(summary);
        }
        return option;
    }

    protected void createActionOption(final PreferenceGroup group, final int title, final int summary, final OptionEnvironment optionEnvironment,
            final OptionAdvanceMode mode, final Runnable todo) {
        if (matchEnvironment(optionEnvironment) && matchOptionMode(mode)) {
            final PreferenceScreen optWebModif = getPreferenceManager().createPreferenceScreen(getActivity());
            optWebModif.setTitle(title);
            optWebModif.setSummary(summary);
            optWebModif.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final android.preference.Preference preference) {
                    todo.run();
                    return true;
                }
            });
            group.addPreference(optWebModif);
        }
    }

    /**
     * Same as the resource-id version, but takes the title and summary as literal text.
     */
    protected void createActionOption(final PreferenceGroup group, final String title, final String summary, final OptionEnvironment optionEnvironment,
            final OptionAdvanceMode mode, final Runnable todo) {
        if (matchEnvironment(optionEnvironment) && matchOptionMode(mode)) {
            final PreferenceScreen optWebModif = getPreferenceManager().createPreferenceScreen(getActivity());
            optWebModif.setTitle(title);
            optWebModif.setSummary(summary);
            optWebModif.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final android.preference.Preference preference) {
                    todo.run();
                    return true;
                }
            });
            group.addPreference(optWebModif);
        }
    }

    /**
     * Shorthand with no restart condition, so every constant is offered and choosing one never
     * restarts the activity.
     */
    protected void createStringListOption(final PreferenceGroup group, final int title, final int summary, final Enum<?>[] possibles, final Enum<?> def,
            final String type, final OptionEnvironment optionEnvironment, final OptionAdvanceMode mode) {
        createStringListOption(group, title, summary, possibles, def, type, null, null, optionEnvironment, mode);
    }

    /**
     * Offers the given constants, storing each constant's name and showing its toString label.
     */
    protected void createStringListOption(final PreferenceGroup group, final int title, final int summary, final Enum<?>[] possibles, final Enum<?> def,
            final String type, final String restartCondition, final Enum<?> alwaysExcept, final OptionEnvironment optionEnvironment,
            final OptionAdvanceMode mode) {
        if (matchEnvironment(optionEnvironment) && matchOptionMode(mode)) {
            final ListPreference pf;
            // With a restart condition, a positive dialog result restarts the host activity. This
            // happens before super.onDialogClosed, which stores the chosen value.
            if (restartCondition != null) {
                pf = new ListPreference(getActivity()) {
                    @Override
                    protected void onDialogClosed(final boolean positiveResult) {
                        if (positiveResult) {
                            final Activity activity = getActivity();
                            // Restart the activity without animation so the new value is applied
                            final Intent intent = activity.getIntent();
                            // The zero transitions around start and finish, together with
                            // FLAG_ACTIVITY_NO_ANIMATION, suppress both the exit and the enter
                            // animation. The new activity takes over the reply to the caller,
                            // which only an activity not yet finished can hand on.
                            activity.overridePendingTransition(0, 0);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                            activity.startActivity(intent);
                            activity.finish();
                            activity.overridePendingTransition(0, 0);
                        }
                        super.onDialogClosed(positiveResult);
                    }
                };
            } else {
                pf = new ListPreference(getActivity());
            }
            pf.setTitle(title);
            pf.setSummary(summary);
            final String restartValue;
            // The value stored under restartCondition names the constant to leave out of the list.
            if (restartCondition != null) {
                restartValue = getPropertyProvider().getString(restartCondition, null);
            } else {
                restartValue = null;
            }
            final List<String> values = new ArrayList<String>();
            final List<String> display = new ArrayList<String>();
            for (final Enum<?> cur : possibles) {
                final String curValue = cur.name();
                // A constant is kept unless it equals restartValue, and alwaysExcept keeps it even
                // then. Example: constants A, B, C with restartValue "B" give A and C; with
                // alwaysExcept B, all three stay.
                if (restartValue == null || !restartValue.equals(curValue) ||
                        (alwaysExcept != null && alwaysExcept.name().equals(curValue))) {
                    values.add(curValue);
                    display.add(cur.toString());
                }
            }
            pf.setEntryValues(values.toArray(new String[values.size()]));
            pf.setEntries(display.toArray(new String[display.size()]));
            // The default is the value already stored for type, falling back to def's name, so an
            // unset key starts on def. The key is set after the default.
            final String value = getPropertyProvider().getString(type, def.name());
            pf.setDefaultValue(value);
            pf.setKey(type);
            group.addPreference(pf);
        }
    }

    /**
     * Stores the long that def maps each constant to and shows the constant's label. With the
     * provider from AnimatedScrollSpeed, MEDIUM is offered as "2000". The default is the stored
     * long or def.getDefault(), boxed as a Long, which the restore path of ListLongPreference
     * requires.
     */
    protected <T extends Enum<T>> void createLongListOption(final PreferenceGroup group, final int title, final int summary, final T[] possibles,
            final LongPreferenceProvider<T> def, final String type, final OptionEnvironment optionEnvironment, final OptionAdvanceMode mode) {
        if (matchEnvironment(optionEnvironment) && matchOptionMode(mode)) {
            final ListLongPreference pf = new ListLongPreference(getActivity());
            pf.setTitle(title);
            pf.setSummary(summary);
            final List<String> values = new ArrayList<String>();
            final List<String> display = new ArrayList<String>();
            for (final T cur : possibles) {
                values.add(Long.toString(def.getLong(cur)));
                display.add(cur.toString());
            }
            pf.setEntryValues(values.toArray(new String[values.size()]));
            pf.setEntries(display.toArray(new String[display.size()]));
            final long value = getPropertyProvider().getLong(type, def.getDefault());
            pf.setDefaultValue(value);
            pf.setKey(type);
            group.addPreference(pf);
        }
    }

    /**
     * Float counterpart of createLongListOption: each entry is Float.toString of def.getFloat for
     * its constant, and the default is the stored float or def.getDefault().
     */
    protected <T extends Enum<T>> void createFloatListOption(final PreferenceGroup group, final int title, final int summary, final T[] possibles,
            final FloatPreferenceProvider<T> def, final String type, final OptionEnvironment optionEnvironment, final OptionAdvanceMode mode) {
        if (matchEnvironment(optionEnvironment) && matchOptionMode(mode)) {
            final ListFloatPreference pf = new ListFloatPreference(getActivity());
            pf.setTitle(title);
            pf.setSummary(summary);
            final List<String> values = new ArrayList<String>();
            final List<String> display = new ArrayList<String>();
            for (final T cur : possibles) {
                values.add(Float.toString(def.getFloat(cur)));
                display.add(cur.toString());
            }
            pf.setEntryValues(values.toArray(new String[values.size()]));
            pf.setEntries(display.toArray(new String[display.size()]));
            final float value = getPropertyProvider().getFloat(type, def.getDefault());
            pf.setDefaultValue(value);
            pf.setKey(type);
            group.addPreference(pf);
        }
    }

    /**
     * Shorthand with no restart and no action.
     */
    protected void createBooleanOption(final PreferenceGroup group, final int title, final int summary, final boolean def, final String type,
            final OptionEnvironment optionEnvironment, final OptionAdvanceMode mode) {
        createBooleanOption(group, title, summary, def, type, false, optionEnvironment, mode, null);
    }

    /**
     * Adds a checkbox keyed by type that starts from the stored value or def.
     */
    protected void createBooleanOption(final PreferenceGroup group, final int title, final int summary, final boolean def, final String type,
            final boolean restartActivity, final OptionEnvironment optionEnvironment, final OptionAdvanceMode mode, final Runnable todo) {
        if (matchEnvironment(optionEnvironment) && matchOptionMode(mode)) {
            final CheckBoxPreference pf = new CheckBoxPreference(getActivity());
            pf.setTitle(title);
            pf.setSummary(summary);
            final boolean value = getPropertyProvider().getBoolean(type, def);
            pf.setDefaultValue(value);
            pf.setKey(type);
            if (restartActivity) {
                pf.setOnPreferenceChangeListener(new android.preference.Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final android.preference.Preference preference, final Object newValue) {
                        // Restart the activity without animation so the new value is applied
                        final PreferenceActivity activity = (PreferenceActivity) getActivity();
                        final Intent intent = activity.getIntent();
                        activity.overridePendingTransition(0, 0);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        // Here the host is finished before the copy is started, and the intent
                        // carries only FLAG_ACTIVITY_NO_ANIMATION.
                        activity.finish();
                        activity.overridePendingTransition(0, 0);
                        startActivity(intent);
                        if (todo != null) {
                            todo.run();
                        }
                        return true;
                    }
                });
            } else {
                pf.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(final android.preference.Preference preference) {
                        if (todo != null) {
                            todo.run();
                        }
                        return true;
                    }
                });
            }
            group.addPreference(pf);
        }
    }

    /**
     * Package-private, so only subclasses in this package can implement it. getHierarchy calls it
     * at most once per instance.
     */
    abstract PreferenceScreen createPreferenceHierarchy();
}
