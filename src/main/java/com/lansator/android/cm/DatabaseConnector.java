/*
 * Keeps one downloaded interview in a local SQLite database, together with its questions and
 * custom videos, and also defines the tables for live sessions, participants and assessments.
 * Callers build the connector with a Context, call open() before any other method and close() when
 * done. addInterview empties the interview, question and custom-video tables and then inserts the
 * new data. The query methods return cursors that the caller must close, while the count methods
 * close their own. Boolean flags are stored as the text "true" or "false" in text columns.
 */
package com.lansator.android.cm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lansator.android.cm.beans.CustomVideos;
import com.lansator.android.cm.beans.Interview;
import com.lansator.android.cm.beans.Question;

public class DatabaseConnector 
{
	private static final String DATABASE_NAME = "interviewsDb";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version, and every
	 * branch there must bring the schema to this version.
	 */
	private static final int DATABASE_VERSION = 6;
	/**
	 * Stays null until open() runs, so calling any query or clear method first throws a
	 * NullPointerException.
	 */
	private SQLiteDatabase db;

	private static final String DB_TABLE_INTERVIEWS = "interviews";
	private static final String DB_TABLE_QUESTIONS = "questions";
	private static final String DB_TABLE_CUSTOM_VIDEOS = "custom_videos";
	private static final String DB_TABLE_LIVE = "live";
	private static final String DB_TABLE_LIVE_QUESTIONS = "live_questions";
	private static final String DB_TABLE_LIVE_PARTICIPANTS = "participants";
	private static final String DB_TABLE_LIVE_ASSESSMENTS = "assessments";

	/**
	 * Autoincrement key in all seven tables; Android cursor adapters expect a column with exactly
	 * this name.
	 */
	private static final String ID = "_id";
	public static final String IID = "iid";
	public static final String NAME = "name";
	public static final String INTRO = "intro";
	public static final String OUTRO = "outro";
	public static final String STATE = "state";
	public static final String CREATED_AT = "created_at";
	public static final String UPDATED_AT = "updated_at";
	public static final String CODE = "code";
	public static final String INVITATION_ONLU = "invitation_only";
	public static final String POSITION = "position";
	public static final String TIMESTAMP = "candidate_deadline_timestamp";
	public static final String SEND_REMINDERS = "send_reminders";
	public static final String EXPIRATION = "expiration";
	public static final String ALOW_CANDIDATE_RETRIES = "allow_candidate_retries";
	public static final String CANDIDATE_RETRIES = "candidate_retries";
	public static final String REQUIRE_RESUME = "require_resume";
	public static final String DEPARTMENT_ID = "department_id";
	public static final String MOBILE = "mobile";
	public static final String COMPANY_NAME = "company_name";
	public static final String LIVE_ENABLED = "live_enabled";
	public static final String LIVE_RECORDING = "live_recording";

	public static final String TIMED = "timed";
	public static final String PREPARATION_TIME = "preparation_time";

	public static final String WHEN_SHOWN = "when_shown";
	public static final String YOUTUBE_KEY = "youtube_key";
	public static final String URL = "url";

	/**
	 * The Q_ names hold the same strings as the unprefixed question names below, so the questions
	 * and live_questions tables share column names.
	 */
	public static final String Q_ID = "id";
	public static final String Q_BODY = "body";
	public static final String Q_DURATION = "duration";
	public static final String Q_POSITION = "position";
	public static final String Q_QUESTION_ID = "question_id";
	public static final String Q_SECURE_TOKEN = "secure_token";
	public static final String Q_RESPONSE_TYPE = "response_type";
	public static final String Q_CREATOR_ID = "creator_id";

	public static final String QID = "id";
	public static final String BODY = "body";
	public static final String DURATION = "duration";
	public static final String QUESTION_ID = "question_id";
	public static final String SECURE_TOKEN = "secure_token";
	public static final String RESPONSE_TYPE = "response_type";
	public static final String CREATOR_ID = "creator_id";

