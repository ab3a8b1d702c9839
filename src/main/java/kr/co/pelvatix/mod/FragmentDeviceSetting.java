/*
 * Builds a device settings screen from a preference resource and moves values between its widgets
 * and a DeviceConfig. onCreate loads the key list and looks up one Preference per key into
 * arrayPreference, and every other method reads that array by fixed position, so the key order in
 * entry_pref_key must match the casts used later (lists at 0-5 and 7-9, a switch at 6). SetConfig
 * must run after onCreate: it keeps two copies of the config and pushes its values into the
 * widgets. GetConfig later reads the widgets back into one of those copies. Summaries track the
 * selected entry both when values are set in code and when the user changes them through the
 * shared change listener.
 */
package kr.co.pelvatix.mod;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.Log;
import android.widget.EditText;

public class FragmentDeviceSetting extends PreferenceFragment {

    /**
     * Root screen of the loaded resource, used only to find preferences by key.
     */
    private PreferenceScreen mScreen;

    /**
     * Object that GetConfig fills from the widgets and returns; null until SetConfig runs, so
     * GetConfig must not be called before it.
     */
    private DeviceConfig mConfigNew;
    /**
     * Second DeviceConfig built in SetConfig; widget reads in GetConfig never write to it.
     */
    private DeviceConfig mConfigOrg;

    /**
     * Number of keys in entry_pref_key; -1 until onCreate sets it.
     */
    private int m_nArrayKeyCnt = -1;
    /**
     * Preference keys whose position defines each index of arrayPreference; the substrings
     * "list_", "edit_" and "switch_" in a key decide how that preference is read and written.
     */
    private String [] arrayStringKey = null;

    /**
     * Preference for the key at the same index; findPreference gives null for a key that is not on
     * the screen.
     */
    public Preference[] arrayPreference = null;

    /**
     * The resource must be loaded before getPreferenceScreen and findPreference can see the keys,
     * and InitActionListPreGeneral needs arrayStringKey and mScreen set first.
     */
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        addPreferencesFromResource(R.layout.device_setting_fragment);

