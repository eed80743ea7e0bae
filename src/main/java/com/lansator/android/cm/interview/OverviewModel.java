/*
 * Backs an interview overview by counting text and video questions from the local database,
 * holding the current UserInterview in memory and in shared preferences, and picking the next
 * unanswered question. Most remote calls run as RxJava chains that refresh an expired token and
 * save it before calling the API. A video answer goes through splitFile, which splits the
 * recording into files in a per-question private directory and emits them through a shared
 * OnSubscribe; uploadChunk sends each file, checks its hash, updates progress and calls that
 * emitter again for more. checkPreviousResponses is the only place that sets client and impalaUrl,
 * so it must run before sayHello, submitUploadToImpala or uploadChunk. A negative "interview_id"
 * preference selects practice mode, and those paths make no network call.
 */
package com.lansator.android.cm.interview;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.gson.JsonObject;
import com.lansator.android.cm.CandidateMobile;
import com.lansator.android.cm.DatabaseConnector;
import com.lansator.android.cm.api.ApiUtils;
import com.lansator.android.cm.beans.Answer;
import com.lansator.android.cm.beans.ImpalaConfiguration;
import com.lansator.android.cm.beans.ImpalaHello;
import com.lansator.android.cm.beans.ImpalaStatus;
import com.lansator.android.cm.beans.NextAnswer;
import com.lansator.android.cm.beans.TextAnswer;
import com.lansator.android.cm.beans.Token;
import com.lansator.android.cm.beans.UserInterview;
import com.lansator.android.cm.logger.Logger;
import com.lansator.android.cm.utils.BaseUtils;
import com.lansator.android.cm.utils.FileSplit;
import com.lansator.android.cm.utils.MD5;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

class OverviewModel {

  /**
   * Tag passed to Logger for this class's messages.
   */
  private static final String TAG = "OverviewModel";

  /**
   * Set only from the "allow_candidate_retries" column when it reads "true", ignoring case.
   */
  private boolean canRetry = false;
  /**
   * Fallback for getNumberOfRetries until a UserInterview has been loaded.
   */
  private int retries = 0;
  /**
   * Counted once in the constructor and never changed afterwards.
   */
  private int text_questions = 0;
  /**
   * Recounted from zero on every checkNextQuestion call, inside isAvailable.
   */
  private int text_questions_answered = 0;
  private int video_questions = 0;
  private int video_questions_answered = 0;
  private UserInterview userInterview;
  private Integer expiration;
  private String company_name;

  /**
   * Built once, on the first checkPreviousResponses call, and reused by every later status, hello,
   * upload and finish call; null until then.
   */
  private OkHttpClient client = null;
  /**
   * Uploads emitted to the subscriber and not yet confirmed or requeued; read and changed under
   * the model's lock, and the emitter keeps it at three or below.
   */
  private int connections = 0;
  /**
   * Progress reported to the caller; raised by setUploadPercentage and reset to 0 by saveAnswer
   * and by checkNextQuestion when no question is left.
   */
  private int current_percentage = 0;

  private SharedPreferences prefs;

  private String impalaUrl;
  private PersistentCookieJar cookieJar;
  /**
   * Emitter built in splitFile; uploadChunk and uploadChunkAgain call it again with the saved
   * subscriber to release more files.
   */
  private Observable.OnSubscribe<File> observer;
  /**
   * Last subscriber to observer, kept so later upload callbacks can push files and signal
   * completion.
   */
  private Subscriber<? super File> subscriber;

  /**
   * Reads only the first interview row for deadline, retry settings and company name, then walks
   * every question once to fill the text and video counts.
   */
  OverviewModel() {
    prefs = CandidateMobile.getContext().getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE);


    DatabaseConnector db = new DatabaseConnector(CandidateMobile.getContext());
    db.open();
    Cursor cursor = db.getInterviews();
    cursor.moveToFirst();
    expiration =
        cursor.getInt(cursor.getColumnIndexOrThrow("candidate_deadline_timestamp"));

    String canCandidateRetry =
        cursor.getString(cursor.getColumnIndexOrThrow("allow_candidate_retries"));

    if ((canCandidateRetry != null) && canCandidateRetry.equalsIgnoreCase("true")) {
      canRetry = true;
    }
    retries =
        cursor.getInt(cursor.getColumnIndexOrThrow("candidate_retries"));

    company_name =
        cursor.getString(cursor.getColumnIndexOrThrow("company_name"));
    cursor.close();


    Cursor available_questions = db.getQuestions();

