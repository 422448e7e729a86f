/*
 * Holds the signed-in user's profile, training settings, theme and progress counters as static
 * fields shared across the app. It moves them between three forms: the default SharedPreferences,
 * a JSON object received from a server, and an OkHttp form body for upload. loadUser fills every
 * persisted field from preferences and only then sets canSave, so saveUser, which writes the same
 * keys back and commits, does nothing until a load has happened. loadUserFromJSON reads the same
 * key names that uploadUserBody sends, and booleans travel as 1 or 0 in both directions. Theme
 * helpers turn the theme name into a style resource and a set of colour resources, and animation
 * helpers convert between an animation resource id and the name that is stored or sent.
 */
package com.valdanex.davranis;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import okhttp3.FormBody;

import org.json.JSONObject;

/**
 * All state is static, so every screen reads and writes the same values and the process holds
 * exactly one user at a time.
 */
@SuppressWarnings("ALL")
public class User {

    // THEME THINGS
    public static boolean darkTheme = true;
    public static String currentTheme = "Teal"; // Yellow / DeepPurple / DeepBlue / Cyan / Green / Teal / Red / Grey
    /**
     * Colour resource ids for the current theme, darkest shade first; these initial teal values
     * and darkTheme true match what switchTheme("Teal") assigns, agreeing with the default
     * currentTheme.
     */
    public static int mainColor1 = R.color.teal_700,
            mainColor2 = R.color.teal_600,
            mainColor3 = R.color.teal_500;

    // PREFS KEYS
    public static final String PREF_KEY_PSEUDO = "preference_pseudo";
    /**
     * The PREF_KEY values are the keys loadUser reads and saveUser writes; the objective and
     * animation duration sit under their keys as strings, while the on/off settings are stored as
     * booleans.
     */
    public static final String PREF_KEY_FIRSTNAME = "preference_first_name";
    public static final String PREF_KEY_SECONDNAME = "preference_second_name";
    public static final String PREF_KEY_BORN = "preference_born";
    public static final String PREF_KEY_PHONE = "preference_phone";
    public static final String PREF_KEY_EMAIL = "preference_email";
    public static final String PREF_KEY_CITY = "preference_city";
    public static final String PREF_KEY_POSTALCODE = "preference_postalcode";
    public static final String PREF_KEY_ROAD = "preference_road";
    public static final String PREF_KEY_PASSWORD = "preference_password";
    public static final String PREF_KEY_OBJECTIF = "preference_objectifs";
    public static final String PREF_KEY_COMPLETEMODE = "preference_enablecompletemode";
    public static final String PREF_KEY_DAILYQUESTION = "preference_dailyquestion";
    public static final String PREF_KEY_SAVEDATAONLINE = "preference_enableonlinesave";
    public static final String PREF_KEY_MUTEPHONEONDRIVING = "preference_mutephoneonedriving";
    public static final String PREF_KEY_CARNETNUMBER = "preference_carnetnumber";
    public static final String PREF_KEY_INSCRIPTION = "preference_inscription";
    public static final String PREF_KEY_TRANSFORMATION = "preference_transformation";
    public static final String PREF_KEY_NEXTMEETING = "preference_nextmeeting";
    public static final String PREF_KEY_SCHOOLNAME = "preference_school_name";
    public static final String PREF_KEY_SCHOOLEMAIL = "preference_school_email";
    public static final String PREF_KEY_ENABLEANIMS = "preference_enableanimation";
    public static final String PREF_KEY_ANIMSDURATION = "preference_animationduration";
    public static final String PREF_KEY_ANIMATIONTYPE = "preference_animationtype";
    public static final String PREF_KEY_APPTHEME = "preference_theme";
    public static final String PREF_KEY_AVATAR = "preference_avatar";

