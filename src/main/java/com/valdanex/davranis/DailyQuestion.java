/*
 * Runs a daily quiz through a chain of dialogs and records the result in the shared User state.
 * Creating the object shows the opening dialog right away. Accepting loads the question and
 * answers in a background task, then each next dialog (the question, a checkbox list of choices,
 * the result) is opened from the previous dialog's button listener. Every path that ends the day's
 * quiz, including "not today" and a wrong answer, goes through updateUserAnswered, which saves the
 * user.
 */
package com.valdanex.davranis;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.OkHttpClient;

public class DailyQuestion {
	private OkHttpClient mClient = null;
	private Context mContext = null;
	private String mQuestion = "";
	/**
	 * Filled by LoadQuestionTask: mGoodAnswers holds the correct choices and mAnswer holds every
	 * choice shown as a checkbox.
	 */
	private ArrayList<String> mGoodAnswers = null;
	private ArrayList<String> mAnswer = null;
	
	public DailyQuestion(Context context, OkHttpClient client) {
		mContext = context;
		
		// A null client is accepted and replaced with a new one.
		if (client == null)
			mClient = new OkHttpClient();
		else
			mClient = client;
		
		mGoodAnswers = new ArrayList<String>();
		mAnswer = new ArrayList<String>();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.str_title_dailyquestion);
		builder.setMessage(R.string.str_dailyquestion);
		builder.setPositiveButton(R.string.str_btn_question,
			new StartQuestionListener());
		builder.setNegativeButton(R.string.str_btn_later,
			new CancelDialogListener());
		builder.setNeutralButton(R.string.str_btn_nottoday,
			new NotTodayListener());

