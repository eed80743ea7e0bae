package com.lansator.android.cm.beans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * UserInterview Java Bean Class.
 *
 */
public class UserInterview {

    /**
     * Boxed fields: any key absent from the response leaves its field null. Unboxing beenViewed,
     * the ids, the retry counts or the timestamps needs a null check.
     */
    @SerializedName("been_viewed")
    @Expose
    private Boolean beenViewed;
    @SerializedName("candidate_interview_id")
    @Expose
    private Integer candidateInterviewId;
    /**
     * Reads a key of the same name as Interview's code, but it is a separate value.
     */
    @Expose
    private String code;
    /**
     * completedAt and the other timestamps are Integer, so a JSON number beyond int range fails
     * the whole parse.
     */
    @SerializedName("completed_at")
    @Expose
    private Integer completedAt;
    @SerializedName("created_at")
    @Expose
    private Integer createdAt;
    @SerializedName("delayed_job_id")
    @Expose
    private String delayedJobId;
    @SerializedName("employer_state")
    @Expose
    private String employerState;
    /**
     * id is this record's own key. interviewId, candidateInterviewId and userId each come from
     * their own JSON keys and are not derived from it.
     */
    @Expose
    private Integer id;
    @SerializedName("interest_type")
    @Expose
    private String interestType;
    @SerializedName("interview_id")
    @Expose
    private Integer interviewId;
    /**
     * mobile is a String in this class, although Interview holds a Boolean under the same key.
     */
    @Expose
    private String mobile;
    @Expose
    private String retranscoding;
    /**
     * retriesRemaining and totalRetries come from separate keys. Nothing here keeps remaining at
     * or below total.
     */
    @SerializedName("retries_remaining")
    @Expose
    private Integer retriesRemaining;
    @SerializedName("secure_token")
    @Expose
    private String secureToken;
    @Expose
    private Boolean shared;
    @Expose
    private String state;
    @SerializedName("updated_at")
    @Expose
    private Integer updatedAt;
    @SerializedName("user_id")
    @Expose
    private Integer userId;
    /**
     * answers and answersText share the Answer element type but read different keys. Each starts
     * empty and becomes null only when the JSON or a setter gives null.
     */
    @Expose
    private List<Answer> answers = new ArrayList<Answer>();
    @SerializedName("answers_text")
    @Expose
    private List<Answer> answersText = new ArrayList<Answer>();
    @SerializedName("total_retries")
    @Expose
    private Integer totalRetries;

    /**
     *
     * @return
     * The answers
     */
    public List<Answer> getAnswers() {
        // Returns the stored list, not a copy, so callers that modify it change this object.
        return answers;
    }

    /**
     *
     * @param answers
     * The answers
     */
    public void setAnswers(List<Answer> answers) {
        // Keeps a reference to the caller's list rather than copying it.
        this.answers = answers;
    }

    /**
     *
     * @return
     * The answersText
     */
    public List<Answer> getAnswersText() {
        // Same live-list behaviour as getAnswers.
        return answersText;
    }

    /**
     *
     * @param answersText
     * The answers_text
     */
    public void setAnswersText(List<Answer> answersText) {
        // Stores the given list by reference, and a null argument replaces the empty default.
        this.answersText = answersText;
    }

    /**
     *
     * @return
     * The beenViewed
     */
    public Boolean getBeenViewed() {
        return beenViewed;
    }

    /**
     *
     * @param beenViewed
     * The been_viewed
     */
    public void setBeenViewed(Boolean beenViewed) {
        this.beenViewed = beenViewed;
    }

    /**
     *
     * @return
     * The candidateInterviewId
     */
    public Integer getCandidateInterviewId() {
        return candidateInterviewId;
    }

    /**
     *
     * @param candidateInterviewId
     * The candidate_interview_id
     */
    public void setCandidateInterviewId(Integer candidateInterviewId) {
        this.candidateInterviewId = candidateInterviewId;
    }

    /**
     *
     * @return
     * The code
     */
    public String getCode() {
        return code;
    }

    /**
     *
     * @param code
     * The code
     */
    public void setCode(String code) {
        this.code = code;
    }

