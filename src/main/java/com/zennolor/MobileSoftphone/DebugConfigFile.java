/*
 * Loads optional debug settings from a fixed file at the root of external storage when the object
 * is built. isEnabled turns true as soon as the file exists, even if reading or parsing it then
 * fails. Lines are read in full first, then each non-blank line that is not a "//" comment is
 * split at its first '=' into a key and a value. The only key handled is "resolutions": a
 * comma-separated list of integers, each from 0 up to but not including the count given to the
 * constructor. getResolutions returns the parsed array, an empty array for an empty value, or null
 * when the key was never set or was rejected.
 */
package com.zennolor.MobileSoftphone;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.brarara.callcontroller.Configurations;

final class DebugConfigFile
{
    private static final String Tag = DebugConfigFile.class.getSimpleName();
    /**
     * Computed once, when the class loads.
     */
    private static final String DEBUG_CONFIG_FILE_PATH =
            Environment.getExternalStorageDirectory() + File.separator + "MobileSoftphoneSettings.conf";

    private Values mValues = new Values();
    private boolean mIsEnabled = false;
    /**
     * Exclusive upper bound for each resolution index.
     */
    private final int RESOLUTION_COUNT;

    private void trace(String log)
    {
        Configurations.trace(Tag, log);
    }

    //コンストラクタ
    DebugConfigFile(int resolutionCount)
    {
        trace("DebugConfigFile >>");

        trace("DebugConfigFile: This is in debug environment.");

        RESOLUTION_COUNT = resolutionCount;

        trace("DebugConfigFile: Check existing of the configuration file.");
        if (FileUtils.isExternalStorageReadable())
        {
            File file = new File(DEBUG_CONFIG_FILE_PATH);
            if (file.exists())
            {
                // Set before parsing, so an empty or malformed file still reports enabled.
                mIsEnabled = true;
                parseTexts(file);
            }
            else
            {
                trace("DebugConfigFile: The configuration file does not exist -> Skip");
            }
        }
        else
        {
            trace("DebugConfigFile: Cannot read External Memory -> Skip");
        }

        trace("DebugConfigFile <<");
    }

    boolean isEnabled()
    {
        return mIsEnabled;
    }

    //ファイル読み込み
    private void parseTexts(File file)
    {
        trace("parseTexts >>");
        List<String> texts = new ArrayList<>();
        try (BufferedReader buffer = new BufferedReader(new FileReader(file)))
        {
            String str;
            while ((str = buffer.readLine()) != null)
            {
                trace("parseTexts: data=" + str);
                texts.add(str);
            }

            if (texts.isEmpty())
            {
                Configurations.errorTrace(Tag, "parseTexts: Nothing in file");
            }
            else
            {
                parseValues(texts);
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            Configurations.errorTrace(Tag, "parseTexts: errors are in reading file.");
            // Read errors are always logged, but the stack trace is printed only when tracing is
            // on.
            if (Configurations.LogTrace)
            {
                e.printStackTrace();
            }
        }

        trace("parseTexts <<");
    }


    /*入力データの確認と変換*/
    private void parseValues(List<String> texts)
    {
        trace("parseValues >>");
        for (String line : texts)
        {
            trace("parseValues: line=" + line);

            if (line == null || line.trim().isEmpty())
            {
                trace("parseValues: line is empty -> skip");
                continue;
            }

            line = line.trim();
            if (line.startsWith("//"))
            {
                trace("parseValues: line is a comment -> skip");
                continue;
            }

            String key = "";
            int indexE = line.indexOf('=');
            // indexE > 0 rejects both a missing '=' and a line starting with '=', such as "=5"; a
            // key with any character other than a letter, digit or _ is rejected as well.
            if (indexE > 0)
            {
                key = line.substring(0, indexE).trim();
                for (char letter : key.toCharArray())
                {
                    if (!(Character.isLetterOrDigit(letter) || letter == '_'))
                    {
                        key = "";
                        break;
                    }
                }
            }

            if (key.isEmpty())
            {
                Configurations.errorTrace(Tag, "parseValues: Wrong syntax! Should be \"key=value\"." +
                        " In which, key contains only letters, digits or _");
                continue;
            }

            // Everything after the first '=' is the value, so later '=' signs stay part of it.
            String value = line.substring(indexE + 1);

            // Lines are applied in order, so a later resolutions line replaces an earlier one, and
            // a rejected one leaves null.
            updateValue(key, value.trim());
        }
        trace("parseValues <<");
    }


    private void updateValue(String key, String value)
    {
        trace("updateValue >>key=" + key + " value=" + value);
        switch (key)
        {
            case Key.RESOLUTIONS:
                if (value.isEmpty())
                {
                    mValues.resolutions = new int[0];
                    trace("updateValue: key[" + key + "] value[empty]");
                }
                else
                {
                    boolean isFine = true;
                    // Only digits and commas are allowed here, so signs and spaces inside the list
                    // fail, for example "1, 2".
                    for (char letter : value.toCharArray())
                    {
                        if (!(Character.isDigit(letter) || letter == ','))
                        {
                            isFine = false;

                            Configurations.errorTrace(Tag, "parseValues: Wrong syntax of value! Should contains digits or ','," +
                                    " each digit is a number that 0 < number < 4" +
                                    ". For example: 1,2");
                            break;
                        }
                    }

                    if (isFine)
                    {
                        // split drops trailing empty strings, so "1,2," gives [1,2]. An inner
                        // empty field, as in "1,,2", fails parseInt, becomes -1 and rejects the
                        // whole list.
                        String[] numbers = value.split("[,]");
                        mValues.resolutions = new int[numbers.length];
                        for (int i = 0; i < numbers.length; ++i)
                        {
                            try
                            {
                                mValues.resolutions[i] = Integer.parseInt(numbers[i]);
                            }
                            catch (NumberFormatException e)
                            {
                                mValues.resolutions[i] = -1;
                            }
                            // With a count of 3, "0,2" is kept, while "3" is out of range and sets
                            // the array to null.
                            if (mValues.resolutions[i] < 0 || mValues.resolutions[i] >= RESOLUTION_COUNT)
                            {
                                isFine = false;
                                mValues.resolutions = null;

                                Configurations.errorTrace(Tag, "parseValues: Wrong syntax of value! Should contains digits or ','," +
                                        " each digit is a number that 0 < number < 4" +
                                        ". For example: 1,2");
                                break;
                            }
                        }
                    }

                    if (isFine)
                    {
                        trace("updateValue: key[" + key + "] value" + Arrays.toString(mValues.resolutions));
                    }
                }
                break;

            default:
                Configurations.errorTrace(Tag, "updateValue: unsupported key!");
                break;
        }
        trace("updateValue <<");
    }

    int[] getResolutions()
    {
        if (mValues.resolutions == null)
        {
            // Only logs; callers still receive null and must handle it.
            Configurations.errorTrace(Tag, "getResolutions: resolutions is not configured");
        }
        return mValues.resolutions;
    }

    /////////////////////////////////////////////////////////////////////////////
    // Inner DataType
    /////////////////////////////////////////////////////////////////////////////

    // All keys in the file
    class Key
    {
        static final String RESOLUTIONS = "resolutions";
    }

    private class Values
    {
        int[] resolutions;
    }
}