    // SAVE KEYS
    public static final String SAVE_KEY_LASTCOMPLETEDWEEK = "save_lastcompletedweek";
    /**
     * The SAVE_KEY entries are persisted alongside the preferences, but uploadUserBody sends only
     * some of them: the cached friends, event fields, startup flag, online-save flag and avatar
     * flag stay on the device.
     */
    public static final String SAVE_KEY_LASTDROVEWEEK = "save_lastdroveweek";
    public static final String SAVE_KEY_LASTANSWEREDDAY = "save_lastansweredday";
    public static final String SAVE_KEY_CURRENTSERIE = "save_currentserie";
    public static final String SAVE_KEY_WEEKLYPOINTS = "save_weeklypoints";
    public static final String SAVE_KEY_TOTALPOINTS = "save_totalpoints";
    public static final String SAVE_KEY_CACHEDFRIENDS = "save_cachedfriends";
    public static final String SAVE_KEY_EVENTTITLE = "save_eventtitle";
    public static final String SAVE_KEY_EVENTDESC = "save_eventdesc";
    public static final String SAVE_KEY_EVENTEND = "save_eventend";
    public static final String SAVE_KEY_EVENTMALUSACTION = "save_eventmalusaction";
    public static final String SAVE_KEY_EVENTBONUSACTION = "save_eventbonusaction";
    public static final String SAVE_KEY_EVENTMALUSCOEF = "save_eventmaluscoef";
    public static final String SAVE_KEY_EVENTBONUSCOEF = "save_eventbonuscoef";
    public static final String SAVE_KEY_STARTUPCOMPLETE = "save_startupcomplete";
    public static final String SAVE_KEY_HASBEENSAVEDONLINE = "save_hasbeensavedonline";
    public static final String SAVE_KEY_NEEDTOUPDATEAVATAR = "save_needtoupdateavatar";
    public static final String SAVE_KEY_FBID = "save_facebookid";
    public static final String SAVE_KEY_HASWARNMUTEDPHONE = "save_haswarnmuttedphone";

    // USER INFOS
    public static String pseudo = "",
            firstName = "",
            secondName = "",
            bornDate = "01/01/2017",
            phone = "",
            email = "",
            city = "",
            postalCode = "",
            road = "",
            password = "password";

    // FORMATION INFOS
    public static int objectif = 30;
    public static boolean completeMode = true;
    public static boolean dailyQuestion = true;
    public static boolean saveDataOnline = true;
    public static boolean mutePhoneOnDriving = true;
    public static String carnetNumber = "";
    public static String inscriptionDate = "01/01/2017";
    public static String transformationDate = "";
    public static String nextMeeting = "";
    public static String schoolName = "";
    public static String schoolEmail = "";
    public static boolean enableAnimations = true;
    /**
     * Stays 500 only until a load: loadUser falls back to 1000 when the preference is missing, and
     * loadUserFromJSON gives 0 when the JSON lacks the key.
     */
    public static int animationDuration = 500;
    /**
     * Holds an anim resource id, not a name; the string form used for storage and upload comes
     * from animationType().
     */
    public static int animationType = R.anim.top_translate ;
    /**
     * Maps the current resource id back to its name: top_translate gives "translation", alpha_0to1
     * "fadein", apear_scale "popup", and any other id also "translation". saveUser and
     * uploadUserBody store this name and animationTypeInt reverses it, so alpha_0to1 round-trips
     * through "fadein" back to alpha_0to1.
     */
    public static String animationType() {
        String type;
        if (animationType == R.anim.top_translate)
            type = "translation";
        else if (animationType == R.anim.alpha_0to1)
            type = "fadein";
        else if (animationType == R.anim.apear_scale)
            type = "popup";
        else
            type = "translation";

        return type;
    }

    /**
     * Inverse of animationType(): turns a stored or received name into an anim resource id. An
     * empty string, which loadUser passes when nothing is stored and optString yields for a
     * missing key, falls to the default branch and gives top_translate.
     */
    public static int animationTypeInt(String string) {
        int type;
        // A switch on a String compares with equals, so matching is case-sensitive and "FadeIn"
        // takes the default branch; a null argument would throw NullPointerException.
        switch (string) {
            case "translation":
                type = R.anim.top_translate;
                break;
            case "fadein":
                type = R.anim.alpha_0to1;
                break;
            case "popup":
                type = R.anim.apear_scale;
                break;
            default:
                type = R.anim.top_translate;
                break;
        }

        return type;
    }

    // CUSTOMIZATION INFOS
    public static String profilePicture = "";

