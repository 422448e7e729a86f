/*
 * Gathers helpers the screens share: toasts and a simple dialog, SHA-1 in hex, and the JSON text
 * stored for comments and cached friends, where an empty list is kept as "". It also picks weather
 * icons, builds the journey share HTML and sets the meeting alarm. The online backup encrypts the
 * journey database file with AES. Every server call goes through get or post against the base from
 * getServer: get throws on a non-success status, post returns the body, and lines splits
 * plain-text answers. OkHttp's execute blocks, so these calls belong on a background thread, as
 * MainActivity's backup task does.
 */
package com.valdanex.davranis;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntDef;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Helpers shared by the activities, and the calls to the app's own server (protocol in README.md).
 */
public class Utility {

	/**
	 * Base address of the app's server; the system property davranis.server points it elsewhere.
	 */
	public static String getServer() {
		// Callers append paths with no leading slash, so the base ends with "/"; for example,
		// getCurrentEvent requests the base followed by "event".
		return System.getProperty("davranis.server", "http://app-server.example/");
	}

	public static final String ACTION_MEETING = "com.valdanex.davranis.action.meeting";

	/**
	 * Car types as stored and passed between screens; the IntDef below lets lint check int
	 * parameters annotated with CarType.
	 */
	public static final int CARTYPE_MANUAL = 0;
	public static final int CARTYPE_AUTO = 1;

	@IntDef({CARTYPE_MANUAL, CARTYPE_AUTO})
	@Retention(RetentionPolicy.SOURCE)
	public @interface CarType {}

	/**
	 * One-button information dialog; OK just cancels it.
	 */
	public static class MessageBox {
		public static void SimpleInfoDialog(Context context, int title, int message) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setPositiveButton(R.string.str_btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.show();
		}
	}

	public static void inform(Context context, int resId, int duration) {
		inform(context, context.getString(resId), duration);
	}

