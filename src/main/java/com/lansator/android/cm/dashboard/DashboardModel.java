package com.lansator.android.cm.dashboard;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.lansator.android.cm.CandidateMobile;
import com.lansator.android.cm.DatabaseConnector;
import com.lansator.android.cm.R;
import com.lansator.android.cm.api.ApiUtils;
import com.lansator.android.cm.beans.DeviceVersion;
import com.lansator.android.cm.beans.Interview;
import com.lansator.android.cm.beans.Question;
import com.lansator.android.cm.beans.Token;
import com.lansator.android.cm.beans.User;
import com.lansator.android.cm.beans.UserInterview;
import com.lansator.android.cm.beans.UserInterviews;
import com.lansator.android.cm.utils.BaseUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

/**
 * Holds the dashboard rows and the interview being opened. Server calls go through ApiUtils with
 * the stored token, refreshed first when it has expired.
 */
class DashboardModel {

    static final String OSL = "OSL Retail Services";

    private ArrayList<UserInterviews> userInterviews;
    private Interview interview;
    private final SharedPreferences prefs = CandidateMobile.getContext().getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE);

    /**
     * The stored token, swapped for a new one when expired, and saved again so the requests that
     * read it back from prefs get the current one.
     */
    private Observable<Token> token() {
        return Observable.just(BaseUtils.getToken())
                .flatMap(new Func1<Token, Observable<Token>>() {
                    @Override
                    public Observable<Token> call(Token token) {
                        if (token.isExpired()) {
                            return BaseUtils.toToken(ApiUtils.refresh().getAccessToken("mobile", "refresh_token", token.getRefreshToken()));
                        }
                        return Observable.just(token);
                    }
                })
                .map(new Func1<Token, Token>() {
                    @Override
                    public Token call(Token token) {
                        BaseUtils.saveToken(token);
                        return token;
                    }
                });
    }

    Observable<List<UserInterviews>> load() {
        return token().flatMap(new Func1<Token, Observable<List<UserInterviews>>>() {
            @Override
            public Observable<List<UserInterviews>> call(Token token) {
                return ApiUtils.getUserInterviews().getInterviews(token.getAccessToken());
            }
        });
    }

    ArrayList<UserInterviews> getUserInterviews() {
        return userInterviews;
    }

    void setUserInterviews(List<UserInterviews> userInterviews) {
        this.userInterviews = new ArrayList<>(userInterviews);
    }

    /**
     * Replaces the kept row that has the same code.
     */
    void updateUserInterviews(UserInterviews userInterview) {
        for (int i = 0; i < userInterviews.size(); i++) {
            if (userInterviews.get(i).getCode().equals(userInterview.getCode())) {
                userInterviews.set(i, userInterview);
            }
        }
    }

    Observable<DeviceVersion> checkAppVersion() {
        return token().flatMap(new Func1<Token, Observable<DeviceVersion>>() {
            @Override
            public Observable<DeviceVersion> call(Token token) {
                return ApiUtils.getDeviceVersion().getByApplication("AndroidCandidateMobile", token.getAccessToken());
            }
        });
    }

    /**
     * The local practice row: id -1 (stored as user_interview_id, which marks practice), state
     * "practice" and the practice label as code, which loadInterview matches.
     */
    void addPracticeInterview(boolean osl) {
        UserInterviews practice = new UserInterviews();
        practice.setId(-1);
        practice.setCode(CandidateMobile.getContext().getResources().getString(R.string.practice));
        practice.setState("practice");
        practice.setInterview(practice.getCode());
        practice.setCompany(osl ? OSL : CandidateMobile.getContext().getResources().getString(R.string.app_name));
        if (osl) {
            for (UserInterviews userInterview : userInterviews) {
                if (OSL.equals(userInterview.getCompany())) {
                    practice.setLogoUrl(userInterview.getLogoUrl());
                }
            }
        }
        userInterviews.add(practice);
    }

    /**
     * Creates the user interview for an invitation code: the interview is looked up by code, then
     * the user interview is created for its id.
     */
    Observable<UserInterview> addUserInterview(final String code) {
        return loadInterview(code).flatMap(new Func1<Interview, Observable<UserInterview>>() {
            @Override
            public Observable<UserInterview> call(Interview interview) {
                JsonObject object = new JsonObject();
                object.addProperty("interview_id", interview.getId());
                object.addProperty("mobile", "android");
                JsonObject parent = new JsonObject();
                parent.add("user_interview", object);
                return ApiUtils.getUserInterviewApi().createInterview(prefs.getString("access_token", null), parent);
            }
        });
    }

    Observable<Interview> loadInterview(final String code) {
        return token().flatMap(new Func1<Token, Observable<Interview>>() {
            @Override
            public Observable<Interview> call(Token token) {
                return ApiUtils.getInterviewApi().getInterview(code, token.getAccessToken());
            }
        });
    }

    /**
     * Stores the interview as the only local one and its id under interview_id, which
     * OverviewModel reads (negative for practice).
     */
    void saveInterview(Interview interview) {
        this.interview = interview;
        DatabaseConnector db = new DatabaseConnector(CandidateMobile.getContext());
        db.open();
        db.addInterview(interview);
        db.close();
        prefs.edit().putInt("interview_id", interview.getId()).apply();
    }

    /**
     * The local practice interview: question 1 video, 2 text, 3 video. With osl the company is
     * OSL, so support requests sent from the practice name it.
     */
    Interview createPracticeInterview(boolean osl) {
        Interview practice = new Interview();
        practice.setId(-1);
        practice.setName(CandidateMobile.getContext().getResources().getString(R.string.practice));
        practice.setPosition(practice.getName());
        practice.setCode(practice.getName());
        practice.setState("open");
        practice.setCompanyName(osl ? OSL : null);
        practice.setAllowCandidateRetries(true);
        practice.setCandidateRetries(1);
        practice.setRequireResume(false);
        practice.setMobile(true);
        List<Question> questions = new ArrayList<>();
        questions.add(practiceQuestion(1, "video", R.string.practice_question_1));
        questions.add(practiceQuestion(2, "text", R.string.practice_question_2));
        questions.add(practiceQuestion(3, "video", R.string.practice_question_3));
        practice.setQuestions(questions);
        return practice;
    }

    private Question practiceQuestion(int id, String type, int body) {
        Question question = new Question();
        question.setId(id);
        question.setPosition(id);
        question.setResponseType(type);
        question.setBody(CandidateMobile.getContext().getResources().getString(body));
        question.setDuration(type.equals("text") ? 120 : 30);
        question.setPreparationTime(30);
        question.setTimed(false);
        return question;
    }

    Integer getInterviewId() {
        return interview != null ? interview.getId() : null;
    }

    Interview getInterview() {
        return interview;
    }

    void setInterview(Interview interview) {
        this.interview = interview;
    }

    /**
     * Tells the server that the signed-in user accepted the transparency notice of the interview
     * set before.
     */
    Observable<User> acceptTransparencyNotice() {
        return token().flatMap(new Func1<Token, Observable<User>>() {
            @Override
            public Observable<User> call(Token token) {
                JsonObject object = new JsonObject();
                object.addProperty("transparency_notice_accepted", true);
                object.addProperty("interview_id", interview.getId());
                return ApiUtils.updateTransparencyNoticeApi().update(String.valueOf(prefs.getInt("user_id", 0)), token.getAccessToken(), object);
            }
        });
    }

    String getPositionName() {
        return interview != null ? interview.getPosition() : null;
    }
}
