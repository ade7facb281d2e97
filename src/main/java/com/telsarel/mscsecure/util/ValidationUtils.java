package com.telsarel.mscsecure.util;

import android.util.DisplayMetrics;

import com.telsarel.mscsecure.model.SetupData;

import java.lang.reflect.Method;
import java.util.regex.Pattern;

/**
 * Contains static helper routines for validation of user data.
 */
public final class ValidationUtils
{
    /**
     * Stays null when the lookup fails, so any caller has to check for null before invoking it.
     */
    static private Method systemUiVisibilityMethod;

    static
    {
        try
        {
            Class<?> viewClass = Class.forName("android.view.View");
            systemUiVisibilityMethod = viewClass.getDeclaredMethod("setSystemUiVisibility", Integer.TYPE);
        }
        catch (NoSuchMethodException | ClassNotFoundException ignored)
        {
        }
    }

    /**
     * Checks if the given string looks like a valid e-mail address.
     * @param email Email string to check.
     * @return Returns true if valid, false otherwise
     */
    public static boolean isValidEmail(String email)
    {
        Pattern pattern = Pattern.compile("^[a-zA-Z0-9._'%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,6}$");
        return pattern.matcher(email).matches();
    }

    /**
     * Validates a password.
     * @param password Password to validate.
     * @return Returns true if valid, false otherwise.
     */
    public static boolean isValidPassword(String password)
    {
        // Only letters, digits and !#$^ are allowed, 6 to 16 characters. Any other symbol, such as
        // '@', rejects the whole password.
        Pattern pattern = Pattern.compile("^[a-zA-Z0-9!#$^]{6,16}$"); //Characters we accept
        return pattern.matcher(password).matches();
    }


    public static boolean isValidName(String s)
    {
        // The '+' needs at least one character, so an empty name is rejected.
        Pattern pattern = Pattern.compile("^([A-Za-z0-9 \\-])+$"); //Characters we accept
        return pattern.matcher(s).matches();
    }


    /**
     * Filters a string to keep only digits.
     * @param in Input string which may possibly contain non-digits.
     * @return Input string with all non-digit characters removed.
     */
    public static String digitsOnly(String in)
    {
        // For example, "(555) 123-4567" becomes "5551234567".
        return in.replaceAll("[^0-9]","");
    }

    /**
     * Applies pre-processing on a code string to make a user-entered
     * string more effectively checked against a neat valid value.
     * Specifically: Convert all letters to upper case and replace character O (oh)
     * by character 0 (zero)
     * @param in Input string to process.
     * @return Returns processed string.
     */
    public static String normalizeCode(String in)
    {
        // Upper-casing runs first so that a lower-case 'o' is also turned into '0': "ab0o" gives
        // "AB00".
        return in.toUpperCase().replace("O","0");

    }

    /**
     * Formats a MAC address string by adding colons every 2 characters.
     * @param mac MAC address as 12-character hex string (for example "000145ABCDEF").
     * @return Returns MAC address with added separators
     * (in the example above, this would return "00:01:45:AB:CD:EF").
     */
    public static String formatMacAddress(String mac)
    {
        String outMac = "";
        for (int i = 0; i < mac.length(); i += 2)
        {
            outMac += mac.substring(i, Math.min(i+2, mac.length()));
            // No colon after the last pair. An odd length leaves a single trailing character:
            // "ABC" gives "AB:C", and "" gives "".
            if (i < mac.length()-2) outMac += ":";
        }
        return outMac;
    }

    /**
     * Check if a string seems to be a valid MAC address.
     * Only checks the syntax of the string (12-char hex string),
     * but not the semantic (we do not check the specific allocation rules for
     * this address such as vendor code).
     * @param setupMode The setup mode used.
     * @param mac MAC address string to check.
     * @return Returns true if valid, false otherwise.
     */
    public static boolean isValidMacAddress(int setupMode, String mac)
    {
        // Both known modes accept the same 12-digit hex form. Any other mode is always rejected.
        if (setupMode==SetupData.DEVICE_TYPE_LOCK)
        {
            return mac.matches("^([0-9A-Fa-f]){12}$");
        }
        else if (setupMode==SetupData.DEVICE_TYPE_CAMERA)
        {
            return mac.matches("^([0-9A-Fa-f]){12}$");
        }
        else
        {
            return false;
        }
    }

    /**
     * Check if a string seems to be a valid CAM serial number.
     * Only checks the length and the characters of the string, depending on the setup mode.
     * @param setupMode The setup mode used.
     * @param serialNr Serial number string to check.
     * @return Returns true if valid, false otherwise.
     */
    public static boolean isValidSerialNumber(int setupMode, String serialNr)
    {
        if (setupMode==SetupData.DEVICE_TYPE_LOCK)
        {
            return serialNr.matches("^([0-9A-Za-z]){15}$");
        }
        else if (setupMode==SetupData.DEVICE_TYPE_CAMERA)
        {
            // Upper-cased first, so mixed case passes, but digits never do: exactly 12 letters.
            return serialNr.toUpperCase().matches("^([A-Z]){12}$");
        }
        else
        {
            return false;
        }
    }

    /**
     * Derives a good text size from display characteristics.
     * @param metrics DisplayMetrics to use for adapting size of texts to same relative size
     *                depending on the screen resolution.
     * @return Returns text size to use in sp.
     */
    public static int getScaledTextSize(DisplayMetrics metrics)
    {
        int preferredSizeSp = 24;
        // Clamped to 16..32 sp. At density 1.0 this gives 24, at 2.0 it gives 12, raised to 16,
        // and at 0.75 it gives 32.
        return Math.min(32, Math.max(16,
                Math.round(preferredSizeSp / metrics.density)));
    }

}
