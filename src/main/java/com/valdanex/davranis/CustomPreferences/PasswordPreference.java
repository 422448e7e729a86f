/*
 * A password-change preference that works in two dialog steps and never shows the stored value.
 * onCreateDialogView builds a masked field for the current password. onDialogClosed hashes that
 * entry with Utility.sha1 and compares it with the string saved under "preference_password" in the
 * default shared preferences. On a match, setupPassword opens a second dialog with a password
 * field and a confirmation field, and PositiveClickListener either persists the new hash or
 * reopens that dialog. The picker field is shared state: onDialogClosed reads it, so it relies on
 * onCreateDialogView having run first for the same dialog.
 */
package com.valdanex.davranis.CustomPreferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valdanex.davranis.R;
import com.valdanex.davranis.Utility;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/*
 * This is a password to change password! Will not display the password
 * On preference click, ask old password. When validated, we let them choose a new password.
*/

public class PasswordPreference extends DialogPreference
{
            /**
             * Holds only the masked text or null, so the real summary never reaches the preference
             * screen.
             */
            private CharSequence mSummary;
            /**
             * Stays null until onCreateDialogView runs; each time the first dialog opens, a new
             * field replaces it.
             */
            private EditText picker = null;

            public PasswordPreference(final Context context, final AttributeSet attrs)
            {
                        super(context, attrs);
                        // These labels are literal strings, while the second dialog takes its
                        // labels from resources.
                        setPositiveButtonText("Set");
                        setNegativeButtonText("Cancel");
            }

            @Override
            protected View onCreateDialogView()
            {
                        picker = new EditText(getContext());
                        // The password variation plus the transformation method keep typed
                        // characters hidden as dots.
                        picker.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        picker.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        picker.setHint(R.string.str_pswd_pswd);
                        return picker;
            }