	/**
	 * Column names for the live table; L_STATE and L_POSITION repeat the strings of STATE and
	 * POSITION.
	 */
	public static final String L_INTERVIEW_ID = "live_interview_id";
	public static final String L_CANDIDATE_INTERVIEW_ID = "candidate_interview_id";
	public static final String L_SLUG = "slug";
	public static final String L_STATE = "state";
	public static final String L_RECORDING = "recording";
	public static final String L_POSITION = "position";
	public static final String L_REQUESTER_ROLE = "requester_role";
	public static final String L_COMPANY = "company";
	public static final String L_OWNER_FULL_NAME = "owner_full_name";
	public static final String L_REDIRECT_URL = "redirect_url";
	public static final String L_IN_SESSION_URL = "in_session_url";
	public static final String L_TWILIO_PHONE_NUMBER = "twilio_phone_number";

	public static final String P_FIRST_NAME = "first_name";
	public static final String P_LAST_NAME = "last_name";
	public static final String P_EMAIL = "email";
	public static final String P_ROLE = "role";
	public static final String P_TWILIO_PIN = "twilio_pin";

	public static final String A_CRITERION_ID = "criterion_id";
	public static final String A_CRITERION_NAME = "criterion_name";
	public static final String A_VALUE = "value";

	public static final String ASC = "ASC";



	/**
	 * Flag columns such as invitation_only and mobile are text and hold "true" or "false"; times
	 * and ids are integer columns.
	 */
	private static final String CREATE_DB_TABLE_INTERVIEWS = "CREATE TABLE " + DB_TABLE_INTERVIEWS + "(" +
		ID + " " + "integer primary key autoincrement," +
		IID + " " + "integer, " +
		NAME + " " + "text, " +
		INTRO + " " + "text, " +
		OUTRO + " " + "text, " +
		STATE + " " + "text, " +
		CREATED_AT + " " + "integer, " +
		UPDATED_AT + " " + "integer, " +
		CODE + " " + "text, " +
		INVITATION_ONLU + " " + "text, " +
		POSITION + " " + "text, " +
		TIMESTAMP + " " + "integer, " +
		SEND_REMINDERS + " " + "text, " +
		EXPIRATION + " " + "integer, " +
		ALOW_CANDIDATE_RETRIES + " " + "text, " +
		CANDIDATE_RETRIES + " " + "integer, " +
		REQUIRE_RESUME + " " + "text, " +
		DEPARTMENT_ID + " " + "integer, " +
		MOBILE + " " + "text, " +
		COMPANY_NAME + " " + "text, " +
		LIVE_ENABLED + " " + "text, " +
		LIVE_RECORDING + " " + "text" +
		");";

	/**
	 * Matches live_questions except for the extra timed and preparation_time columns, which were
	 * added to older schemas through ALTER TABLE.
	 */
	private static final String CREATE_DB_TABLE_QUESTIONS = "CREATE TABLE " + DB_TABLE_QUESTIONS + "(" +
		ID + " " + "integer primary key autoincrement," +
		QID + " " + "integer, " +
		RESPONSE_TYPE + " " + "text, " +
		DURATION + " " + "integer, " +
		QUESTION_ID + " " + "integer, " +
		CREATOR_ID + " " + "integer, " +
		POSITION + " " + "integer, " +
		BODY + " " + "text, " +
		SECURE_TOKEN + " " + "text, " +
		TIMED + " " + "text, " +
		PREPARATION_TIME + " " + "integer" +
		");";

	private static final String CREATE_DB_TABLE_CUSTOM_VIDEOS = "CREATE TABLE " + DB_TABLE_CUSTOM_VIDEOS + "(" +
		ID + " " + "integer primary key autoincrement," +
		WHEN_SHOWN + " " + "text, " +
		YOUTUBE_KEY + " " + "text, " +
		URL + " " + "text" +
		");";