		builder.show();
	}

	class StartQuestionListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			downloadQuestionInfo();
			
		}		
	}
	
	class CancelDialogListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
		}		
	}
	
	class NotTodayListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			updateUserAnswered(false);
		}		
	}
	
	/**
	 * Only a correct answer earns points: 2 are added to both totals, and the current week is
	 * recorded. The streak grows at most once per week, because lastCompletedWeek is set when the
	 * weekly objective is first reached. For example, with objectif 6 and weeklyPoints going from
	 * 4 to 6, currentSerie goes up by one, and a later success that same week does not add to it.
	 * A success also needs the context to be a MainActivity. The answered day is stored in every
	 * case.
	 */
	private void updateUserAnswered(boolean success) {
		// Week and day numbers follow the calendar rules of the French locale.
		Calendar c = Calendar.getInstance(Locale.FRANCE);
		
		if (success) {
			User.totalPoints += 2;
			User.weeklyPoints += 2;
			User.lastDroveWeek = c.get(Calendar.WEEK_OF_YEAR);
			
			if (User.lastCompletedWeek != c.get(Calendar.WEEK_OF_YEAR) &&
					User.weeklyPoints >= User.objectif) {
				++User.currentSerie;
				User.lastCompletedWeek = c.get(Calendar.WEEK_OF_YEAR);
				
				// Créer une boite de dialogue pour montrer notre succès :D
				Utility.MessageBox.SimpleInfoDialog(mContext, R.string.str_title_congratulation,
					R.string.str_objectif_reached);
			}
			
			((MainActivity)mContext).supportInvalidateOptionsMenu();
		}
		
		User.lastAnsweredDay = c.get(Calendar.DAY_OF_YEAR);
		User.saveUser(mContext);
	}
	
	private void showQuestion() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.str_title_dailyquestion);
		builder.setMessage(mQuestion);
		builder.setPositiveButton(R.string.str_btn_answer,
			new AnswerListener());
		builder.setNegativeButton(R.string.str_btn_later,
			new LaterListener());

		builder.show();
	}

	class AnswerListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			showAnswers();
		}		
	}
	
	class LaterListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
		}		
	}
	
	class LoadQuestionTask extends AsyncTask<Void, Integer, String> {
		private final ProgressDialog progressDialog;
		
		LoadQuestionTask(ProgressDialog progressDialog) {
			this.progressDialog = progressDialog;
		}
		
		@Override
		protected String doInBackground(Void[] params) {
			// Stays empty unless the question is non-empty and parsing ran; an IOException also
			// leaves it empty, and onPostExecute then shows the error dialog.
			String result = "";

			try {
				// mQuestion is written on the background thread and read by showQuestion only
				// after onPostExecute runs on the UI thread.
				mQuestion = Utility.getDailyQuestion(mClient);
				String answers = Utility.getDailyAnswers(mClient);

				// Expected format: the good answers joined by "_", then "/" before each choice.
				// For example, "B_C/A/B/C" gives mGoodAnswers [B, C] and mAnswer [A, B, C]. Line
				// breaks are removed from every piece so they match the checkbox texts exactly.
				String[] result_split = answers.split("/");

				if (!mQuestion.isEmpty() && result_split.length > 0) {

					String[] good_answer = result_split[0].split("_");

					for (int i = 0; i < good_answer.length; ++i) {
						String a = good_answer[i].replaceAll("\n", "").replaceAll("\r", "");
						mGoodAnswers.add(a);
					}

					for (int i = 1; i < result_split.length; ++i) {
						String a = result_split[i].replaceAll("\n", "").replaceAll("\r", "");
						mAnswer.add(a);
					}

					result = "success";
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The progress dialog is dismissed whether loading worked or not.
			progressDialog.dismiss();
			if (result.contains("success"))
				showQuestion();
			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(R.string.str_title_dailyquestion);
				builder.setMessage(R.string.str_cantloaddailyquestion);
				builder.setPositiveButton(R.string.str_btn_ok,
						new ErrorOkListener());

				builder.show();
			}
		}
			
		class ErrorOkListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}		
		}
	}
	
	/**
	 * A new checkbox is made for every choice each time this runs, so reopening the dialog starts
	 * with nothing checked.
	 */
	private void showAnswers() {
		LinearLayout layout = new LinearLayout(mContext);
		ArrayList<CheckBox> answersCheckBoxes = new ArrayList<CheckBox>();
		
		layout.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < mAnswer.size(); ++i) {
			CheckBox c = new CheckBox(mContext);
			c.setText(mAnswer.get(i));
			
			layout.addView(c, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
										LinearLayout.LayoutParams.WRAP_CONTENT));
			answersCheckBoxes.add(c);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.str_title_dailyquestion);
		builder.setView(layout);
		builder.setPositiveButton(R.string.str_btn_ok,
			new SubmitAnswersListener(answersCheckBoxes));
		builder.setNegativeButton(R.string.str_btn_later,
			new DismissListener());
		builder.setNeutralButton(R.string.str_btn_question,
			new BackToQuestionListener());

		builder.show();
	}
	
	class DismissListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
		}		
	}
	
	class BackToQuestionListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Returns to the question using the choices already loaded; nothing is downloaded
			// again.
			dialog.cancel();
			showQuestion();
		}		
	}
	
	class SubmitAnswersListener implements DialogInterface.OnClickListener {
		private final ArrayList<CheckBox> answerCheckBoxes;
		
		SubmitAnswersListener(ArrayList<CheckBox> answerCheckBoxes) {
			this.answerCheckBoxes = answerCheckBoxes;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			ArrayList<String> userAnswers = new ArrayList<String>();
			
			for (int i = 0; i < answerCheckBoxes.size(); ++i) {
				if (answerCheckBoxes.get(i).isChecked())
					userAnswers.add(answerCheckBoxes.get(i).getText().toString());
			}
			
			// Submitting with nothing checked reopens the choice dialog instead of grading the
			// answer.
			if (userAnswers.isEmpty()) {
				dialog.cancel();
				showAnswers();
			} else
				checkAnswers(userAnswers);
		}		
	}

	class OkListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
		}		
	}
	
	/**
	 * An answer is correct only if exactly as many boxes are checked as there are good answers and
	 * every checked text is one of them. With good answers [B, C], checking B and C passes, B
	 * alone fails on count, and A with B fails on content.
	 */
	private void checkAnswers(ArrayList<String> userAnswers) {
		if (userAnswers.size() == mGoodAnswers.size()) {
			boolean isCorrect = true;
			
			for (int i = 0; i < userAnswers.size(); ++i)
				if (!mGoodAnswers.contains(userAnswers.get(i))) 
					isCorrect = false;
			
			showSuccessFailDialog(isCorrect);
			
		} else {
			showSuccessFailDialog(false);
		}
	}
	
	void showSuccessFailDialog(boolean correct) {
		// The result is saved before the message is built or shown.
		updateUserAnswered(correct);
		
		String message = "";
		if (correct) {
			message = mContext.getResources().getString(R.string.str_questionsuccess);
		} else {
			String s = mContext.getResources().getString(R.string.str_questionfaile);
			
			// With several good answers, they are listed one per line after the failure text; with
			// only one, it follows on a single line.
			if (mGoodAnswers.size() > 1) {
				message = s;
				message += "\nLes bonnes réponses étaient :\n";
				
				for (int i = 0; i < mGoodAnswers.size(); ++i)  {
					message += " - " + mGoodAnswers.get(i);

					if (i < mGoodAnswers.size() - 1) message += "\n";
				}
				
			} else
				message = s + "\n" + "La bonne réponse était : " + mGoodAnswers.get(0);
			
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.str_title_dailyquestion);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.str_btn_ok,
			new OkListener());

		builder.show();
		
	}
	
	/**
	 * Shows an indeterminate progress dialog that stays up until the task's onPostExecute
	 * dismisses it.
	 */
	private void downloadQuestionInfo() {
		ProgressDialog progressDialog = ProgressDialog.show(mContext,
			"Chargement", "Récupération des données...", true);
		new LoadQuestionTask(progressDialog).execute();
	}
	
}