	public static void inform(Context context, String text, int duration) {
		// Any duration other than LENGTH_LONG, including custom values, is shown as LENGTH_SHORT.
		Toast.makeText(context, text, duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	public static String sha1(String text) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		// Each byte is formatted on two hex digits, with negative bytes read as unsigned: -1 gives
		// "ff" and 10 gives "0a", so the 20-byte digest yields 40 characters.
		byte[] hash = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : hash)
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	public static String commentsToString(ArrayList<String> comments) {
		// Stores nothing for no comments, so an empty list round-trips as "" back to an empty list
		// through stringToComments.
		return (comments == null || comments.isEmpty()) ? "" : new JSONArray(comments).toString();
	}

	public static ArrayList<String> stringToComments(String string) {
		ArrayList<String> comments = new ArrayList<String>();
		try {
			// "" is not valid JSON and throws, which the catch turns into an empty list.
			JSONArray array = new JSONArray(string);
			for (int i = 0; i < array.length(); i++)
				comments.add(array.getString(i));
		} catch (JSONException | NullPointerException e) {
			// empty or no comments
		}
		return comments;
	}

	public static String friendsInfoToString(ArrayList<FriendInfos> friends) {
		JSONArray array = new JSONArray();
		for (FriendInfos friend : friends)
			array.put(friend.toJSON());
		// The array is built either way, but an empty list is stored as "" rather than "[]".
		return friends.isEmpty() ? "" : array.toString();
	}

	public static ArrayList<FriendInfos> stringToFriendsInfos(String string) {
		ArrayList<FriendInfos> friends = new ArrayList<FriendInfos>();
		try {
			// A malformed entry throws mid-loop, so the friends read before it are kept and the
			// rest dropped.
			JSONArray array = new JSONArray(string);
			for (int i = 0; i < array.length(); i++)
				friends.add(new FriendInfos(array.getJSONObject(i)));
		} catch (JSONException e) {
			// empty or no cached friends
		}
		return friends;
	}

	/**
	 * The drawable of an OpenWeatherMap icon code ("01d" to "50n"); a clear or unknown sky shows
	 * the sun, or the moon at night.
	 */
	public static Drawable getWeatherDrawable(Context context, String weatherIcon, boolean night) {
		// Only the first two characters are read, and day or night comes from the night flag, not
		// from the trailing letter. For example, "10d" maps to the "10" drawable, and "01n" with
		// night true maps to the moon.
		String code = (weatherIcon == null || weatherIcon.length() < 2) ? "" : weatherIcon.substring(0, 2);
		int id;
		switch (code) {
			case "01": id = night ? R.drawable.ic_moon : R.drawable.ic_weather_01; break;
			case "02": id = R.drawable.ic_weather_02; break;
			case "03": id = R.drawable.ic_weather_03; break;
			case "04": id = R.drawable.ic_weather_04; break;
			case "09": id = R.drawable.ic_weather_09; break;
			case "10": id = R.drawable.ic_weather_10; break;
			case "11": id = R.drawable.ic_weather_11; break;
			case "13": id = R.drawable.ic_weather_13; break;
			case "50": id = R.drawable.ic_weather_50; break;
			// Covers null, too-short and unrecognised codes.
			default: id = night ? R.drawable.ic_moon : R.drawable.ic_sun; break;
		}
		return context.getResources().getDrawable(id);
	}

	public static String getShareHTML(JourneyData data) {
		// Elapsed time is in seconds; for example, 5430 s gives hours 1 and minutes (5430 - 3600)
		// / 60 = 30, printed "1h30".
		int hours = data.getElapsedTime() / 3600;
		int minutes = (data.getElapsedTime() - hours * 3600) / 60;
		StringBuilder html = new StringBuilder();
		html.append("<h3>Conduite du ").append(data.getDate()).append("</h3>")
				.append("<p>De ").append(data.getStartCity()).append(" à ").append(data.getStopCity()).append("<br>")
				.append("Distance : ").append(String.format(java.util.Locale.FRANCE, "%.1f", data.getDrove())).append(" km<br>")
				.append("Durée : ").append(hours).append("h").append(minutes).append("<br>")
				.append("Route : ").append(data.getRoadType()).append("<br>")
				.append("Circulation : ").append(data.getCirculation()).append("<br>")
				.append(data.isNight() ? "De nuit" : "De jour").append("<br>")
				.append("Points : ").append(data.getPoints()).append("</p>");
		// The comments block is added only when the stored JSON yields at least one comment.
		ArrayList<String> comments = stringToComments(data.getCommentsString());
		if (!comments.isEmpty()) {
			html.append("<p>Commentaires :<br>");
			for (String comment : comments)
				html.append("- ").append(comment).append("<br>");
			html.append("</p>");
		}
		return html.toString();
	}

	/**
	 * Sets an alarm at the meeting date (dd/MM/yyyy) that AlarmReceiver turns into a notification.
	 */
	public static void setupMeetingNotification(Context context, String meetingDate) {
		try {
			// The date is parsed at midnight in the device's default time zone; a badly formed
			// date is logged and no alarm is set.
			long when = new SimpleDateFormat("dd/MM/yyyy").parse(meetingDate).getTime();
			Intent intent = new Intent(context, AlarmReceiver.class);
			intent.setAction(ACTION_MEETING);
			// Request code 0 with the same action and receiver yields the same PendingIntent each
			// time, so setting it again replaces the earlier alarm.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	// ENCRYPTION OF THE ONLINE BACKUP (AES, key from the sha1 password)

	private static Cipher cipher(int mode, String password) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		byte[] key = null;
		try {
			// The AES key is the first 16 bytes of the password's SHA-256 digest, which makes it
			// AES-128, so the same password always gives the same key.
			key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8")), 16);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		// The same transformation is used for both directions, so encryptDatabase output can be
		// read back only by decryptDatabase with the same password.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher;
	}

	private static byte[] crypt(File file, int mode, String password) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		// The whole file is read into memory, with the buffer sized from file.length().
		byte[] content = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			int read = 0;
			// read may return fewer bytes than asked, so it loops until the buffer is full.
			while (read < content.length)
				read += in.read(content, read, content.length - read);
			// Cipher failures, such as bad padding from a wrong password on decrypt, are rethrown
			// as IOException.
			return cipher(mode, password).doFinal(content);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
	}

	public static byte[] encryptDatabase(File database, String password) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		return crypt(database, Cipher.ENCRYPT_MODE, password);
	}

	/**
	 * Decrypts the downloaded database in place; a wrong password leaves it as it was.
	 */
	public static void decryptDatabase(String path, String password) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		File file = new File(path);
		byte[] database = crypt(file, Cipher.DECRYPT_MODE, password);
		// crypt throws before anything is written, and the original file is replaced only by the
		// rename after the decrypted bytes are fully written to ".tmp".
		File decrypted = new File(path + ".tmp");
		FileOutputStream out = new FileOutputStream(decrypted);
		out.write(database);
		out.close();
		if (!decrypted.renameTo(file))
			throw new IOException("Cannot replace " + path);
	}

	// SERVER CALLS

	private static String get(OkHttpClient client, String path) throws IOException {
		// The response is closed in finally on both the success and the error path, releasing the
		// connection.
		Response response = client.newCall(new Request.Builder().url(getServer() + path).build()).execute();
		try {
			// Any status outside 2xx throws with the code and path, so callers never parse an
			// error page.
			if (!response.isSuccessful())
				throw new IOException("HTTP " + response.code() + " for " + path);
			return response.body().string();
		} finally {
			response.close();
		}
	}

	private static String post(OkHttpClient client, String path, RequestBody body) throws IOException {
		Response response = client.newCall(new Request.Builder().url(getServer() + path).post(body).build()).execute();
		try {
			// No status check here: the body text, such as "success" or "exist", is returned as
			// the caller's answer.
			return response.body().string();
		} finally {
			response.close();
		}
	}

	private static String friendRequest(OkHttpClient client, String action, String friend) throws IOException {
		// Every friend action posts the current User.carnetNumber alongside the other user's
		// identifier.
		return post(client, "friends/" + action, new FormBody.Builder()
				.add("carnet_number", User.carnetNumber).add("friend", friend).build());
	}