    // SAVE INFOS
    public static int lastCompletedWeek = -1;
    /**
     * -1 means no week or day recorded yet for the three last* counters, both here and as
     * loadUser's fallback, while the streak and point counters start at 0.
     */
    public static int lastDroveWeek = -1;
    public static int lastAnsweredDay = -1;
    public static int currentSerie = 0;
    public static int weeklyPoints = 0;
    public static int totalPoints = 0;

    /**
     * Neither saved to preferences nor read from JSON; only uploadUserBody sends it, through
     * String.valueOf of a double, so 12 goes out as "12.0".
     */
    public static double drove = 0;

    /**
     * Kept in preferences as a single string through Utility.stringToFriendsInfos and
     * Utility.friendsInfoToString; loadUserFromJSON and uploadUserBody leave it out.
     */
    public static ArrayList<FriendInfos> cachedFriends = new ArrayList<>();

    public static String eventTitle = "",
            eventDesc = "",
            eventEnd = "";
    /**
     * Both actions default to "add" here and in loadUser's fallback; only loadUser and saveUser
     * touch the event fields.
     */
    public static String eventMalusAction = "add";
    public static String eventBonusAction = "add";
    public static int eventMalusCoef = 0;
    public static int eventBonusCoef = 0;


    /**
     * Shortcut that selects the style without the AB suffix.
     */
    public static int themeToApply () {
        return themeToApply(false);
    }
    /**
     * Picks the style resource for currentTheme, with actionbar true selecting the AB variant:
     * "Cyan" with true gives CyanThemeAB, with false CyanTheme. Names are compared
     * case-sensitively, so "teal" or any unknown name falls to the last branch and yields a Yellow
     * style; the initial YellowThemeAB value is replaced on every path.
     */
    public static int themeToApply (boolean actionbar) {
        int theme = R.style.YellowThemeAB;

        if (currentTheme.equals("Yellow"))
            theme = !actionbar ? R.style.YellowTheme : R.style.YellowThemeAB;
        else if (currentTheme.equals("DeepPurple"))
            theme = !actionbar ? R.style.DeepPurpleTheme : R.style.DeepPurpleThemeAB;
        else if (currentTheme.equals("DeepBlue"))
            theme = !actionbar ? R.style.DeepBlueTheme : R.style.DeepBlueThemeAB;
        else if (currentTheme.equals("Cyan"))
            theme = !actionbar ? R.style.CyanTheme : R.style.CyanThemeAB;
        else if (currentTheme.equals("Teal"))
            theme = !actionbar ? R.style.TealTheme : R.style.TealThemeAB;
        else if (currentTheme.equals("Green"))
            theme = !actionbar ? R.style.GreenTheme : R.style.GreenThemeAB;
        else if (currentTheme.equals("Red"))
            theme = !actionbar ? R.style.RedTheme : R.style.RedThemeAB;
        else if (currentTheme.equals("Grey"))
            theme = !actionbar ? R.style.GreyTheme : R.style.GreyThemeAB;
        else
            theme = !actionbar ? R.style.YellowTheme : R.style.YellowThemeAB;

        return theme;
    }

    /**
     * Sets the theme name and the colours that go with it; Yellow and Green set darkTheme false,
     * the other six true. A name outside the eight listed changes currentTheme but leaves
     * darkTheme and the three colours as they were, while themeToApply would then return a Yellow
     * style. Nothing is persisted here; saveUser must run for the new name to be stored.
     */
    public static void switchTheme(String theme) {
        currentTheme = theme;

        // Each branch assigns three shades from darkest to lightest, for example Yellow uses 800,
        // 700 and 600 and Green 500, 400 and 300.
        if (currentTheme.equals("Yellow")) {
            darkTheme = false;
            mainColor1 = R.color.yellow_800;
            mainColor2 = R.color.yellow_700;
            mainColor3 = R.color.yellow_600;
        } else if (currentTheme.equals("DeepPurple")) {
            darkTheme = true;
            mainColor1 = R.color.deep_purple_600;
            mainColor2 = R.color.deep_purple_500;
            mainColor3 = R.color.deep_purple_400;
        } else if (currentTheme.equals("DeepBlue")) {
            darkTheme = true;
            mainColor1 = R.color.deep_blue_600;
            mainColor2 = R.color.deep_blue_500;
            mainColor3 = R.color.deep_blue_400;
        } else if (currentTheme.equals("Cyan")) {
            darkTheme = true;
            mainColor1 = R.color.cyan_700;
            mainColor2 = R.color.cyan_600;
            mainColor3 = R.color.cyan_500;
        } else if (currentTheme.equals("Teal")) {
            darkTheme = true;
            mainColor1 = R.color.teal_700;
            mainColor2 = R.color.teal_600;
            mainColor3 = R.color.teal_500;
        } else if (currentTheme.equals("Green")) {
            darkTheme = false;
            mainColor1 = R.color.green_500;
            mainColor2 = R.color.green_400;
            mainColor3 = R.color.green_300;
        } else if (currentTheme.equals("Red")) {
            darkTheme = true;
            mainColor1 = R.color.red_800;
            mainColor2 = R.color.red_700;
            mainColor3 = R.color.red_600;
        } else if (currentTheme.equals("Grey")) {
            darkTheme = true;
            mainColor1 = R.color.grey_700;
            mainColor2 = R.color.grey_600;
            mainColor3 = R.color.grey_500;
        }
    }