            @Override
            protected void onDialogClosed(boolean positiveResult)
            {
                        super.onDialogClosed(positiveResult);

                        // Verification runs only when the Set button closed the dialog; Cancel or
                        // dismissal does nothing beyond the superclass handling.
                        if (positiveResult) // positive button pressed
                        {
                                    String newValue = picker.getText().toString(); // new value
                                    String oldValue = "";
                                    try {
                                                // If hashing throws, the exception is only printed,
                                                // and newValue stays the plain text that is then
                                                // compared with the stored string.
                                                newValue = Utility.sha1(newValue);
                                    } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                    } catch (NoSuchAlgorithmException e) {
                                                e.printStackTrace();
                                    }
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                                    // A missing entry reads as "", and the comparison below is
                                    // made against that.
                                    oldValue = prefs.getString("preference_password", "");   // Read saved string

                                    if (newValue.equals(oldValue))
                                    {
                                                // The empty string is passed unchanged through
                                                // PositiveClickListener into every reopened dialog;
                                                // nothing reads it except the next setupPassword
                                                // call.
                                                setupPassword("");
                                    }
                                    else
                                    {
                                                // A wrong current password ends the flow here: only
                                                // a toast appears, and no second dialog opens.
                                                Toast.makeText(getContext(), R.string.str_pswd_incorect, Toast.LENGTH_LONG).show();
                                    }
                        }
            }

            @Override
            public CharSequence getSummary()
            {
                        // Returns the masked text or null, never the saved hash.
                        return mSummary;
            }

            @Override
            public void setSummary(CharSequence summary)
            {
                        // we override this method and never store the real summary
                        if ((summary == null && mSummary != null) || (summary != null && !summary.equals(mSummary)))
                        {
                                    // For example, when mSummary is null, setSummary("abc") stores
                                    // "********" and notifies. A later setSummary("abc") notifies
                                    // again, because "abc" differs from "********".
                                    // setSummary(null) while masked also stores "********", so
                                    // null never clears the summary.
                                    mSummary = "********"; // and finally set a masked summary
                                    // Tells the preference hierarchy to redraw, so the masked
                                    // summary appears.
                                    notifyChanged();
                        }
            }



            /**
             * Builds the second dialog in code: two masked fields stacked vertically inside a
             * LinearLayout.
             */
            private void setupPassword(final String oldPassword)
            {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        final EditText password = new EditText(getContext());
                        final EditText passwordConfirmation = new EditText(getContext());
                        final LinearLayout layout = new LinearLayout(getContext());
                        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        passwordConfirmation.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        passwordConfirmation.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        password.setHint(R.string.str_pswd_pswd);
                        passwordConfirmation.setHint(R.string.str_pswd_confirmation);
                        layout.addView(password, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        layout.addView(passwordConfirmation, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        layout.setOrientation(LinearLayout.VERTICAL);
                        builder.setTitle(R.string.str_pswd_pswd);
                        builder.setMessage(R.string.str_pswd_choose);
                        builder.setView(layout);
                        // The dialog cannot be closed with back or by touching outside, so only OK
                        // or Cancel ends it.
                        builder.setCancelable(false);
                        // The listener keeps references to both fields so it can read them when OK
                        // is pressed.
                        builder.setPositiveButton(R.string.str_btn_ok, new PositiveClickListener(password, passwordConfirmation, oldPassword));
                        builder.setNegativeButton(R.string.str_btn_cancel, new NegativeClickListener());
                        builder.show();
            }


            /**
             * An inner class, so it can call the enclosing preference's getContext, persistString
             * and setupPassword.
             */
            class PositiveClickListener implements DialogInterface.OnClickListener
            {
                        private final EditText password;
                        private final EditText confirmPassword;
                        private final String value;

                        PositiveClickListener(final EditText password, final EditText confirmPassword, final String value)
                        {
                                    this.password = password;
                                    this.confirmPassword = confirmPassword;
                                    this.value = value;
                        }

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                                    // Both fields must be non-empty. Otherwise a toast appears and
                                    // a fresh dialog opens.
                                    if (!this.password.getText().toString().isEmpty() && !this.confirmPassword.getText().toString().isEmpty())
                                    {
                                                // These two starting values differ. If hashing of
                                                // either entry throws, the strings stay unequal, so
                                                // a hashing failure ends as a mismatch and nothing
                                                // is persisted.
                                                String passwordString = "password";
                                                String confirmationPasswordString = "confirmation";

                                                try {
                                                            passwordString = Utility.sha1(this.password.getText().toString());
                                                            confirmationPasswordString = Utility.sha1(this.confirmPassword.getText().toString());
                                                } catch (UnsupportedEncodingException e) {
                                                            e.printStackTrace();
                                                } catch (NoSuchAlgorithmException e) {
                                                            e.printStackTrace();
                                                }

                                                // Both entries go through the same hash, so equal
                                                // hashes mean the two entries matched.
                                                if (!passwordString.equals(confirmationPasswordString))
                                                {
                                                            Toast.makeText(getContext(), R.string.str_pswd_notmatchconfirmation, Toast.LENGTH_LONG).show();
                                                            // The current dialog is cancelled and a new one is
                                                            // built, so the retry starts with empty fields.
                                                            dialog.cancel();
                                                            setupPassword(this.value);
                                                }
                                                else
                                                {
                                                            // Only the hash is handed to the preference's own
                                                            // persistence; the plain text is not kept.
                                                            persistString(passwordString);
                                                }
                                    }
                                    else
                                    {
                                                Toast.makeText(getContext(), R.string.str_pswd_cantbeempty, Toast.LENGTH_LONG).show();
                                                dialog.cancel();
                                                setupPassword(this.value);
                                    }
                        }
            }

            /**
             * Cancel closes the dialog without saving or retrying, so the previous password stays
             * in place.
             */
            class NegativeClickListener implements DialogInterface.OnClickListener
            {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                                    dialog.cancel();
                        }
            }
}