    /**
     *
     * @return
     * The completedAt
     */
    public Integer getCompletedAt() {
        return completedAt;
    }

    /**
     *
     * @param completedAt
     * The completed_at
     */
    public void setCompletedAt(Integer completedAt) {
        this.completedAt = completedAt;
    }

    /**
     *
     * @return
     * The createdAt
     */
    public Integer getCreatedAt() {
        return createdAt;
    }

    /**
     *
     * @param createdAt
     * The created_at
     */
    public void setCreatedAt(Integer createdAt) {
        this.createdAt = createdAt;
    }

    /**
     *
     * @return
     * The delayedJobId
     */
    public String getDelayedJobId() {
        return delayedJobId;
    }

    /**
     *
     * @param delayedJobId
     * The delayed_job_id
     */
    public void setDelayedJobId(String delayedJobId) {
        this.delayedJobId = delayedJobId;
    }

    /**
     *
     * @return
     * The employerState
     */
    public String getEmployerState() {
        return employerState;
    }

    /**
     *
     * @param employerState
     * The employer_state
     */
    public void setEmployerState(String employerState) {
        this.employerState = employerState;
    }

    /**
     *
     * @return
     * The id
     */
    public Integer getId() {
        return id;
    }

    /**
     *
     * @param id
     * The id
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     *
     * @return
     * The interestType
     */
    public String getInterestType() {
        return interestType;
    }

    /**
     *
     * @param interestType
     * The interest_type
     */
    public void setInterestType(String interestType) {
        this.interestType = interestType;
    }

    /**
     *
     * @return
     * The interviewId
     */
    public Integer getInterviewId() {
        return interviewId;
    }

    /**
     *
     * @param interviewId
     * The interview_id
     */
    public void setInterviewId(Integer interviewId) {
        this.interviewId = interviewId;
    }

    /**
     *
     * @return
     * The mobile
     */
    public String getMobile() {
        return mobile;
    }

    /**
     *
     * @param mobile
     * The mobile
     */
    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     *
     * @return
     * The retranscoding
     */
    public String getRetranscoding() {
        return retranscoding;
    }

    /**
     *
     * @param retranscoding
     * The retranscoding
     */
    public void setRetranscoding(String retranscoding) {
        this.retranscoding = retranscoding;
    }

    /**
     *
     * @return
     * The retriesRemaining
     */
    public Integer getRetriesRemaining() {
        return retriesRemaining;
    }

    /**
     *
     * @param retriesRemaining
     * The retries_remaining
     */
    public void setRetriesRemaining(Integer retriesRemaining) {
        this.retriesRemaining = retriesRemaining;
    }

    /**
     *
     * @return
     * The secureToken
     */
    public String getSecureToken() {
        return secureToken;
    }

    /**
     *
     * @param secureToken
     * The secure_token
     */
    public void setSecureToken(String secureToken) {
        this.secureToken = secureToken;
    }

    /**
     *
     * @return
     * The shared
     */
    public Boolean getShared() {
        return shared;
    }

    /**
     *
     * @param shared
     * The shared
     */
    public void setShared(Boolean shared) {
        this.shared = shared;
    }

    /**
     *
     * @return
     * The state
     */
    public String getState() {
        return state;
    }

    /**
     *
     * @param state
     * The state
     */
    public void setState(String state) {
        this.state = state;
    }

    /**
     *
     * @return
     * The updatedAt
     */
    public Integer getUpdatedAt() {
        return updatedAt;
    }

    /**
     *
     * @param updatedAt
     * The updated_at
     */
    public void setUpdatedAt(Integer updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     *
     * @return
     * The userId
     */
    public Integer getUserId() {
        return userId;
    }

    /**
     *
     * @param userId
     * The user_id
     */
    public void setUserId(Integer userId) {
        this.userId = userId;
    }


    /**
     *
     * @return
     * The totalRetries
     */
    public Integer getTotalRetries() {
        return totalRetries;
    }

    /**
     *
     * @param totalRetries
     * The total_retries
     */
    public void setTotalRetries(Integer totalRetries) {
        this.totalRetries = totalRetries;
    }

}