    /**
     * Persisted under the SAVE keys; startupComplete, hasBeenSavedOnline and needToUpdateAvatar
     * are neither set by the JSON loader nor sent by the upload body.
     */
    public static boolean startupComplete = false;
    public static boolean hasBeenSavedOnline = false;
    public static boolean needToUpdateAvatar = false;
    public static String facebookId = "";
    public static boolean hasWarnMutedPhone = false;

    /**
     * Gate for saveUser, false until loadUser has read every stored value, so a save issued before
     * loading cannot overwrite stored data with the initial field values. No method in this class
     * sets it back to false, and loadUserFromJSON does not set it.
     */
    public static boolean canSave = false;

    // Methods
    public static void loadUser(Context context) {
        // Reads the default shared preferences, the same file saveUser writes; each getter's
        // second argument is the value used when the key is absent.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // USER INFOS
        pseudo = prefs.getString(PREF_KEY_PSEUDO, "");
        firstName = prefs.getString(PREF_KEY_FIRSTNAME, "");
        secondName = prefs.getString(PREF_KEY_SECONDNAME, "");
        bornDate = prefs.getString(PREF_KEY_BORN, "01/01/2017");
        phone = prefs.getString(PREF_KEY_PHONE, "");
        email = prefs.getString(PREF_KEY_EMAIL, "");
        city = prefs.getString(PREF_KEY_CITY, "");
        postalCode = prefs.getString(PREF_KEY_POSTALCODE, "");
        road = prefs.getString(PREF_KEY_ROAD, "");
        // A missing password reads as an empty string, not the field's initial "password".
        password = prefs.getString(PREF_KEY_PASSWORD, "");

        // FROMATION INFOS
        objectif = Integer.parseInt(prefs.getString(PREF_KEY_OBJECTIF, "30"));
        dailyQuestion = prefs.getBoolean(PREF_KEY_DAILYQUESTION, true);
        completeMode = prefs.getBoolean(PREF_KEY_COMPLETEMODE, true);
        saveDataOnline = prefs.getBoolean(PREF_KEY_SAVEDATAONLINE, true);
        mutePhoneOnDriving = prefs.getBoolean(PREF_KEY_MUTEPHONEONDRIVING, true);
        carnetNumber = prefs.getString(PREF_KEY_CARNETNUMBER, "");
        inscriptionDate = prefs.getString(PREF_KEY_INSCRIPTION, "01/01/2017");
        transformationDate = prefs.getString(PREF_KEY_TRANSFORMATION, "");
        nextMeeting = prefs.getString(PREF_KEY_NEXTMEETING, "");
        schoolName = prefs.getString(PREF_KEY_SCHOOLNAME, "");
        schoolEmail = prefs.getString(PREF_KEY_SCHOOLEMAIL, "");
        enableAnimations = prefs.getBoolean(PREF_KEY_ENABLEANIMS, true);
        // The objective and the duration are stored as strings and parsed here; a stored value
        // that is not a whole number makes Integer.parseInt throw NumberFormatException, which
        // ends the load before canSave is set.
        animationDuration = Integer.parseInt(prefs.getString(PREF_KEY_ANIMSDURATION, "1000"));
        animationType = animationTypeInt(prefs.getString(PREF_KEY_ANIMATIONTYPE, ""));
        // Only the theme name is restored; darkTheme and the main colours keep their previous
        // values until switchTheme is called with this name.
        currentTheme = prefs.getString(PREF_KEY_APPTHEME, "Teal");

        // SAVE INFOS
        lastCompletedWeek = prefs.getInt(SAVE_KEY_LASTCOMPLETEDWEEK, -1);
        lastDroveWeek = prefs.getInt(SAVE_KEY_LASTDROVEWEEK, -1);
        lastAnsweredDay = prefs.getInt(SAVE_KEY_LASTANSWEREDDAY, -1);
        currentSerie = prefs.getInt(SAVE_KEY_CURRENTSERIE, 0);
        weeklyPoints = prefs.getInt(SAVE_KEY_WEEKLYPOINTS, 0);
        totalPoints = prefs.getInt(SAVE_KEY_TOTALPOINTS, 0);
        // An absent entry hands an empty string to the parser, and the result replaces the list
        // rather than merging into it.
        cachedFriends = Utility.stringToFriendsInfos(prefs.getString(SAVE_KEY_CACHEDFRIENDS, ""));
        eventTitle = prefs.getString(SAVE_KEY_EVENTTITLE, "");
        eventDesc = prefs.getString(SAVE_KEY_EVENTDESC, "");
        eventEnd = prefs.getString(SAVE_KEY_EVENTEND, "");
        eventMalusAction = prefs.getString(SAVE_KEY_EVENTMALUSACTION, "add");
        eventBonusAction = prefs.getString(SAVE_KEY_EVENTBONUSACTION, "add");
        eventMalusCoef = prefs.getInt(SAVE_KEY_EVENTMALUSCOEF, 0);
        eventBonusCoef = prefs.getInt(SAVE_KEY_EVENTBONUSCOEF, 0);
        startupComplete = prefs.getBoolean(SAVE_KEY_STARTUPCOMPLETE, false);
        hasBeenSavedOnline = prefs.getBoolean(SAVE_KEY_HASBEENSAVEDONLINE, false);
        needToUpdateAvatar = prefs.getBoolean(SAVE_KEY_NEEDTOUPDATEAVATAR, false);
        facebookId = prefs.getString(SAVE_KEY_FBID, "");
        hasWarnMutedPhone = prefs.getBoolean(SAVE_KEY_HASWARNMUTEDPHONE, false);

        // Set last so saveUser is enabled only after every field above has been read without an
        // exception.
        canSave = true;
    }