	private static final String CREATE_DB_TABLE_LIVE = "CREATE TABLE " + DB_TABLE_LIVE + "(" +
		ID + " " + "integer primary key autoincrement," +
		L_INTERVIEW_ID + " " + "integer, " +
		L_CANDIDATE_INTERVIEW_ID + " " + "integer, " +
		L_SLUG + " " + "text, " +
		L_STATE + " " + "text, " +
		L_RECORDING + " " + "integer, " +
		L_POSITION + " " + "text, " +
		L_REQUESTER_ROLE + " " + "text, " +
		L_COMPANY + " " + "text, " +
		L_OWNER_FULL_NAME + " " + "text, " +
		L_REDIRECT_URL + " " + "text, " +
		L_IN_SESSION_URL + " " + "text, " +
		L_TWILIO_PHONE_NUMBER + " " + "text" +
		");";

	private static final String CREATE_DB_TABLE_LIVE_QUESTIONS = "CREATE TABLE " + DB_TABLE_LIVE_QUESTIONS + "(" +
		ID + " " + "integer primary key autoincrement," +
		Q_ID + " " + "integer, " +
		Q_RESPONSE_TYPE + " " + "text, " +
		Q_DURATION + " " + "integer, " +
		Q_QUESTION_ID + " " + "integer, " +
		Q_CREATOR_ID + " " + "integer, " +
		Q_POSITION + " " + "integer, " +
		Q_BODY + " " + "text, " +
		Q_SECURE_TOKEN + " " + "text" +
		");";

	/**
	 * The position column is named through the shared POSITION constant rather than a P_ one.
	 */
	private static final String CREATE_DB_TABLE_LIVE_PARTICIPANTS = "CREATE TABLE " + DB_TABLE_LIVE_PARTICIPANTS + "(" +
		ID + " " + "integer primary key autoincrement," +
		P_FIRST_NAME + " " + "text, " +
		P_LAST_NAME + " " + "text, " +
		P_EMAIL + " " + "text, " +
		POSITION + " " + "text, " +
		P_ROLE + " " + "text, " +
		P_TWILIO_PIN + " " + "integer" +
		");";

	private static final String CREATE_DB_TABLE_LIVE_ASSESSMENTS = "CREATE TABLE " + DB_TABLE_LIVE_ASSESSMENTS + "(" +
		ID + " " + "integer primary key autoincrement," +
		A_CRITERION_ID + " " + "integer, " +
		A_CRITERION_NAME + " " + "text, " +
		A_VALUE + " " + "integer" +
		");";


	/**
	 * Inner helper that SQLiteOpenHelper drives: onCreate runs when no database file exists, and
	 * onUpgrade runs when the stored version is below DATABASE_VERSION.
	 */
	private class DatabaseOpenHelper extends SQLiteOpenHelper
	{
		public DatabaseOpenHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// A fresh install gets all seven tables at version 6 directly and never passes through
			// onUpgrade.
			db.execSQL(CREATE_DB_TABLE_INTERVIEWS);
			db.execSQL(CREATE_DB_TABLE_QUESTIONS);
			db.execSQL(CREATE_DB_TABLE_CUSTOM_VIDEOS);

