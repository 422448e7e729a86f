/*
 * Walks a first-run user through a chain of AlertDialogs that either register a new account or
 * restore an existing one from the server. start() asks for the carnet number, and CheckUserNumber
 * probes the server in the background: an unknown number leads through the pseudo, email, names,
 * password and objective dialogs, while a known one leads to password confirmation or, if the
 * server demands it, a new password, followed by downloadOnlineUserDb. Each step stores what it
 * collected in static User fields and opens the next dialog from its OK handler, so the order of
 * steps is enforced only by these callbacks, and every Cancel button returns to start(). A failing
 * number check or download shows a toast and restarts from start().
 */
package com.valdanex.davranis;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

import okhttp3.OkHttpClient;

/**
 * Clase permettant de guider l'utilisateur lors du premier demarrage.
 * @Usage:
 * StartupGuide startupGuide = new StartupGuide(this);
 * startupGuide.start();
**/
public class StartupGuide {
    /**
     * Owner of every dialog, toast and resource lookup; the objective and download steps cast it
     * to MainActivity, so it must be that activity for those steps to work.
     */
    private Context mContext = null;
    /**
     * One client reused by all Utility calls that talk to the server; the HEAD probe in
     * CheckUserNumber uses HttpURLConnection instead.
     */
    private OkHttpClient mClient = null;

    public StartupGuide(Context context) {
        mContext = context;
        mClient = new OkHttpClient();
    }

    /**
     * La premiere fenetre pour entrer son numero de carnet.
     */
    public void start() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        final EditText editCarnet = new EditText(mContext);

        // Prefilled from User.carnetNumber; the number typed here is only passed on to
        // CheckUserNumber and is not written back to User until setupPassword stores it for a new
        // account.
        editCarnet.setText(User.carnetNumber);