    if ((available_questions != null) && (available_questions.getCount() > 0)) {
      for (int i = 0; i < available_questions.getCount(); i++) {
        available_questions.moveToPosition(i);
        String responseType =
            available_questions.getString(available_questions.getColumnIndexOrThrow(
                "response_type"));
        // Any response type other than "text" (ignoring case) is counted as a video question.
        if (responseType.equalsIgnoreCase("text")) {
          text_questions += 1;
        } else {
          video_questions += 1;
        }
      }
    }
    // The null check is repeated because the cursor is closed even when it holds no rows.
    if (available_questions != null) {
      available_questions.close();
    }
    db.close();
  }

  /**
   * Practice mode answers from memory at once; otherwise the chain refreshes the token if expired,
   * saves it, posts {"user_interview": {"interview_id": id, "mobile": "android"}} with the stored
   * access token, stores the returned interview and then picks the next question from the local
   * database.
   */
  Observable<NextAnswer> createUserInterview() {
    if (prefs.getInt("interview_id", 0) < 0) {
      createPracticeUserInterview();
      return Observable.just(checkNextQuestion());
    }
    return Observable.just(BaseUtils.getToken())
        .flatMap(new Func1<Token, Observable<Token>>() {
          @Override public Observable<Token> call(Token token) {
            if (token.isExpired()) {
              return BaseUtils.toToken(
                  ApiUtils.refresh().getAccessToken("mobile", "refresh_token", token.getRefreshToken()));
            }

            return Observable.just(token);
          }
        })
        .flatMap(new Func1<Token, Observable<UserInterview>>() {
          @Override public Observable<UserInterview> call(Token token) {

            // The token is saved before the request below reads the "access_token" preference.
            BaseUtils.saveToken(token);

            JsonObject object = new JsonObject();
            object.addProperty("interview_id", prefs.getInt("interview_id", 0));
            object.addProperty("mobile", "android");
            JsonObject parent = new JsonObject();
            parent.add("user_interview", object);

            return ApiUtils.getUserInterviewApi().createInterview(prefs.getString("access_token", null), parent);
          }
        })
        .flatMap(new Func1<UserInterview, Observable<NextAnswer>>() {
          @Override public Observable<NextAnswer> call(UserInterview userInterview) {
            saveUserInterview(userInterview);
            return Observable.just(checkNextQuestion());
          }
        });
  }


  /**
   * Builds a local interview with every id set to -1, one retry and state "invited", so
   * saveUserInterview also resets UPLOADING_QUESTION to 0.
   */
  private void createPracticeUserInterview() {
    UserInterview practiceInterview = new UserInterview();
    practiceInterview.setId(-1);
    practiceInterview.setInterviewId(-1);
    practiceInterview.setMobile("iphone");
    practiceInterview.setCode("PRACTICE");
    practiceInterview.setRetriesRemaining(1);
    practiceInterview.setState("invited");
    practiceInterview.setTotalRetries(1);
    practiceInterview.setUserId(-1);
    saveUserInterview(practiceInterview);
  }


  /**
   * Practice mode reuses the in-memory interview when there is one, so answers already recorded in
   * this model are kept; otherwise the stored "user_interview_id" is fetched from the server after
   * the token step.
   */
  Observable<NextAnswer> getUserInterview() {
    if (prefs.getInt("interview_id", 0) < 0) {
      if (userInterview == null) {
        createPracticeUserInterview();
      }
      return Observable.just(checkNextQuestion());
    }
    return Observable.just(BaseUtils.getToken())
        .flatMap(new Func1<Token, Observable<Token>>() {
          @Override public Observable<Token> call(Token token) {
            if (token.isExpired()) {
              return BaseUtils.toToken(
                  ApiUtils.refresh().getAccessToken("mobile", "refresh_token", token.getRefreshToken()));
            }

            return Observable.just(token);
          }
        })
        .flatMap(new Func1<Token, Observable<UserInterview>>() {
          @Override public Observable<UserInterview> call(Token token) {

            BaseUtils.saveToken(token);

            return ApiUtils.retrieveUserInterview().retrieve(
                String.valueOf(prefs.getInt("user_interview_id", 0)),
                prefs.getString("access_token", null));
          }
        })
        .flatMap(new Func1<UserInterview, Observable<NextAnswer>>() {
          @Override public Observable<NextAnswer> call(UserInterview userInterview) {
            saveUserInterview(userInterview);
            return Observable.just(checkNextQuestion());
          }
        });
  }


  /**
   * The stored id and code are what later calls read back: the id for retrieve, retry and submit,
   * and the code, joined to CandidateMobile.prefix, for every upload path.
   */
  private void saveUserInterview(UserInterview userInterview) {
    SharedPreferences.Editor edit = prefs.edit();
    // Only an interview still in state "invited" clears the UPLOADING_QUESTION counter; other
    // states keep its stored value.
    if (userInterview.getState().equals("invited")) {
      edit.putInt(CandidateMobile.UPLOADING_QUESTION, 0);
    }
    edit.putInt("user_interview_id", userInterview.getId());
    edit.putString("user_interview_code", userInterview.getCode());
    edit.apply();
    this.userInterview = userInterview;
  }


  Integer getExpiration() {
    return expiration;
  }


  /**
   * Prefers the remaining retries of the loaded interview over the database column read in the
   * constructor.
   */
  int getNumberOfRetries() {

    return userInterview != null ? userInterview.getRetriesRemaining() : retries;
  }

  boolean getCanRetry() {
    return canRetry;
  }

  int getNumberOfTextQuestions() {
    return text_questions;
  }

  int getNumberOfVideoQuestions() {
    return video_questions;
  }


  /**
   * Walks the questions in cursor order and returns the first one without a finished answer, so
   * the answered counters only include questions before it. Example: rows A (text, finished), B
   * (video, open), C (video, finished) give B with current question 1, text answered 1, video
   * answered 0, since C is never reached. Returns null when every question is finished.
   */
  private NextAnswer checkNextQuestion() {
    NextAnswer next_answer = null;

    video_questions_answered = 0;
    text_questions_answered = 0;

    DatabaseConnector db = new DatabaseConnector(CandidateMobile.getContext());
    db.open();
    Cursor available_questions = db.getQuestions();
    if ((available_questions != null) && (available_questions.getCount() > 0)) {


      for (int i = 0; i < available_questions.getCount(); i++) {
        available_questions.moveToPosition(i);
        boolean isAvailable = true;

        int questionId = available_questions.getInt(available_questions.getColumnIndexOrThrow("id"));
        // The total row count, so it is the same for every question returned.
        int numberOfQuestions = available_questions.getCount();
        String questionToAnswer =
            available_questions.getString(available_questions.getColumnIndexOrThrow("body"));
        int questionToAnswerDuration = available_questions.getInt(available_questions.getColumnIndexOrThrow(
            "duration"));
        int questionToAnswerPrepTime = available_questions.getInt(available_questions.getColumnIndexOrThrow(
            "preparation_time"));
        String typeOfQuestionResponse =
            available_questions.getString(available_questions.getColumnIndexOrThrow(
                "response_type"));

        // The timed flag is stored as text and counts as true only for "true", ignoring case.
        String isTimed = available_questions.getString(available_questions.getColumnIndexOrThrow("timed"));
        boolean isQuestionTimed = false;
        if (isTimed != null && isTimed.equalsIgnoreCase("true")) {
          isQuestionTimed = true;
        }


        isAvailable = isAvailable(typeOfQuestionResponse, questionId);

        if (isAvailable) {


          next_answer = new NextAnswer();
          next_answer.setCurrentQuestion(i);
          next_answer.setNumberOfQuestions(numberOfQuestions);
          next_answer.setQuestionId(questionId);
          next_answer.setBody(questionToAnswer);
          next_answer.setDuration(questionToAnswerDuration);
          next_answer.setPrepTime(questionToAnswerPrepTime);
          next_answer.setType(typeOfQuestionResponse);
          next_answer.setTimed(isQuestionTimed);
          // The cursor and database are closed here because this path returns before the shared
          // close below.
          available_questions.close();
          db.close();
          return next_answer;
        }
      }
    }
    if (available_questions != null) {
      available_questions.close();
    }
    db.close();

    // With nothing left to answer, the upload slot count and progress start from zero for the next
    // run.
    connections = 0;
    current_percentage = 0;
    return next_answer;
  }

  /**
   * Requires userInterview to be set. Compares "text" exactly to choose between the text and video
   * answer lists, and counts every finished answer for the question, so two finished entries for
   * one question raise the counter twice.
   */
  private boolean isAvailable(String typeOfQuestionResponse, int questionId) {
    boolean isAvailable;
    ArrayList<Answer> answers = null;

    if (typeOfQuestionResponse.equals("text")) {
      // The list is copied, so the loop below reads a snapshot of the interview's answers.
      answers = new ArrayList<Answer>(userInterview.getAnswersText());
    } else {

      answers = new ArrayList<Answer>(userInterview.getAnswers());
    }

    isAvailable = true;
    for (int a = 0; a < answers.size(); a++) {
      Answer answer = answers.get(a);
      if ((answer.getQuestionId() == questionId) && (answer.getState().equals("finished"))) {

        if (!typeOfQuestionResponse.equals("text")) {
          video_questions_answered += 1;
        } else {
          text_questions_answered += 1;
        }
        isAvailable = false;
      }
    }
    return isAvailable;
  }

  int getTextQuestionsAnswered() {
    return text_questions_answered;
  }

  int getVideoQuestionsAnswered() {
    return video_questions_answered;
  }


  /**
   * Records the answer only in memory, with no server call, after clearing the saved draft of a
   * timed text answer; only an answer whose state is "finished" makes isAvailable skip its
   * question.
   */
  NextAnswer saveTextAnswer(TextAnswer textAnswer) {

    SharedPreferences.Editor edit = prefs.edit();
    edit.remove("TIMED_TEXT_BODY");
    edit.remove("TIMED_TIME_USED");
    edit.apply();

    Answer answer = new Answer();
    answer.setId(textAnswer.getId());
    answer.setQuestionId(textAnswer.getQuestionId());
    answer.setState(textAnswer.getState());
    userInterview.getAnswersText().add(answer);

    return checkNextQuestion();
  }

  /**
   * Fetches the upload configuration with the stored access token, makes sure the client exists,
   * asks for the upload state of this question and, when it is incomplete, reconciles the local
   * files with the names the server lists.
   */
  Observable<ImpalaStatus> checkPreviousResponses(final int questionId) {
    return ApiUtils.getImpalaConfiguration()
        .retrieve(prefs.getString("access_token", null))
        .flatMap(new Func1<ImpalaConfiguration, Observable<OkHttpClient>>() {
          @Override
          public Observable<OkHttpClient> call(ImpalaConfiguration impalaConfiguration) {
            // Because both impalaUrl and the client are set only inside this check, later calls
            // keep the first configuration's URL and credentials.
            if (client == null) {
              OverviewModel.this.impalaUrl = impalaConfiguration.getUrl();
              cookieJar = new PersistentCookieJar(new SetCookieCache(),
                  new SharedPrefsCookiePersistor(CandidateMobile.getContext()));
              // The debug build adds a full body logger; both branches otherwise use 10 s connect
              // and write, 30 s read timeouts, a persistent cookie jar and an interceptor that
              // adds User-Agent and basic authorization to every request.
              if (CandidateMobile.TTI_DEBUG) {
                HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
                interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
                client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(interceptor)
                    .addInterceptor(new Interceptor() {
                      @Override
                      public Response intercept(Chain chain) throws IOException {
                        Request.Builder builder = chain.request().newBuilder();
                        builder.addHeader("User-Agent", CandidateMobile.getUserAgent(CandidateMobile.getContext()));
                        builder.addHeader("Authorization",
                            Credentials.basic(impalaConfiguration.getUsername(),
                                impalaConfiguration.getPassword()));
                        Request request = builder.build();
                        return chain.proceed(request);
                      }
                    })
                    .cookieJar(cookieJar)
                    .build();
              } else {
                client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(new Interceptor() {
                      @Override
                      public Response intercept(Chain chain) throws IOException {
                        Request.Builder builder = chain.request().newBuilder();
                        builder.addHeader("User-Agent", CandidateMobile.getUserAgent(CandidateMobile.getContext()));
                        builder.addHeader("Authorization",
                            Credentials.basic(impalaConfiguration.getUsername(),
                                impalaConfiguration.getPassword()));
                        Request request = builder.build();
                        return chain.proceed(request);
                      }
                    })
                    .cookieJar(cookieJar)
                    .build();
              }
            }
            return Observable.just(client);
          }
        })
        .flatMap(new Func1<OkHttpClient, Observable<ImpalaStatus>>() {
          @Override
          public Observable<ImpalaStatus> call(OkHttpClient client) {
            return ApiUtils.getImpalaStatus(client, impalaUrl)
                .getState(CandidateMobile.prefix + prefs.getString("user_interview_code", null),
                    String.valueOf(questionId));
          }
        })
        .flatMap(new Func1<ImpalaStatus, Observable<ImpalaStatus>>() {
          @Override
          public Observable<ImpalaStatus> call(ImpalaStatus impalaStatus) {
            // Only a negative state with a non-empty name list changes local files; the status is
            // passed on unchanged either way.
            if (!impalaStatus.getState()) {
              List<String> multi = impalaStatus.getMulti();
              if (multi != null && multi.size() > 0) {
                listFiles(multi, questionId);
              }
            }
            return Observable.just(impalaStatus);
          }
        });
  }

  /**
   * Uses the listFiles filter only for its side effect on each file; the returned array is
   * discarded. For a file named "7.up" the base name is "7": if "7" is in multi the marker stays,
   * otherwise removeUp turns it back into "7" so reloadDir will emit it again.
   */
  private void listFiles(final List<String> multi, final int questionId) {
    File parent = CandidateMobile.getContext().getDir(String.valueOf(questionId), Context.MODE_PRIVATE);

    parent.listFiles(new FileFilter() {
      @Override
      public boolean accept(File pathname) {

        if (pathname.getName().contains(".up")) {
          String fileName[] = pathname.getName().split("\\.up");
          String file = fileName[0];
          if (multi.contains(file)) {
            return true;
          }
          removeUp(pathname);
          return true;
        }
        return false;
      }
    });
  }

  /**
   * Keeps the absolute path before the first ".up"; the rename result is not checked.
   */
  private void removeUp(File pathname) {
    String[] file = pathname.getAbsolutePath().split("\\.up");
    pathname.renameTo(new File(file[0]));
  }

  /**
   * Wraps the current client, which is still null unless checkPreviousResponses has run.
   */
  Observable<ImpalaHello> sayHello() {
    return Observable.just(client)
        .flatMap(new Func1<OkHttpClient, Observable<ImpalaHello>>() {
          @Override
          public Observable<ImpalaHello> call(OkHttpClient okHttpClient) {
            return ApiUtils.helloImpala(okHttpClient, impalaUrl).hello();
          }
        });
  }

  /**
   * Asks the server whether all parts of this question arrived; if so calls finish for the bucket,
   * then posts the video answer record and stores the answer locally when the server returns it as
   * finished.
   */
  Observable<NextAnswer> submitUploadToImpala(final NextAnswer na) {
    return ApiUtils.getImpalaStatus(client, impalaUrl)
        .getState(CandidateMobile.prefix + prefs.getString("user_interview_code", null),
            String.valueOf(na.getQuestionId()))
        .flatMap(new Func1<ImpalaStatus, Observable<ImpalaStatus>>() {
          @Override
          public Observable<ImpalaStatus> call(ImpalaStatus impalaStatus) {
            if (impalaStatus.getState()) {
              return ApiUtils.finishImpala(client, impalaUrl)
                  .finish(CandidateMobile.prefix + prefs.getString("user_interview_code", null),
                      String.valueOf(na.getQuestionId()),
                      CandidateMobile.getkAmazonBucketId());
            } else {

              // A server message containing "Invalid video file", a non-empty list of names, or
              // neither of them ends the stream with its own error message.
              if (impalaStatus.getErrormsg() != null && impalaStatus.getErrormsg().contains("Invalid video file")) {
                throw new RuntimeException("Invalid video file");
              } else if (impalaStatus.getMulti() != null && impalaStatus.getMulti().size() > 0) {

                throw new RuntimeException("missing");
              }
            }
            return Observable.error(new RuntimeException("Upload incomplete"));
          }
        })
        .flatMap(new Func1<ImpalaStatus, Observable<TextAnswer>>() {
          @Override
          public Observable<TextAnswer> call(ImpalaStatus impalaStatus) {
            // Builds the answer with keys prefix + code + "/" + questionId + ".mp4" and ".jpeg" in
            // the same bucket, and an end time taken from the VIDEO_LENGTH saved by split.
            if (impalaStatus != null && impalaStatus.getState()) {
              JsonObject object = new JsonObject();
              object.addProperty("question_id", na.getQuestionId());
              object.addProperty("user_interview_id", prefs.getInt("user_interview_id", 0));
              object.addProperty("type", "video");
              object.addProperty("bucket", CandidateMobile.getkAmazonBucketId());
              object.addProperty("snapshot_bucket", CandidateMobile.getkAmazonBucketId());
              object.addProperty("file_key",
                  CandidateMobile.prefix + prefs.getString("user_interview_code", null) + "/" + na.getQuestionId() + ".mp4");
              object.addProperty("snapshot_key",
                  CandidateMobile.prefix + prefs.getString("user_interview_code", null) + "/" + na.getQuestionId() + ".jpeg");
              object.addProperty("start_time", 0);
              object.addProperty("end_time", String.valueOf(prefs.getLong("VIDEO_LENGTH", 0)));

              JsonObject parent = new JsonObject();
              parent.add("answer", object);

              return ApiUtils.submitVideoAnswer().submit(prefs.getString("access_token", null), parent);
            }
            return null;
          }
        })
        .flatMap(new Func1<TextAnswer, Observable<NextAnswer>>() {
          @Override
          public Observable<NextAnswer> call(TextAnswer answer) {

            // The returned answer must match this question and be "finished"; any other reply
            // emits null instead of a next question.
            if (answer != null
                && answer.getQuestionId() == na.getQuestionId()
                && answer.getState().equals("finished")) {
              return Observable.just(saveAnswer(answer));
            }

            return Observable.just(null);
          }
        });
  }


  /**
   * Clears the stored byte counters and resets progress, removes the temporary video, thumbnail
   * and question directory only when the question id is greater than 3, then records the answer in
   * memory and picks the next question.
   */
  NextAnswer saveAnswer(TextAnswer answer) {


    SharedPreferences.Editor edit = prefs.edit();
    edit.remove("BYTES_TRANSFERED");
    edit.remove("TRANSFER_LENGTH");
    edit.apply();
    current_percentage = 0;

    if (answer.getQuestionId() > 3) {
      File expectedDestinationFile = CandidateMobile.getContext().getFilesDir();
      File videoFile = new File(expectedDestinationFile.getAbsolutePath(), "_temp.mp4");
      if (videoFile.exists()) {
        videoFile.delete();
      }
      File thumbNailFile = new File(expectedDestinationFile.getAbsolutePath(), "_temp.jpeg");
      if (thumbNailFile.exists()) {
        thumbNailFile.delete();
      }
      // Uses the same per-question directory that split, moveFile and the upload methods use.
      deleteFolder(CandidateMobile.getContext().getDir(String.valueOf(answer.getQuestionId()), Context.MODE_PRIVATE));
    }

    Answer simpleAnswer = new Answer();
    simpleAnswer.setId(answer.getId());
    simpleAnswer.setQuestionId(answer.getQuestionId());
    simpleAnswer.setState(answer.getState());
    userInterview.getAnswers().add(simpleAnswer);

    return checkNextQuestion();
  }

  /**
   * Greets the server when the recording exists, splits it, then deletes it, moves it whole, or
   * fails with "damaged" depending on the split result, and finally returns an Observable whose
   * subscription runs the chunk emitter defined below.
   */
  Observable<File> splitFile(final File videoAnswer, final int questionId) {
    return Observable.just(videoAnswer.exists())
        .flatMap(new Func1<Boolean, Observable<ImpalaHello>>() {
          @Override
          public Observable<ImpalaHello> call(Boolean aBoolean) {
            // A missing file skips the greeting and continues with an empty ImpalaHello; split
            // then returns 0.
            if (aBoolean) {
              return sayHello();
            }
            return Observable.just(new ImpalaHello());
          }
        })
        .flatMap(new Func1<ImpalaHello, Observable<Integer>>() {
          @Override
          public Observable<Integer> call(ImpalaHello impalaHello) {

            return Observable.just(split(videoAnswer, questionId));
          }
        })
        .flatMap(new Func1<Integer, Observable<Boolean>>() {
          @Override
          public Observable<Boolean> call(Integer integer) {
            // A positive result leaves the parts in the question directory, so the original can
            // go; 0 moves the whole file there as one part; a negative result means the thumbnail
            // could not be made.
            if (integer > 0) {

              videoAnswer.delete();
            } else if (integer == 0) {

              moveFile(videoAnswer, questionId);
            } else {

              Logger.log(TAG, "damaged video: " + questionId, Logger.LogLevel.ERROR);
              throw new RuntimeException("damaged");
            }

            Logger.log(TAG, "sending video answer: " + questionId, Logger.LogLevel.DEBUG);
            return Observable.just(true);
          }
        })
        .flatMap(new Func1<Boolean, Observable<File>>() {
          @Override
          public Observable<File> call(Boolean aBoolean) {
            // Emits pending chunks, keeping at most three uploads in flight at once.
            observer = new Observable.OnSubscribe<File>() {
              @Override
              public void call(final Subscriber<? super File> subscriber) {
                setSubscriber(subscriber);
                // Uploads finish on several threads, so the count of uploads in flight and the
                // pending files are read and changed under the model's lock.
                synchronized (OverviewModel.this) {
                  // Each pass lists the pending files again, so files renamed by other threads are
                  // seen. With two or more pending, the first is marked and emitted and the method
                  // recurses; the same thread re-enters the monitor. With exactly one pending, it
                  // is emitted only when nothing is in flight. Example: four pending and none in
                  // flight emits three, then stops at the limit.
                  File[] files = reloadDir(questionId);

                  if (connections < 3 && files != null) {
                    if (files.length == 1) {
                      if (connections == 0) {
                        File newFile = renameUp(files[0]);
                        connections++;
                        subscriber.onNext(newFile);
                      }
                    } else {
                      File newFile = renameUp(files[0]);
                      connections++;
                      subscriber.onNext(newFile);
                      call(subscriber);
                    }
                  }
                }
              }
            };
            return new VideoAnswerObserver();
          }
        });
  }


  /**
   * Saves the video length and file size first, then the thumbnail; returns -1 when the thumbnail
   * fails, the FileSplit result on success, and 0 when the file is missing or splitting throws
   * IOException.
   */
  private int split(File file, int questionId) {

    long videoLength = 0;

    if (file.exists()) {
      videoLength = FileSplit.getVideoLength(file);

      SharedPreferences.Editor edit = prefs.edit();
      edit.putLong("VIDEO_LENGTH", videoLength);
      edit.putLong("TRANSFER_LENGTH", file.length());
      edit.apply();

      // createThumbnail raises TRANSFER_LENGTH to include the thumbnail, so progress covers both
      // files.
      File thumbNailObj = createThumbnail(file, questionId);
      if (thumbNailObj == null) {
        return -1;
      }

      try {

        return FileSplit.splitFile(file, 410);
      } catch (IOException e) {
        if (CandidateMobile.TTI_DEBUG) {
          e.printStackTrace();
        }
      }
    }
    return 0;
  }

  /**
   * Takes the frame at 3000 microseconds (the unit getFrameAtTime uses), scales it to 640x480
   * without filtering and writes it as JPEG at quality 70 to "<questionId>.jpeg" in the question
   * directory, where reloadDir lists it with the other parts.
   */
  private File createThumbnail(File path, int questionId) {

    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
    File newFile = null;
    if (path.exists()) {
      try {
        mediaMetadataRetriever.setDataSource(path.getAbsolutePath());
        Bitmap bmFrame = mediaMetadataRetriever.getFrameAtTime(3000);
        // A file it cannot read, or a null frame that makes createScaledBitmap throw, ends here
        // before newFile is set, so null is returned.
        Bitmap bitmap = Bitmap.createScaledBitmap(bmFrame, 640, 480, false);
        File expectedDestinationFile = CandidateMobile.getContext()
            .getDir(String.valueOf(questionId), Context.MODE_PRIVATE);
        newFile = new File(expectedDestinationFile.getAbsolutePath(), questionId
            + "."
            + "jpeg");

        FileOutputStream out = new FileOutputStream(newFile);

        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
        out.flush();
        out.close();
        SharedPreferences.Editor edit = prefs.edit();

        edit.putLong("TRANSFER_LENGTH", path.length() + newFile.length());
        edit.apply();
      } catch (Exception e) {
        if (CandidateMobile.TTI_DEBUG) {
          e.printStackTrace();
        }
      } finally {
        try {
          // The retriever is released on every path, including failures.
          mediaMetadataRetriever.release();
        } catch (IOException ignored) {
        }
      }
    }
    return newFile;
  }


  /**
   * Copies the file with a 1 KB buffer into the question directory under the same name and deletes
   * the source only after the copy closes, so any exception leaves the source in place.
   */
  private void moveFile(File videoAnswerData, int questionId) {
    if (videoAnswerData.exists()) {
      try {

        File expectedDestinationFile = CandidateMobile.getContext()
            .getDir(String.valueOf(questionId), Context.MODE_PRIVATE);
        InputStream in = new FileInputStream(videoAnswerData.getAbsolutePath());
        OutputStream out = new FileOutputStream(expectedDestinationFile.getAbsolutePath()
            + "/"
            + videoAnswerData.getName());

        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) != -1) {
          out.write(buf, 0, len);
        }
        in.close();
        out.flush();
        out.close();
        videoAnswerData.delete();
      } catch (Exception e) {
        if (CandidateMobile.TTI_DEBUG) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Kept in a field so upload callbacks on other threads can reach the same subscriber.
   */
  private void setSubscriber(Subscriber<? super File> s) {
    subscriber = s;
  }

  /**
   * Lists files whose names do not contain ".up", which are the ones not yet taken by an upload,
   * sorted in lexicographic order of their pathnames.
   */
  private File[] reloadDir(int questionId) {
    File parent = CandidateMobile.getContext().getDir(String.valueOf(questionId), Context.MODE_PRIVATE);

    File[] files = parent.listFiles(new FileFilter() {
      @Override
      public boolean accept(File pathname) {
        if (!pathname.getName().contains(".up")) {
          return true;
        }
        return false;
      }
    });
    Arrays.sort(files);
    return files;
  }

  /**
   * The ".up" suffix marks a file as taken; the new File is returned even when the rename fails.
   */
  private File renameUp(File f) {
    File newFile = new File(f.getAbsolutePath() + ".up");
    f.renameTo(newFile);
    return newFile;
  }

  /**
   * Refreshes the token if needed, asks the server to retry the stored user interview with the
   * token's access token, and fails with "completed" when the returned state is empty or
   * "complete"; otherwise stores it and picks the next question.
   */
  public Observable<NextAnswer> retry() {
    return Observable.just(BaseUtils.getToken())
        .flatMap(new Func1<Token, Observable<Token>>() {
          @Override public Observable<Token> call(Token token) {
            if (token.isExpired()) {
              return BaseUtils.toToken(
                  ApiUtils.refresh().getAccessToken("mobile", "refresh_token", token.getRefreshToken()));
            }

            return Observable.just(token);
          }
        })
        .flatMap(new Func1<Token, Observable<UserInterview>>() {
          @Override public Observable<UserInterview> call(Token token) {

            BaseUtils.saveToken(token);
            return ApiUtils.retryInterviewApi()
                .retryInterview(String.valueOf(prefs.getInt("user_interview_id", 0)),
                    token.getAccessToken());
          }
        })
        .flatMap(new Func1<UserInterview, Observable<NextAnswer>>() {
          @Override public Observable<NextAnswer> call(UserInterview userInterview) {

            String state = userInterview.getState();
            if (!BaseUtils.isValid(state) || state.equals("complete")) {
              throw new RuntimeException("completed");
            }

            saveUserInterview(userInterview);

            return Observable.just(checkNextQuestion());
          }
        });
  }


  /**
   * Practice only, with no network: sets retries to zero and empties both answer lists, so
   * checkNextQuestion starts again from the first question. Requires userInterview to be set.
   */
  Observable<NextAnswer> retryPractice() {
    userInterview.setRetriesRemaining(0);
    userInterview.setAnswersText(new ArrayList<Answer>());
    userInterview.setAnswers(new ArrayList<Answer>());
    saveUserInterview(userInterview);
    return Observable.just(checkNextQuestion());
  }

  int getCurrentPercentage() {
    return current_percentage;
  }


  /**
   * After the given delay in seconds, reads the whole file into memory and uploads it as
   * octet-stream under its name without ".up". On success the slot is freed and either the stream
   * completes with 100 or more files are emitted; on failure with network available the file is
   * requeued.
   */
  Observable<Integer> uploadChunk(File file, int delay, final int questionId) {
    return Observable.just(file)
        .delay(delay, TimeUnit.SECONDS)
        .flatMap(new Func1<File, Observable<ImpalaStatus>>() {
          @Override
          public Observable<ImpalaStatus> call(File file) {
            try {
              InputStream inputStream = new FileInputStream(file);
              byte[] bytes = new byte[inputStream.available()];
              while (inputStream.read(bytes) != -1) {

              }
              inputStream.close();
              RequestBody requestBody =
                  RequestBody.create(MediaType.parse("application/octet-stream"), bytes);
              return ApiUtils.uploadToImpala(client, impalaUrl)
                  .upload(CandidateMobile.prefix + prefs.getString("user_interview_code", null),
                      String.valueOf(questionId),
                      file.getName().split("\\.up")[0], CandidateMobile.getkAmazonBucketId(), requestBody);
            } catch (Exception e) {
              return Observable.error(e);
            }
          }
        })
        .flatMap(new Func1<ImpalaStatus, Observable<Integer>>() {
          @Override
          public Observable<Integer> call(ImpalaStatus impalaStatus) {
            // Success needs both a positive state and a hash that matches the local file.
            if (impalaStatus.getState() && checkHash(impalaStatus, questionId)) {

              synchronized (OverviewModel.this) {
                // Progress and slots change only while an upload is counted as in flight, under
                // the same lock the emitter uses.
                if (connections > 0) {

                  setUploadPercentage(impalaStatus.getFileName(), questionId);
                  reduceConnections();
                  File[] parent = reloadDir(questionId);
                  // Completes only when no pending file is left and no other upload is still in
                  // flight.
                  if (parent.length == 0 && connections == 0) {
                    subscriber.onCompleted();
                    return Observable.just(100);
                  } else {
                    observer.call(subscriber);
                  }
                }
              }
            } else {
              // Without a network the stream fails with "No WiFi!" and the file keeps its ".up"
              // marker.
              if (!BaseUtils.netCheck()) {

                throw new RuntimeException("No WiFi!");
              }
              uploadChunkAgain(impalaStatus.getFileName(), questionId);
            }

            return Observable.just(current_percentage);
          }
        });
  }

  /**
   * Synchronized on the model, the same lock the emitter and uploadChunk blocks take.
   */
  synchronized void reduceConnections() {
    connections -= 1;
  }


  /**
   * Checks the server's hash against the MD5 of the local "<name>.up" file; a missing file counts
   * as a mismatch.
   */
  private boolean checkHash(ImpalaStatus impalaStatus, int questionId) {
    File questionDir = CandidateMobile.getContext().getDir(String.valueOf(questionId), Context.MODE_PRIVATE);
    File file = new File(questionDir.getAbsolutePath(), impalaStatus.getFileName() + ".up");
    final String serverMD5 = impalaStatus.getHash();
    if (file.exists() && MD5.checkMD5(serverMD5, file)) {
      return true;
    }
    return false;
  }

  /**
   * Adds the uploaded file's size to BYTES_TRANSFERED and derives a percentage from
   * TRANSFER_LENGTH; nothing happens while TRANSFER_LENGTH is 0.
   */
  private void setUploadPercentage(String fileName, int questionId) {
    long TRANSFER_LENGTH = prefs.getLong("TRANSFER_LENGTH", 0);
    if (TRANSFER_LENGTH > 0) {
      File questionDir = CandidateMobile.getContext().getDir(String.valueOf(questionId), Context.MODE_PRIVATE);
      File file = new File(questionDir.getAbsolutePath(), fileName + ".up");
      long uploadedChunk = 0;
      if (file.exists()) {
        uploadedChunk = file.length();
      }
      long amount = prefs.getLong("BYTES_TRANSFERED", 0);
      if (uploadedChunk > 0) {
        amount += uploadedChunk;


        prefs.edit().putLong("BYTES_TRANSFERED", amount).apply();
      }
      // The result is capped at 100 below, so this method stores at most 99. Only the completion
      // path in uploadChunk emits 100.
      int percentage = (int) ((amount * 100) / TRANSFER_LENGTH);
      // Example: TRANSFER_LENGTH 1000 and 250 bytes sent gives 25, stored as 24; a lower result
      // never lowers current_percentage.
      if (percentage > 1) {
        if (percentage > 100) {
          percentage = 100;
        }
        if (current_percentage < (percentage - 1)) {
          current_percentage = percentage - 1;
        }
      }
    }
  }

  /**
   * Lowers the stored byte count by the file's length, removes the ".up" marker so reloadDir lists
   * the file again, frees its slot and lets the emitter send it again.
   */
  private void uploadChunkAgain(String fileName, int questionId) {
    File questionDir = CandidateMobile.getContext().getDir(String.valueOf(questionId), Context.MODE_PRIVATE);
    File file = new File(questionDir.getAbsolutePath(), fileName + ".up");
    long amount = prefs.getLong("BYTES_TRANSFERED", 0);
    amount -= file.length();

    prefs.edit().putLong("BYTES_TRANSFERED", amount).apply();

    removeUp(file);
    reduceConnections();
    observer.call(subscriber);
  }

  /**
   * Deletes only the direct children, then the folder itself.
   */
  private void deleteFolder(File folder) {
    if (folder.exists()) {
      String[] children = folder.list();
      for (String file : children) {
        new File(folder, file).delete();
      }
      folder.delete();
    }
  }

  /**
   * Refreshes the token if expired, saves it, then submits the stored user interview with the
   * token's access token.
   */
  Observable<Void> submit() {
    return Observable.just(BaseUtils.getToken())
        .flatMap(new Func1<Token, Observable<Token>>() {
          @Override public Observable<Token> call(Token token) {
            if (token.isExpired()) {
              return BaseUtils.toToken(
                  ApiUtils.refresh().getAccessToken("mobile", "refresh_token", token.getRefreshToken()));
            }

            return Observable.just(token);
          }
        })
        .flatMap(new Func1<Token, Observable<Void>>() {
          @Override
          public Observable<Void> call(Token token) {
            BaseUtils.saveToken(token);

            SharedPreferences p = CandidateMobile.getContext().getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE);
            String interviewId = String.valueOf(p.getInt("user_interview_id", 0));

            return ApiUtils.submitInterviewApi().submitInterview(interviewId, token.getAccessToken());
          }
        });
  }


  /**
   * Subscribes through the observer field as it stands when constructed, which is why splitFile
   * assigns observer before creating it.
   */
  private final class VideoAnswerObserver extends Observable<File> {

    VideoAnswerObserver() {
      super(observer);
    }
  }

  /**
   * Company name read from the first interview row in the constructor.
   */
  public String getCompanyName() {
    return company_name;
  }
}