			db.execSQL(CREATE_DB_TABLE_LIVE);
			db.execSQL(CREATE_DB_TABLE_LIVE_QUESTIONS);
			db.execSQL(CREATE_DB_TABLE_LIVE_PARTICIPANTS);
			db.execSQL(CREATE_DB_TABLE_LIVE_ASSESSMENTS);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Each branch takes one starting version straight to 6 instead of chaining steps, and
			// an oldVersion outside 1 to 5 changes nothing. For example, the branch for 3 adds
			// only the two question columns, so it treats company_name and custom_videos as
			// already present at version 3.
			if (oldVersion == 1) {
				db.execSQL(CREATE_DB_TABLE_LIVE);
				db.execSQL(CREATE_DB_TABLE_LIVE_QUESTIONS);
				db.execSQL(CREATE_DB_TABLE_LIVE_PARTICIPANTS);
				db.execSQL(CREATE_DB_TABLE_LIVE_ASSESSMENTS);
				db.execSQL(CREATE_DB_TABLE_CUSTOM_VIDEOS);

				db.execSQL("ALTER TABLE " + DB_TABLE_INTERVIEWS + " ADD COLUMN " + COMPANY_NAME + " text;");
				db.execSQL("ALTER TABLE " + DB_TABLE_QUESTIONS + " ADD COLUMN " + TIMED + " text;");
				db.execSQL("ALTER TABLE " + DB_TABLE_QUESTIONS + " ADD COLUMN " + PREPARATION_TIME + " integer;");

				// version 1 -> 6
				db.execSQL("DELETE FROM " + DB_TABLE_INTERVIEWS);
				// Cached rows are emptied rather than migrated, so reads after the upgrade find
				// nothing until addInterview fills the tables again.
				db.execSQL("DELETE FROM " + DB_TABLE_QUESTIONS);
			} else if (oldVersion == 2) {
				// Unlike the version-1 branch, this one creates no live tables, yet it clears them
				// below, so they must already exist in a version-2 database.
				db.execSQL(CREATE_DB_TABLE_CUSTOM_VIDEOS);

				db.execSQL("ALTER TABLE " + DB_TABLE_INTERVIEWS + " ADD COLUMN " + COMPANY_NAME + " text;");
				db.execSQL("ALTER TABLE " + DB_TABLE_QUESTIONS + " ADD COLUMN " + TIMED + " text;");
				db.execSQL("ALTER TABLE " + DB_TABLE_QUESTIONS + " ADD COLUMN " + PREPARATION_TIME + " integer;");

				// version 2 -> 6
				db.execSQL("DELETE FROM " + DB_TABLE_INTERVIEWS);
				db.execSQL("DELETE FROM " + DB_TABLE_QUESTIONS);
				db.execSQL("DELETE FROM " + DB_TABLE_LIVE);
				db.execSQL("DELETE FROM " + DB_TABLE_LIVE_QUESTIONS);
				db.execSQL("DELETE FROM " + DB_TABLE_LIVE_ASSESSMENTS);
				// Clearing every table except custom_videos is enough here because that table was
				// just created empty.
				db.execSQL("DELETE FROM " + DB_TABLE_LIVE_PARTICIPANTS);
			} else if (oldVersion == 3) {
				db.execSQL("ALTER TABLE " + DB_TABLE_QUESTIONS + " ADD COLUMN " + TIMED + " text;");
				db.execSQL("ALTER TABLE " + DB_TABLE_QUESTIONS + " ADD COLUMN " + PREPARATION_TIME + " integer;");

				// version 3 -> 6
				db.execSQL("DELETE FROM " + DB_TABLE_INTERVIEWS);
				db.execSQL("DELETE FROM " + DB_TABLE_QUESTIONS);
				db.execSQL("DELETE FROM " + DB_TABLE_CUSTOM_VIDEOS);
				db.execSQL("DELETE FROM " + DB_TABLE_LIVE);
				db.execSQL("DELETE FROM " + DB_TABLE_LIVE_QUESTIONS);
				db.execSQL("DELETE FROM " + DB_TABLE_LIVE_ASSESSMENTS);
				db.execSQL("DELETE FROM " + DB_TABLE_LIVE_PARTICIPANTS);
			} else if (oldVersion == 4) {
				// version 4 -> 6
				db.execSQL("DELETE FROM " + DB_TABLE_INTERVIEWS);
				db.execSQL("DELETE FROM " + DB_TABLE_QUESTIONS);
				db.execSQL("DELETE FROM " + DB_TABLE_CUSTOM_VIDEOS);
				db.execSQL("DELETE FROM " + DB_TABLE_LIVE);
				db.execSQL("DELETE FROM " + DB_TABLE_LIVE_QUESTIONS);
				db.execSQL("DELETE FROM " + DB_TABLE_LIVE_ASSESSMENTS);
				db.execSQL("DELETE FROM " + DB_TABLE_LIVE_PARTICIPANTS);
			} else if (oldVersion == 5) {
				// version 5 -> 6
				db.execSQL("DELETE FROM " + DB_TABLE_LIVE);
				// From version 5 only the live tables are emptied; interview, question and
				// custom-video rows survive the upgrade.
				db.execSQL("DELETE FROM " + DB_TABLE_LIVE_QUESTIONS);
				db.execSQL("DELETE FROM " + DB_TABLE_LIVE_ASSESSMENTS);
				db.execSQL("DELETE FROM " + DB_TABLE_LIVE_PARTICIPANTS);
			}
		}
	}

	/**
	 * Kept only so that open() can build the helper.
	 */
	private Context mContext;

	public DatabaseConnector (Context context)
	{
		mContext = context;
	}

	/**
	 * getWritableDatabase creates or upgrades the file on first use, which runs onCreate or
	 * onUpgrade, and it throws an SQLException subtype if the file cannot be opened. Returning
	 * this allows new DatabaseConnector(ctx).open().
	 */
	public DatabaseConnector open() throws SQLException
	{
		DatabaseOpenHelper dbOpenHelper = new DatabaseOpenHelper(mContext);
		db = dbOpenHelper.getWritableDatabase();
		return this;
	}

	public void close()
	{
		// The null check lets close() be called safely even when open() never ran.
		if (db != null)
			db.close();
	}

	public Cursor getInterviews()
	{
		// Returns every column and row in insertion order through ascending _id; the caller owns
		// the cursor and must close it.
		return db.query(DB_TABLE_INTERVIEWS, null, null, null, null, null, ID + " " + ASC);
	}

	/**
	 * Converts the interview and its child lists into rows and replaces any stored interview data.
	 * Live tables are left untouched.
	 */
	public void addInterview(Interview interview)
	{
		ContentValues newInterview = new ContentValues();

		newInterview.put(IID, interview.getId());
		newInterview.put(NAME, interview.getName());
		newInterview.put(INTRO, interview.getIntro());
		newInterview.put(OUTRO, interview.getOutro());
		newInterview.put(STATE, interview.getState());
		newInterview.put(CREATED_AT, interview.getCreatedAt());
		newInterview.put(UPDATED_AT, interview.getUpdatedAt());
		newInterview.put(CODE, interview.getCode());
		// A null Boolean counts as false, so the column always holds "true" or "false", never
		// NULL.
		newInterview.put(INVITATION_ONLU, (interview.getInvitationOnly() != null && interview.getInvitationOnly()) ? "true" : "false");
		newInterview.put(POSITION, interview.getPosition());
		newInterview.put(TIMESTAMP, interview.getCandidateDeadlineTimestamp());
		newInterview.put(SEND_REMINDERS, (interview.getSendReminders() != null && interview.getSendReminders()) ? "true" : "false");
		newInterview.put(EXPIRATION, interview.getExpiration());
		newInterview.put(ALOW_CANDIDATE_RETRIES, (interview.getAllowCandidateRetries() != null && interview.getAllowCandidateRetries()) ? "true" : "false");
		newInterview.put(CANDIDATE_RETRIES, interview.getCandidateRetries());
		newInterview.put(REQUIRE_RESUME, (interview.getRequireResume() != null && interview.getRequireResume()) ? "true" : "false");
		newInterview.put(DEPARTMENT_ID, interview.getDepartmentId());
		newInterview.put(COMPANY_NAME, interview.getCompanyName());
		newInterview.put(MOBILE, (interview.getMobile() != null && interview.getMobile()) ? "true" : "false");

		// Unlike the other flags, this value is stored as the getter returns it, without the
		// null-to-false conversion.
		newInterview.put(LIVE_ENABLED, interview.getLiveEnabled());
		newInterview.put(LIVE_RECORDING, (interview.getLiveRecording() != null && interview.getLiveRecording()) ? "true" : "false");

		// mobile interview should have only one instance of interview's data so:
		clearInterviews();
		// The deletes come after the values are built and before any insert, so the new interview
		// becomes the only row.
		clearQuestions();
		clearCustomVideos();

		// The empty nullColumnHack has no effect here because the values always contain columns.
		db.insert(DB_TABLE_INTERVIEWS, "", newInterview);

		if (interview.getQuestions() != null) {
			for (int i = 0; i < interview.getQuestions().size(); i++) {

				Question question = interview.getQuestions().get(i);

				ContentValues newQuestion = new ContentValues();

				newQuestion.put(QID, question.getId());
				newQuestion.put(RESPONSE_TYPE, question.getResponseType());
				// A zero duration becomes 30: getDuration() of 0 stores 30, and 45 stores 45.
				// Preparation time on the next line follows the same rule.
				newQuestion.put(DURATION, question.getDuration() != 0 ? question.getDuration() : 30);
				newQuestion.put(PREPARATION_TIME, question.getPreparationTime() != 0 ? question.getPreparationTime() : 30);
				newQuestion.put(QUESTION_ID, question.getQuestionId());
				newQuestion.put(CREATOR_ID, question.getCreatorId());
				// Stored so that getQuestions(type, order) can sort by it.
				newQuestion.put(POSITION, question.getPosition());
				newQuestion.put(BODY, question.getBody());
				newQuestion.put(SECURE_TOKEN, question.getSecureToken());
				// Stored as "true" or "false", which is the exact string that
				// numberOfTimedTextQuestions matches.
				newQuestion.put(TIMED, (question.getTimed() != null && question.getTimed()) ? "true" : "false");

				db.insert(DB_TABLE_QUESTIONS, "", newQuestion);
			}
		}

		// Videos are inserted in list order, so the ascending _id order in getCustomVideos returns
		// them in that order.
		if (interview.getCustomVideos() != null) {
			for (int i = 0; i < interview.getCustomVideos().size(); i++) {

				CustomVideos customVideo = interview.getCustomVideos().get(i);

				ContentValues newCustomVideo = new ContentValues();

				newCustomVideo.put(WHEN_SHOWN,customVideo.getWhenShown());
				newCustomVideo.put(YOUTUBE_KEY,customVideo.getYoutubeKey());
				newCustomVideo.put(URL,customVideo.getUrl());

				db.insert(DB_TABLE_CUSTOM_VIDEOS, "", newCustomVideo);
			}
		}
	}

	/**
	 * Removes all rows; because the key uses AUTOINCREMENT, later inserts keep getting higher _id
	 * values instead of reusing old ones.
	 */
	public void clearInterviews() throws SQLException
	{
		db.execSQL("delete from " + DB_TABLE_INTERVIEWS);
	}

	public Cursor getQuestions()
	{
		return db.query(DB_TABLE_QUESTIONS, null, null, null, null, null, ID + " " + ASC);
	}

	/**
	 * type is bound as a query argument, but order is appended as raw text after "position ", so
	 * it must be "ASC" or "DESC". For example, getQuestions(t, ASC) returns rows whose
	 * response_type equals t, sorted by position in ascending order.
	 */
	public Cursor getQuestions(String type, String order)
	{
    	return db.query(DB_TABLE_QUESTIONS, null, "response_type = ?", new String[] {type}, null, null, POSITION + " " + order);
	}

	/**
	 * Counts by running the query and taking the cursor's row count, then closes the cursor. It
	 * returns 0 when nothing matches or the cursor is null.
	 */
	public int numberOfQuestions(String type)
	{
    	Cursor c = db.query(DB_TABLE_QUESTIONS, null, "response_type = ?", new String[] {type}, null, null, null);
    	int count = 0;

    	if (c != null) {
    		count = c.getCount();
    		c.close();
    	}

 		return count;
	}

	/**
	 * Counts rows whose timed column is exactly "true", with no filter on response_type.
	 */
	public int numberOfTimedTextQuestions()
	{
		Cursor c = db.query(DB_TABLE_QUESTIONS, null, TIMED + " = ?", new String[] {"true"}, null, null, null);
		int count = 0;

		if (c != null) {
			count = c.getCount();
			c.close();
		}

 		return count;
	}

	public void clearQuestions() throws SQLException
	{
		db.execSQL("delete from " + DB_TABLE_QUESTIONS);
	}

	/**
	 * Returns every custom-video row in insertion order; the caller must close the cursor.
	 */
	public Cursor getCustomVideos()
	{
		return db.query(DB_TABLE_CUSTOM_VIDEOS, null, null, null, null, null, ID + " " + ASC);
	}

	/**
	 * Called by addInterview along with the other two clears, so it runs each time a new interview
	 * is stored.
	 */
	public void clearCustomVideos() throws SQLException
	{
		db.execSQL("delete from " + DB_TABLE_CUSTOM_VIDEOS);
	}
}