        arrayStringKey = getResources().getStringArray(R.array.entry_pref_key);
        m_nArrayKeyCnt = arrayStringKey.length;
        mScreen = getPreferenceScreen();
        InitActionListPreGeneral();
    }
    /**
     * Fills arrayPreference, then replaces the entries of three list preferences with generated
     * numbers whose labels and values are the same strings.
     */
    private void InitActionListPreGeneral() {
        arrayPreference = new Preference[m_nArrayKeyCnt];
        for (int idx = 0; idx < m_nArrayKeyCnt; idx++) {
            arrayPreference[idx] = mScreen.findPreference(arrayStringKey[idx]);
        }

        //5
        ListPreference listpre = (ListPreference)arrayPreference[3];
        // Index 3 gets "1" to "5": i = 0 gives "1", i = 4 gives "5".
        String[] str_arr_number = new String[5];
        for(int i=0; i<str_arr_number.length; i++) {
            str_arr_number[i] = String.valueOf(i+1);
        }
        listpre.setEntries(str_arr_number);
        listpre.setEntryValues(str_arr_number);

        //100
        listpre = (ListPreference)arrayPreference[4];
        // Index 4 gets "1" to "100" in the same way.
        str_arr_number = new String[100];
        for(int i=0; i<str_arr_number.length; i++) {
            str_arr_number[i] = String.valueOf(i+1);
        }
        listpre.setEntries(str_arr_number);
        listpre.setEntryValues(str_arr_number);

        //100
        listpre = (ListPreference)arrayPreference[7];
        // Index 7 also gets "1" to "100".
        str_arr_number = new String[100];
        for(int i=0; i<str_arr_number.length; i++) {
            str_arr_number[i] = String.valueOf(i+1);
        }
        listpre.setEntries(str_arr_number);
        listpre.setEntryValues(str_arr_number);

        // Every key without "switch_" gets the listener, so switches keep their default behaviour
        // with no summary handling.
        for (int idx = 0; idx < m_nArrayKeyCnt; idx++)
        {
            if (!arrayStringKey[idx].contains("switch_")) {
                arrayPreference[idx].setOnPreferenceChangeListener(changeListner);
            }
        }
    }

    //현재 설정값 저장
    public void SetConfig(DeviceConfig config) {

        Log.e("DeviceSettingFrg", "SetData : ");

        // Each field gets its own DeviceConfig built from the argument, so later writes to
        // mConfigNew do not reach mConfigOrg.
        mConfigOrg = new DeviceConfig(config);
        mConfigNew = new DeviceConfig(config);

        // Widgets are filled from the argument itself.
        SetConfigData(config);
    }

    /**
     * Each call writes into and returns the same mConfigNew object. A preference of the wrong type
     * at an index throws ClassCastException, and a list value that is not a decimal integer makes
     * Integer.parseInt throw NumberFormatException.
     */
    public DeviceConfig GetConfig() {

        //GENERAL
        //trigger active mode
        ListPreference listpre = (ListPreference)arrayPreference[0];
        String strData = listpre.getValue();
        // parseBoolean yields true only for "true" in any case; any other value, null included,
        // gives false.
        mConfigNew.getGeneral().trigger_act_low = Boolean.parseBoolean(strData);

        listpre = (ListPreference)arrayPreference[1];
        strData = listpre.getValue();
        mConfigNew.getGeneral().mod_viewtype = strData;

        listpre = (ListPreference)arrayPreference[2];
        strData = listpre.getValue();
        mConfigNew.getGeneral().camera_mode = strData;

        //INFERENCE
        //알고리즘 실행 간격
        listpre = (ListPreference)arrayPreference[3];
        strData = listpre.getValue();
        // Values picked from this list are "1" to "5", so detect_timeout lands in 1..5.
        mConfigNew.getInference().detect_timeout = Integer.parseInt(strData);

        //알고리즘 임계치
        listpre = (ListPreference)arrayPreference[4];
        strData = listpre.getValue();
        // Values picked here are "1" to "100".
        mConfigNew.getInference().dl_threshold = Integer.parseInt(strData);

        listpre = (ListPreference)arrayPreference[5];
        strData = listpre.getValue();
        mConfigNew.getInference().detect_type = strData;

        //SOUND
        SwitchPreference switchpre = (SwitchPreference)arrayPreference[6];
        mConfigNew.getSound().use = switchpre.isChecked();

        listpre = (ListPreference)arrayPreference[7];
        strData = listpre.getValue();
        // Same 1..100 range as the threshold list.
        mConfigNew.getSound().sound_vol = Integer.parseInt(strData);

        listpre = (ListPreference)arrayPreference[8];
        strData = listpre.getValue();
        // Entries for indexes 8 and 9 come from the resource, so their values must parse as
        // integers.
        mConfigNew.getSound().sound_type1 = Integer.parseInt(strData);

        listpre = (ListPreference)arrayPreference[9];
        strData = listpre.getValue();
        mConfigNew.getSound().sound_type2 = Integer.parseInt(strData);

        return mConfigNew;
    }

    /**
     * Selects fixed values for every key except index 6, the switch; a value not among a list's
     * entry values leaves that list as it was.
     */
    private void DefaultListPreGeneral() {
        SetChangeItemByEntryValue(arrayStringKey[0], "false");
        SetChangeItemByEntryValue(arrayStringKey[1], "vertical.left");
        SetChangeItemByEntryValue(arrayStringKey[2], "720p30");

        SetChangeItemByEntryValue(arrayStringKey[3], "1");
        SetChangeItemByEntryValue(arrayStringKey[4], "10");
        SetChangeItemByEntryValue(arrayStringKey[5], "person");

        SetChangeItemByEntryValue(arrayStringKey[7], "20");
        SetChangeItemByEntryValue(arrayStringKey[8], "0");
        SetChangeItemByEntryValue(arrayStringKey[9], "1");
    }
    /**
     * Converts each field to a string and selects the matching entry value. A value absent from a
     * list's entries leaves its selection and summary unchanged: detect_timeout 7 gives "7", which
     * is not among "1" to "5".
     */
    private void SetConfigData(DeviceConfig config) {

        DeviceConfig.SubGeneral gen_data = config.getGeneral();
        DeviceConfig.SubInference inf_data = config.getInference();
        DeviceConfig.SubSound sou_data = config.getSound();

        //GENERAL
        SetChangeItemByEntryValue(arrayStringKey[0], String.valueOf(gen_data.trigger_act_low));
        SetChangeItemByEntryValue(arrayStringKey[1], String.valueOf(gen_data.mod_viewtype));
        SetChangeItemByEntryValue(arrayStringKey[2], String.valueOf(gen_data.camera_mode));

        //INFERENCE
        SetChangeItemByEntryValue(arrayStringKey[3], String.valueOf(inf_data.detect_timeout));
        SetChangeItemByEntryValue(arrayStringKey[4], String.valueOf(inf_data.dl_threshold));
        SetChangeItemByEntryValue(arrayStringKey[5], String.valueOf(inf_data.detect_type));

        //SOUND
        SetChangeItemByEntryValue(arrayStringKey[6], String.valueOf(sou_data.use));
        SetChangeItemByEntryValue(arrayStringKey[7], String.valueOf(sou_data.sound_vol));
        SetChangeItemByEntryValue(arrayStringKey[8], String.valueOf(sou_data.sound_type1));
        SetChangeItemByEntryValue(arrayStringKey[9], String.valueOf(sou_data.sound_type2));
    }

    /**
     * Selects a list entry by position. A negative index returns at once, an index at or past the
     * entry count changes nothing, and keys without "list_" are skipped.
     */
    private void SetChangeItemByIdx(String strKey, int nIdx) {
        if (nIdx < 0) {
            return;
        }

        for (int idx = 0; idx < m_nArrayKeyCnt; idx++) {

            if (arrayStringKey[idx].equals(strKey)) {
                if (strKey.contains("list_")) {
                    ListPreference listPreference = (ListPreference) arrayPreference[idx];
                    if (nIdx < listPreference.getEntries().length ) {
                        listPreference.setSummary(listPreference.getEntries()[nIdx]);
                        listPreference.setValueIndex(nIdx);
                    }
                    break;
                }
            }
        }
    }
    /**
     * Finds the key's index, then acts by key substring. "list_" is tested first, so a key holding
     * both substrings is treated as a list.
     */
    private void SetChangeItemByEntryValue(String strKey, String strEntryValue) {

        for (int idx = 0; idx < m_nArrayKeyCnt; idx++) {
            if (arrayStringKey[idx].equals(strKey)) {
                if (strKey.contains("list_")) {
                    ListPreference listPreference = (ListPreference) arrayPreference[idx];
                    // The loop bound comes from getEntries, so entries and entry values must have
                    // equal length; if nothing matches, selection and summary stay as they were.
                    int values_length = listPreference.getEntries().length;
                    int i = 0;
                    for (i = 0; i < values_length; i++) {
                        String retStr = listPreference.getEntryValues()[i].toString();
                        if (strEntryValue.equals(retStr)) {
                            listPreference.setSummary(listPreference.getEntries()[i]);
                            listPreference.setValueIndex(i);
                            break;
                        }
                    }
                    break;
                }
                else if (strKey.contains("edit_")) {
                    EditTextPreference editTextPreference = (EditTextPreference) arrayPreference[idx];
                    // Sets the default value and summary rather than calling setText.
                    editTextPreference.setDefaultValue(strEntryValue);
                    editTextPreference.setSummary(strEntryValue);
                }
                else if (strKey.contains("switch_")) {
                    SwitchPreference switchPreference = (SwitchPreference) arrayPreference[idx];
                    boolean b = Boolean.parseBoolean(strEntryValue);

                    switchPreference.setChecked(b);
                }
                // Only the first key equal to strKey is handled.
                break;
            }
        }
    }

    /**
     * Finds the changed preference by identity in arrayPreference and refreshes its summary.
     * Returning true lets the preference store newValue; false rejects the change for a preference
     * outside the array or a key matching neither branch.
     */
    Preference.OnPreferenceChangeListener changeListner = new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            // List and edit preferences deliver string values, so the cast holds for every
            // preference this listener is attached to.
            String strEntry = (String) newValue;

            for (int idx = 0; idx < m_nArrayKeyCnt; idx++) {
                if (preference == arrayPreference[idx]) {
                    if (arrayStringKey[idx].contains("list_")) {
                        ListPreference listPreference = (ListPreference) preference;
                        int index = listPreference.findIndexOfValue(strEntry);
                        // findIndexOfValue gives -1 for a value that is not an entry value, and
                        // the summary then becomes null.
                        CharSequence str = index >= 0 ? listPreference.getEntries()[index] : null;

                        listPreference.setSummary(str);
                        listPreference.setValueIndex(index);
                        return true;
                    }
                    else if (arrayStringKey[idx].contains("edit_")) {
                        EditTextPreference editTextPreference = (EditTextPreference)preference;
                        EditText editText = editTextPreference.getEditText();

                        Log.e("DeviceSetting", "Edit value : " + editText.getText());
                        // The summary is taken from the dialog's EditText, which holds the text
                        // just typed.
                        editTextPreference.setSummary(editText.getText());
                        return true;
                    }
                }
            }
            return false;
        }
    };

    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