        builder.setTitle(R.string.str_title_welcome);
        builder.setMessage(R.string.str_startup_carnet);
        builder.setView(editCarnet);
        // Not cancelable and without a Cancel button, so OK is the only way out, and it always
        // starts a server check, even for an empty entry.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.str_btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Runs in the background; this dialog closes at once and CheckUserNumber picks the
                // next dialog in its onPostExecute.
                new CheckUserNumber().execute(editCarnet.getText().toString());
            }
        });

        builder.show();
    }

    /**
     * Demande le pseudo de l'utilisateur.
     * @param carnetNumber
     */
    public void setupPseudo(final String carnetNumber) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        final EditText editPseudo = new EditText(mContext);

        editPseudo.setHint(R.string.str_hint_pseudo);

        builder.setTitle(R.string.str_title_pseudo);
        builder.setMessage(R.string.str_pseudo);
        builder.setView(editPseudo);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.str_btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String pseudo = editPseudo.getText().toString();
                // An empty pseudo opens this same dialog again with the same carnet number instead
                // of advancing; the new dialog has a fresh, empty field.
                if (pseudo.isEmpty()) {
                    Utility.inform(mContext, R.string.str_pseudocantbeempty, Toast.LENGTH_SHORT);
                    setupPseudo(carnetNumber);
                } else {
                    // Stored at once, so the value stays in User even if a later step is
                    // cancelled.
                    User.pseudo = pseudo;
                    setupEmail(carnetNumber);
                }
            }
        });
        builder.setNegativeButton(R.string.str_btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancel drops back to the carnet number dialog; User fields set by earlier steps
                // are kept, not cleared.
                dialog.cancel();
                start();
            }
        });

        builder.show();

    }


    /**
     * Demande l'email de l'utilisateur.
     * @param carnetNumber
     */
    public void setupEmail(final String carnetNumber) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        final EditText editEmail = new EditText(mContext);

        // The input type only shapes the keyboard; the handler below checks for emptiness, not for
        // a valid address.
        editEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        editEmail.setHint(R.string.str_hint_email);

        builder.setTitle(R.string.str_title_email);
        builder.setMessage(R.string.str_email);
        builder.setView(editEmail);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.str_btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String email = editEmail.getText().toString();
                if (email.isEmpty())  {
                    Utility.inform(mContext, R.string.str_email_cantbeempty, Toast.LENGTH_SHORT);
                    setupEmail(carnetNumber);
                } else {
                    // Kept in User before the names step, like the pseudo.
                    User.email = email;
                    setupNames(carnetNumber);
                }
            }
        });
        builder.setNegativeButton(R.string.str_btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Same Cancel behaviour as the pseudo step: back to start() with earlier values
                // left in User.
                dialog.cancel();
                start();
            }
        });

        builder.show();
    }

    /**
     * Demande les noms et prenom de l'utilisateur.
     * @param carnetNumber
     */
    public void setupNames(final String carnetNumber) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        final EditText editFirstName = new EditText(mContext);
        final EditText editSecondName = new EditText(mContext);
        LinearLayout layout = new LinearLayout(mContext);

        editFirstName.setHint(R.string.str_hint_firstname);
        editSecondName.setHint(R.string.str_hint_secondname);

        layout.addView(editFirstName, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(editSecondName, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Needed to stack the two fields, since a LinearLayout is horizontal by default.
        layout.setOrientation(LinearLayout.VERTICAL);

        builder.setTitle(R.string.str_title_names);
        builder.setMessage(R.string.str_names);
        builder.setView(layout);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.str_btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String firstName = editFirstName.getText().toString();
                String secondName = editSecondName.getText().toString();
                // Both names are required; if either is empty a new dialog asks for both again, so
                // text typed in the other field is lost.
                if (firstName.isEmpty() || secondName.isEmpty())  {
                    Utility.inform(mContext, R.string.str_namescantbeempty, Toast.LENGTH_SHORT);
                    setupNames(carnetNumber);
                } else {
                    User.firstName = firstName;
                    User.secondName = secondName;
                    // false selects the new-account path, so setupPassword stores the password and
                    // moves on to the objective instead of downloading.
                    setupPassword(carnetNumber, false);
                }
            }
        });
        builder.setNegativeButton(R.string.str_btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                start();
            }
        });

        builder.show();
    }

    /**
     * Asks a returning user for the password and checks it against validPassword, which
     * CheckUserNumber fetched into User.password; the entry is hashed with Utility.sha1 before
     * comparing, so validPassword must be in that same hashed form for a match to be possible.
     */
    public void confirmPassword(final String carnetNumber, final String validPassword) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        final EditText editPassword = new EditText(mContext);

        editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        editPassword.setHint(R.string.str_pswd_pswd);

        builder.setTitle(R.string.str_pswd_pswd);
        builder.setMessage(R.string.str_pswd_enter);
        builder.setView(editPassword);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.str_btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // An empty entry re-opens this dialog without hashing anything.
                if (editPassword.getText().toString().isEmpty()) {
                    Utility.inform(mContext, R.string.str_pswd_cantbeempty, Toast.LENGTH_SHORT);
                    dialog.cancel();
                    confirmPassword(carnetNumber, validPassword);
                } else {
                    String password = "password";
                    try {
                        password = Utility.sha1(editPassword.getText().toString());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                    // A wrong password re-opens the dialog with the same expected hash; there is
                    // no limit on attempts.
                    if (!password.equals(validPassword)) {
                        Utility.inform(mContext, R.string.str_pswd_incorect, Toast.LENGTH_SHORT);
                        dialog.cancel();
                        confirmPassword(carnetNumber, validPassword);
                    } else {
                        // On a match the hash, not the typed text, is passed on and later saved as
                        // User.password.
                        downloadOnlineUserDb(carnetNumber, password);
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.str_btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                start();
            }
        });
        // The forgotten-password button switches to the email dialog for the same carnet number.
        builder.setNeutralButton(R.string.str_btn_forgottenpassword, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                resetPassword(carnetNumber);
            }
        });

        builder.show();
    }

    /**
     * Demande le mot de passe de l'utilisateur et sa confirmation.
     * @param carnetNumber
     */
    public void setupPassword(final String carnetNumber, final boolean reset) {
        // reset is true when the server requires a new password for an existing account: the new
        // hash then goes straight to downloadOnlineUserDb. false is the new-account path, which
        // stores the hash and the carnet number in User and continues to the objective.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        final EditText editPassword = new EditText(mContext);
        final EditText editConfirmPassword = new EditText(mContext);
        LinearLayout layout = new LinearLayout(mContext);

        editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        editConfirmPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        editPassword.setHint(R.string.str_pswd_pswd);
        editConfirmPassword.setHint(R.string.str_pswd_confirmation);


        layout.addView(editPassword, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(editConfirmPassword, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);

        builder.setTitle(R.string.str_pswd_pswd);
        builder.setMessage(R.string.str_pswd_choose);
        builder.setView(layout);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.str_btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Both fields must be filled; otherwise the same dialog is shown again with the
                // same reset flag.
                if (editPassword.getText().toString().isEmpty() || editConfirmPassword.getText().toString().isEmpty())  {
                    Utility.inform(mContext, R.string.str_pswd_cantbeempty, Toast.LENGTH_SHORT);
                    dialog.cancel();
                    setupPassword(carnetNumber, reset);
                } else {
                    // The two defaults differ, so if hashing throws before both hashes are
                    // computed the entries are treated as not matching.
                    String password = "password";
                    String confirmationPassword = "confirmation";
                    try {
                        password = Utility.sha1(editPassword.getText().toString());
                        confirmationPassword = Utility.sha1(editConfirmPassword.getText().toString());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                    // Compares the hashes; equal hashes from Utility.sha1 stand for equal typed
                    // passwords.
                    if (!password.equals(confirmationPassword)) {
                        Utility.inform(mContext, R.string.str_pswd_notmatchconfirmation, Toast.LENGTH_SHORT);
                        dialog.cancel();
                        setupPassword(carnetNumber, reset);
                    } else {
                        if (reset)
                            downloadOnlineUserDb(carnetNumber, password);
                        else {
                            // Only the hash is kept, and this is where the carnet number is first
                            // written to User.
                            User.password = password;
                            User.carnetNumber = carnetNumber;
                            setStartupObjectif(password);
                        }
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.str_btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                start();
            }
        });

        builder.show();
    }

    /**
     * Asks for the account's email and sends it with the carnet number in the background;
     * SendResetPasswordRequest then either returns to start() or opens this dialog again.
     */
    public void resetPassword(final String carnetNumber) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        final EditText editEmail = new EditText(mContext);

        editEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        editEmail.setHint(R.string.str_hint_email);

        builder.setTitle(R.string.str_title_email);
        builder.setMessage(R.string.str_email);
        builder.setView(editEmail);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.str_btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The email is sent as typed, with no emptiness check in this dialog.
                new SendResetPasswordRequest().execute(carnetNumber, editEmail.getText().toString());
            }
        });
        builder.setNegativeButton(R.string.str_btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                start();
            }
        });

        builder.show();
    }

    /**
     * Demande au nouvel utilisateur sont objectif
     * @param password
     */
    public void setStartupObjectif(final String password) {
        // Titles and values are parallel string arrays: the spinner lists the titles and the OK
        // handler reads the value at the same position, so both arrays must keep the same order
        // and length.
        List<String> list = new ArrayList<String>();

        String[] values = mContext.getResources().getStringArray(R.array.str_objectifs_titles);
        for (int i=0; i<values.length; i++)
            list.add(values[i]);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mContext,
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        final Spinner spinner = new Spinner(mContext);
        spinner.setAdapter(dataAdapter);
        // Preselects the entry whose title equals str_objectif_30; indexOf returns -1 if that
        // title is not in the array.
        spinner.setSelection(list.indexOf(mContext.getString(R.string.str_objectif_30)));



        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setTitle(R.string.str_title_objectif);
        builder.setMessage(R.string.str_startup_objectif);
        builder.setView(spinner);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.str_btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Example: with the third title selected, position 2 is read from the values array
                // and parsed; a value that is not an integer makes Integer.parseInt throw
                // NumberFormatException.
                User.objectif = Integer.parseInt(mContext.getResources().getStringArray(R.array.str_objectifs_values)[spinner.getSelectedItemPosition()]);
                // Finishing this dialog ends registration: the flag is set and User saved before
                // MainActivity's options menu is invalidated.
                User.startupComplete = true;
                User.saveUser(mContext);
                ((MainActivity)mContext).supportInvalidateOptionsMenu();
            }
        });

        builder.show();
    }

    /**
     * Recupere les informations de l'utilisateur en ligne, telecharge sa base
     * de donnees puis la dechiffre avec le mot de passe de la sauvegarde.
     */
    private void downloadOnlineUserDb(final String carnetNumber, final String password) {
        // Indeterminate because no progress is reported; onPostExecute dismisses it on both
        // outcomes.
        final ProgressDialog progress = ProgressDialog.show(mContext, "Chargement",
                "Récupération des données...", true);

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... args) {
                try {
                    // User is filled from the server's JSON before the file is fetched, so those
                    // fields stay loaded even if the download then fails.
                    JSONObject userInfo = Utility.getOnlineUserInfo(mClient, carnetNumber);
                    User.loadUserFromJSON(userInfo);
                    ContextWrapper cw = new ContextWrapper(mContext);
                    // App-private directory; the downloaded bytes go into this file, whose path is
                    // then handed to decryptDatabase.
                    File drivedDir = cw.getDir("drivedDir", Context.MODE_PRIVATE);
                    File encryptedDB = new File(drivedDir, "decryptedDB");

                    // The same URL that CheckUserNumber probed with HEAD.
                    URL url = new URL(Utility.getServer() + "files/" + carnetNumber);
                    InputStream in = url.openStream();
                    DataInputStream dis = new DataInputStream(in);

                    byte[] buffer = new byte[1024];
                    int length;
                    FileOutputStream fos = new FileOutputStream(encryptedDB);
                    // read returns -1 at end of stream, which ends the loop; each chunk of up to
                    // 1024 bytes is written as it arrives.
                    while ((length = dis.read(buffer))>0) {
                        fos.write(buffer, 0, length);
                    }
                    fos.close();
                    dis.close();

                    // The key comes from the password field of the downloaded user info, not from
                    // this method's password argument.
                    Utility.decryptDatabase(encryptedDB.getAbsolutePath(), userInfo.optString("password"));
                    return true;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (NoSuchPaddingException e) {
                    e.printStackTrace();
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                }

                // Reached after any of the caught exceptions, which onPostExecute treats as a
                // failed restore.
                return false;
            }

            @Override
            protected void onPostExecute(Boolean restored) {
                progress.dismiss();
                // Without the journeys the first run is not complete: it starts again
                if (!restored) {
                    Utility.inform(mContext, R.string.str_startup_error, Toast.LENGTH_SHORT);
                    start();
                    return;
                }
                // Only reached on success; the password argument, either the confirmed hash or the
                // newly chosen one, becomes User.password before saving.
                User.startupComplete = true;
                User.hasBeenSavedOnline = true;
                User.password = password;
                User.saveUser(mContext);
                // A new MainActivity is started and the current one, which mContext must be, is
                // finished.
                mContext.startActivity(new Intent(mContext, MainActivity.class));
                ((MainActivity)mContext).finish();
            }
        };

        task.execute();

    }


    /**
     * Decides which branch a carnet number takes and returns it as a string: empty for an unknown
     * number, "error", "reset" or "restore".
     */
    private class CheckUserNumber extends AsyncTask<String, Void, String> {

        private ProgressDialog mProgressDialog = null;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask runs the two in that
         * order.
         */
        private String mCarnetNumber = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = ProgressDialog.show(mContext, "Chargement",
                    "Analyse du numéro de carnet...", true);
        }

        @Override
        protected String doInBackground(String... params) {

            mCarnetNumber = params[0];
            boolean exists = false;
            try {
                // setFollowRedirects is static and applies to every HttpURLConnection in the
                // process; here a redirect is not followed and, not being 200, counts as no
                // existing file.
                HttpURLConnection.setFollowRedirects(false);
                HttpURLConnection con =  (HttpURLConnection) new URL(Utility.getServer() + "files/" + mCarnetNumber).openConnection();
                con.setRequestMethod("HEAD");
                // Only HTTP 200 counts as existing; for example a 404 leaves exists false, the
                // result stays empty and the new-user dialogs follow.
                exists = (con.getResponseCode() == HttpURLConnection.HTTP_OK);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure to reach the server is reported as "error" before the account checks
                // run.
                return "error";
            }

            String result = "";

            if (exists) {
                try {
                    if (Utility.isUserNeedToResetPassword(mClient, mCarnetNumber)) {
                        result = "reset";
                    } else  {
                        // Stored in User.password so onPostExecute can pass it to confirmPassword
                        // as the expected hash.
                        String password = Utility.getOnlineUserPassword(mClient, mCarnetNumber);
                        User.password = password;
                        result = "restore";
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    result = "error";
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(final String result) {
            mProgressDialog.dismiss();
            // An empty result means no file on the server, so registration starts with the pseudo.
            if (result.isEmpty()) {
                setupPseudo(mCarnetNumber);
            } else if (result.equals("error")) {
                // The server could not tell whether this carnet number exists: ask it again
                Utility.inform(mContext, R.string.str_startup_error, Toast.LENGTH_SHORT);
                start();
            } else if (result.equals("reset")) {
                // The server wants a new password: setupPassword with reset true leads to the
                // download rather than to registration.
                setupPassword(mCarnetNumber, true);
            } else {
                confirmPassword(mCarnetNumber, User.password);
            }
        }
    }

    /**
     * Sends the carnet number and email to the server; the text of the reply decides what follows.
     */
    private class SendResetPasswordRequest extends AsyncTask<String, Void, String> {

        private String mCarnetNumber;

        @Override
        protected String doInBackground(String... params) {

            mCarnetNumber = params[0];
            String email = params[1];
            // Stays empty when the request throws IOException, which onPostExecute then treats as
            // failure because it does not contain "success".
            String result = "";
            try {
                result = Utility.sendResetPasswordRequest(mClient, mCarnetNumber, email);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(final String result) {
            // Any reply containing the substring "success" counts as success; anything else shows
            // an error and asks for the email again.
            if (!result.contains("success")) {
                Utility.inform(mContext, R.string.str_email_error, Toast.LENGTH_SHORT);
                resetPassword(mCarnetNumber);
            } else {
                Utility.inform(mContext, R.string.str_email_consult, Toast.LENGTH_SHORT);
                // After a successful request the user starts over from the carnet number dialog.
                start();
            }
        }
    }
}