    /**
     * Overwrites profile, settings and stats from a JSON object whose keys mirror those sent by
     * uploadUserBody. optString returns an empty string and optInt 0 for a missing key, so an
     * absent last_completed_week becomes 0 rather than loadUser's -1, and an absent current_theme
     * leaves an empty name that themeToApply maps to Yellow. Nothing is written to storage;
     * saveUser keeps the values, and only once loadUser has run.
     */
    public static void loadUserFromJSON (JSONObject userObject) {
        // USER INFOS
        pseudo = userObject.optString("pseudo");
        firstName = userObject.optString("first_name");
        secondName = userObject.optString("second_name");
        bornDate = userObject.optString("born_date");
        phone = userObject.optString("phone");
        email = userObject.optString("email");
        city = userObject.optString("city");
        postalCode = userObject.optString("postal_code");
        road = userObject.optString("road");
        password = userObject.optString("password");

        // FORMATION INFOS
        objectif = userObject.optInt("objectifs");
        // Flags arrive as integers: 0 or a missing key gives false and any other number true,
        // mirroring the "1"/"0" strings sent on upload.
        completeMode = userObject.optInt("complete_mode") != 0;
        dailyQuestion = userObject.optInt("daily_question") != 0;
        saveDataOnline = userObject.optInt("save_data_online") != 0;
        mutePhoneOnDriving = userObject.optInt("mute_phone_on_drving") != 0;
        carnetNumber = userObject.optString("carnet_number");
        inscriptionDate = userObject.optString("inscription_date");
        transformationDate = userObject.optString("transformation_date");
        nextMeeting = userObject.optString("next_meeting");
        schoolName = userObject.optString("school_name");
        schoolEmail = userObject.optString("school_email");
        enableAnimations = userObject.optInt("enable_animations") != 0;
        animationDuration = userObject.optInt("animation_duration");
        animationType = animationTypeInt(userObject.optString("animation_type"));
        // As in loadUser, only the name changes; switchTheme is needed to refresh darkTheme and
        // the colours.
        currentTheme = userObject.optString("current_theme");

        // STATS
        lastCompletedWeek = userObject.optInt("last_completed_week");
        lastDroveWeek = userObject.optInt("last_drove_week");
        lastAnsweredDay = userObject.optInt("last_answered_day");
        currentSerie = userObject.optInt("current_serie");
        weeklyPoints = userObject.optInt("weekly_points");
        totalPoints = userObject.optInt("total_points");

        // SOCIAL
        facebookId = userObject.optString("fb_id");
        // cachedFriends, drove, the event fields and the device-only flags are left untouched by
        // this loader.
        hasWarnMutedPhone = userObject.optInt("has_warn_mute_phone_on_drving") != 0;
    }

