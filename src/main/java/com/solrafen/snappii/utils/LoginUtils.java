/*
 * Manages the signed-in user and checks credentials. loginUser and logout update the application's
 * user info and the credential provider. They also post a sticky UserInfoChanged event, so
 * subscribers that register later still receive the current user. logout does nothing when no user
 * is set. The validators return a localized message on failure and an empty string on success. The
 * two preference methods share one set of keys.
 */
package com.solrafen.snappii.utils;

import android.content.SharedPreferences;
import android.util.Patterns;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.UserCredentialsProvider;
import com.solrafen.snappii.config.UserLoginInfo;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class LoginUtils {

    public static void loginUser(UserLoginInfo loginInfo, String password) {
        SnappiiApplication.getInstance().setUserInfo(loginInfo);
        UserCredentialsProvider userCredentialsProvider = SnappiiApplication.getInstance().getAppModule().getUserCredentialsProvider();
        userCredentialsProvider.storeUserInfo(loginInfo);
        EventBus.getDefault().postSticky(new BusMessages.UserInfoChanged(loginInfo));
    }

    public static void logout() {
        if (SnappiiApplication.getInstance().getUserInfo() != null) {
            SnappiiApplication.getInstance().setUserInfo(null);
            UserCredentialsProvider userCredentialsProvider = SnappiiApplication.getInstance().getAppModule().getUserCredentialsProvider();
            userCredentialsProvider.clear();
            EventBus.getDefault().postSticky(new BusMessages.UserInfoChanged(UserLoginInfo.EMPTY_USER));
        }
    }



    public static boolean isSignUpEnabled() {
        // Sign-up counts as enabled only when the configured registration types contain the exact
        // string "general".
        return Arrays.asList(SnappiiApplication.getConfig().getRegistrationTypes()).contains("general");
    }

    public static String validateUserCredentials(String email, String username, String password, String verifyPassword) {
        // This check runs before the others, so a mismatch is reported even when the email is also
        // invalid; password must not be null, since equals is called on it.
        if(!password.equals(verifyPassword)){
            return Utils.getLocalString("verifyPasswordMessage", "Your new password is not equal verification password.");
        }
        return validateUserCredentials(email, username, password);
    }

    /**
     * The rules run in order and the first failure wins. For example, a password of "  1234567 "
     * passes the blank check, but its trimmed length is 7, under 8, so the length message is
     * returned.
     */
    public static String validateUserCredentials(String email, String username, String password) {
        boolean emailIsValid = Patterns.EMAIL_ADDRESS.matcher(email).matches();
        if (!emailIsValid) {
            return Utils.getLocalString("emailAddressNeededMessage");
        }
        if (username.trim().length() == 0) {
            return Utils.getLocalString("userNeededMessage");
        }
        if (password.trim().length() == 0) {
            return Utils.getLocalString("passwordNeededMessage");
        }
        if(password.trim().length() < 8) {
            return Utils.getLocalString("passwordLengthMessage");
        }
        return "";
    }

    /**
     * Any single whitespace character anywhere counts, including tabs and newlines; "pass word"
     * gives true, "password" false.
     */
    public static boolean hasSpaces(String password) {
        Pattern pattern = Pattern.compile("\\s");
        Matcher matcher = pattern.matcher(password);
        return matcher.find();
    }

    public static UserLoginInfo loginInfoFromPreferences(SharedPreferences userPreferences) {
        UserLoginInfo uinfo = new UserLoginInfo();

        // Missing keys fall back to "", to -1 for the id and to false for the external flag.
        uinfo.setEmail(userPreferences.getString("useremail", ""));
        uinfo.setId(userPreferences.getInt("userid", -1));
        uinfo.setName(userPreferences.getString("username", ""));
        uinfo.setMemberId(userPreferences.getString("memberid", ""));
        uinfo.setUserGuid(userPreferences.getString("userguid", ""));
        uinfo.setUserType(userPreferences.getString("usertype", ""));
        uinfo.setCompanyId(userPreferences.getString("companyId", ""));
        uinfo.setCompany(userPreferences.getString("company", ""));

        uinfo.setExternalSystemUser(userPreferences.getBoolean("externalSystemUser", false));

        // A blank email means signed out unless the user is marked external, in which case the
        // partly filled object is kept instead of the shared EMPTY_USER.
        if (StringUtils.isBlank(uinfo.getEmail()) && !uinfo.isExternalSystemUser()) {
            uinfo = UserLoginInfo.EMPTY_USER;
        }

        return uinfo;
    }

    public static void storeUserInfoToPreferences(SharedPreferences userInfoPreferences, UserLoginInfo loginInfo, String password) {
        SharedPreferences.Editor editor = userInfoPreferences.edit();
        // These are the keys loginInfoFromPreferences reads, plus "userpass", which that method
        // never reads back.
        editor.putString("username", loginInfo.getName());
        editor.putInt("userid", loginInfo.getId());
        editor.putString("useremail", loginInfo.getEmail());
        editor.putString("userpass", password);
        editor.putString("memberid", loginInfo.getMemberId());
        editor.putString("userguid", loginInfo.getUserGuid());
        editor.putString("usertype", loginInfo.getUserType());

        editor.putString("companyId", loginInfo.getCompanyId());
        editor.putString("company", loginInfo.getCompany());

        editor.putBoolean("externalSystemUser", false);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }
}