	private static ArrayList<String> lines(String text) {
		ArrayList<String> lines = new ArrayList<String>();
		// For example, "111\n\n 222 \r\n" gives ["111", "222"], since blank lines are dropped and
		// each line is trimmed.
		for (String line : text.split("\n"))
			if (!line.trim().isEmpty())
				lines.add(line.trim());
		return lines;
	}

	private static JSONObject user(OkHttpClient client, String query) throws IOException {
		try {
			// A body that is not a JSON object becomes an IOException, so callers handle a single
			// exception type.
			return new JSONObject(get(client, "user?" + query));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	public static JSONObject getOnlineUserInfo(OkHttpClient client, String carnetNumber) throws IOException {
		return user(client, "carnet_number=" + java.net.URLEncoder.encode(carnetNumber, "UTF-8"));
	}

	public static JSONObject getOnlineUserInfoFromFacebook(OkHttpClient client, String facebookId) throws IOException {
		return user(client, "fb_id=" + java.net.URLEncoder.encode(facebookId, "UTF-8"));
	}

	public static String getOnlineUserPassword(OkHttpClient client, String carnetNumber) throws IOException {
		// optString gives "" when the field is absent.
		return getOnlineUserInfo(client, carnetNumber).optString("password");
	}

	public static boolean isUserNeedToResetPassword(OkHttpClient client, String carnetNumber) throws IOException {
		// A missing need_reset reads as 0, which means no reset is needed.
		return getOnlineUserInfo(client, carnetNumber).optInt("need_reset") != 0;
	}

	public static String sendResetPasswordRequest(OkHttpClient client, String carnetNumber, String email) throws IOException {
		return post(client, "reset_password", new FormBody.Builder()
				.add("carnet_number", carnetNumber).add("email", email).build());
	}

	/**
	 * The picture of a user, by carnet number or Facebook id; null when the server has none.
	 */
	public static Bitmap getProfilPicture(OkHttpClient client, String id) throws IOException {
		Response response = client.newCall(new Request.Builder()
				.url(getServer() + "picture?id=" + java.net.URLEncoder.encode(id, "UTF-8")).build()).execute();
		try {
			// BitmapFactory returns null for bytes it cannot decode, so a successful response can
			// still give null.
			return response.isSuccessful() ? BitmapFactory.decodeStream(response.body().byteStream()) : null;
		} finally {
			response.close();
		}
	}

	public static String[] getOnlineUserAwaitingsList(OkHttpClient client, String carnetNumber) throws IOException {
		// One carnet number per non-blank line of the answer.
		return lines(get(client, "awaiting?carnet_number=" + java.net.URLEncoder.encode(carnetNumber, "UTF-8"))).toArray(new String[0]);
	}

	/**
	 * Carnet numbers of the user's friends ("list"), or of the friends and the user ordered by
	 * weekly points ("week"), total points ("full") or streak ("serie").
	 */
	public static ArrayList<String> getOnlineUserFriendsList(OkHttpClient client, String ranking) throws IOException {
		return lines(get(client, "friends?carnet_number=" + java.net.URLEncoder.encode(User.carnetNumber, "UTF-8")
				+ "&ranking=" + ranking));
	}

	/**
	 * Asks for a friend by carnet number or e-mail: "success", "exist" or "no_friend".
	 */
	public static String addFriend(OkHttpClient client, String carnetNumberOrEmail) throws IOException {
		return friendRequest(client, "add", carnetNumberOrEmail);
	}

	public static String confirmFriend(OkHttpClient client, String carnetNumber) throws IOException {
		return friendRequest(client, "confirm", carnetNumber);
	}

	public static String removeFriend(OkHttpClient client, String carnetNumber) throws IOException {
		return friendRequest(client, "remove", carnetNumber);
	}

	/**
	 * "title#desc#dd/MM/yyyy#bonusAction#bonusCoef#malusAction#malusCoef", empty with no event.
	 */
	public static String getCurrentEvent(OkHttpClient client) throws IOException {
		return get(client, "event");
	}

	public static String getDailyQuestion(OkHttpClient client) throws IOException {
		return get(client, "question");
	}

	/**
	 * "good_good/choice/choice": the right answers, then every choice.
	 */
	public static String getDailyAnswers(OkHttpClient client) throws IOException {
		return get(client, "answers");
	}

	/**
	 * Online backup: the user (User.uploadUserBody), then the journey database encrypted with
	 * the password.
	 */
	public static void saveOnline(Context context, OkHttpClient client) throws IOException, GeneralSecurityException {
		// The user is posted first; if that throws, the database is neither encrypted nor sent.
		post(client, "user/save", User.uploadUserBody());
		// The file is read and encrypted with User.password, so the backup can be restored only
		// with that password.
		byte[] database = encryptDatabase(DAOBase.getDatabaseFile(context), User.password);
		// The encrypted bytes are stored under the user's carnet number.
		post(client, "files/" + User.carnetNumber, RequestBody.create(MediaType.parse("application/octet-stream"), database));
	}
}