    /**
     * Writes every persisted field to the default preferences and returns the result of commit, or
     * returns false without writing anything while canSave is still false.
     */
    public static boolean saveUser(Context context) {
        boolean saved = false;

        if (canSave) {
            // With readAgain false, each XML's defaults are applied only if they were not applied
            // before; the puts below then overwrite the same keys, so the current field values
            // win.
            PreferenceManager.setDefaultValues(context, R.xml.pref_user, false);
            PreferenceManager.setDefaultValues(context, R.xml.pref_formation, false);
            PreferenceManager.setDefaultValues(context, R.xml.pref_customization, false);

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

            editor.putString(PREF_KEY_PSEUDO, pseudo);
            editor.putString(PREF_KEY_FIRSTNAME, firstName);
            editor.putString(PREF_KEY_SECONDNAME, secondName);
            editor.putString(PREF_KEY_BORN, bornDate);
            editor.putString(PREF_KEY_PHONE, phone);
            editor.putString(PREF_KEY_EMAIL, email);
            editor.putString(PREF_KEY_CITY, city);
            editor.putString(PREF_KEY_POSTALCODE, postalCode);
            editor.putString(PREF_KEY_ROAD, road);
            editor.putString(PREF_KEY_PASSWORD, password);

            // FROMATION INFOS
            editor.putString(PREF_KEY_OBJECTIF, String.valueOf(objectif));
            editor.putBoolean(PREF_KEY_COMPLETEMODE, completeMode);
            editor.putBoolean(PREF_KEY_DAILYQUESTION, dailyQuestion);
            editor.putBoolean(PREF_KEY_SAVEDATAONLINE, saveDataOnline);
            editor.putBoolean(PREF_KEY_MUTEPHONEONDRIVING, mutePhoneOnDriving);
            editor.putString(PREF_KEY_CARNETNUMBER, carnetNumber);
            editor.putString(PREF_KEY_INSCRIPTION, inscriptionDate);
            editor.putString(PREF_KEY_TRANSFORMATION, transformationDate);
            editor.putString(PREF_KEY_NEXTMEETING, nextMeeting);
            editor.putString(PREF_KEY_SCHOOLNAME, schoolName);
            editor.putString(PREF_KEY_SCHOOLEMAIL, schoolEmail);
            editor.putBoolean(PREF_KEY_ENABLEANIMS, enableAnimations);
            // Stored as a string so that the Integer.parseInt in loadUser can read it back; a
            // duration of 500 is written as "500".
            editor.putString(PREF_KEY_ANIMSDURATION, String.valueOf(animationDuration));
            // The name rather than the resource id is stored, so animationTypeInt can rebuild the
            // id on the next load.
            editor.putString(PREF_KEY_ANIMATIONTYPE, animationType());
            editor.putString(PREF_KEY_APPTHEME, currentTheme);

            // SAVE INFOS
            editor.putInt(SAVE_KEY_LASTCOMPLETEDWEEK, lastCompletedWeek);
            editor.putInt(SAVE_KEY_LASTDROVEWEEK, lastDroveWeek);
            editor.putInt(SAVE_KEY_LASTANSWEREDDAY, lastAnsweredDay);
            editor.putInt(SAVE_KEY_CURRENTSERIE, currentSerie);
            editor.putInt(SAVE_KEY_WEEKLYPOINTS, weeklyPoints);
            editor.putInt(SAVE_KEY_TOTALPOINTS, totalPoints);
            // The friends list is flattened into one string, which loadUser turns back into a list
            // with Utility.stringToFriendsInfos.
            editor.putString(SAVE_KEY_CACHEDFRIENDS, Utility.friendsInfoToString(cachedFriends));
            editor.putString(SAVE_KEY_EVENTTITLE, eventTitle);
            editor.putString(SAVE_KEY_EVENTDESC, eventDesc);
            editor.putString(SAVE_KEY_EVENTEND, eventEnd);
            editor.putString(SAVE_KEY_EVENTMALUSACTION, eventMalusAction);
            editor.putString(SAVE_KEY_EVENTBONUSACTION, eventBonusAction);
            editor.putInt(SAVE_KEY_EVENTMALUSCOEF, eventMalusCoef);
            editor.putInt(SAVE_KEY_EVENTBONUSCOEF, eventBonusCoef);
            editor.putBoolean(SAVE_KEY_STARTUPCOMPLETE, startupComplete);
            editor.putBoolean(SAVE_KEY_HASBEENSAVEDONLINE, hasBeenSavedOnline);
            editor.putBoolean(SAVE_KEY_NEEDTOUPDATEAVATAR, needToUpdateAvatar);
            editor.putString(SAVE_KEY_FBID, facebookId);
            editor.putBoolean(SAVE_KEY_HASWARNMUTEDPHONE, hasWarnMutedPhone);

            // commit writes synchronously and reports whether the write succeeded, and that flag
            // becomes the method's result.
            saved = editor.commit();
        }

        return saved;
    }

    // Return a FormBody that cen be used to save all the user.
    public static FormBody uploadUserBody() {
        // Builds a form-encoded body with the same keys loadUserFromJSON reads, plus drove, which
        // only this method uses. Booleans become "1" or "0", integers their decimal text, and the
        // animation type its name through animationType(). For example, lastCompletedWeek -1 and
        // completeMode true go out as last_completed_week=-1 and complete_mode=1. The cached
        // friends, event fields and the startup, online-save and avatar flags are not included.
        return new FormBody.Builder()
                // User
                .add("pseudo", pseudo)
                .add("first_name", firstName)
                .add("second_name", secondName)
                .add("born_date", bornDate)
                .add("phone", phone)
                .add("email", email)
                .add("city", city)
                .add("postal_code", postalCode)
                .add("road", road)
                .add("password", password)

                // Formation
                .add("objectifs", String.valueOf(objectif))
                .add("complete_mode", completeMode ? "1" : "0")
                .add("daily_question", dailyQuestion ? "1" : "0")
                .add("save_data_online", saveDataOnline ? "1" : "0")
                .add("mute_phone_on_drving", mutePhoneOnDriving ? "1" : "0")
                .add("carnet_number", carnetNumber)
                .add("inscription_date", inscriptionDate)
                .add("transformation_date", transformationDate)
                .add("next_meeting", nextMeeting)
                .add("school_name", schoolName)
                .add("school_email", schoolEmail)
                .add("enable_animations", enableAnimations ? "1" : "0")
                .add("animation_duration", String.valueOf(animationDuration))
                .add("animation_type", animationType())
                .add("current_theme", currentTheme)

                // Stats
                .add("last_completed_week", String.valueOf(lastCompletedWeek))
                .add("last_drove_week", String.valueOf(lastDroveWeek))
                .add("last_answered_day", String.valueOf(lastAnsweredDay))
                .add("current_serie", String.valueOf(currentSerie))
                .add("weekly_points", String.valueOf(weeklyPoints))
                .add("total_points", String.valueOf(totalPoints))
                .add("drove", String.valueOf(drove))
                .add("fb_id", facebookId)
                .add("has_warn_mute_phone_on_drving", hasWarnMutedPhone ? "1" : "0")
                .build();
    }
}
