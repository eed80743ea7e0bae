package com.lansator.android.cm.beans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Interview Java Bean Class.
 *
 */
public class Interview {
    /**
     * Every field is a boxed type, so a key missing from the JSON leaves it null. Callers that
     * unbox an Integer or Boolean from here must check for null first.
     */
    @Expose
    private Integer id;
    @Expose
    private String name;
    @SerializedName("company_name")
    @Expose
    private String companyName;
    /**
     * companyPlatformId and companyId come from separate keys, and neither is derived from the
     * other here.
     */
    @SerializedName("company_platform_id")
    @Expose
    private Integer companyPlatformId;
    @Expose
    private String intro;
    @Expose
    private String outro;
    @Expose
    private String state;
    /**
     * Timestamps are held as Integer. A JSON number outside the 32-bit int range makes Gson fail
     * on the whole object rather than truncate it.
     */
    @SerializedName("created_at")
    @Expose
    private Integer createdAt;
    @SerializedName("updated_at")
    @Expose
    private Integer updatedAt;
    /**
     * This code field is separate from UserInterview's code, though both read a key of the same
     * name.
     */
    @Expose
    private String code;
    @SerializedName("invitation_only")
    @Expose
    private Boolean invitationOnly;
    @Expose
    private String position;
    @SerializedName("candidate_deadline_timestamp")
    @Expose
    private Integer candidateDeadlineTimestamp;
    @SerializedName("send_reminders")
    @Expose
    private Boolean sendReminders;
    @Expose
    private Integer expiration;
    /**
     * allowCandidateRetries and candidateRetries are stored independently. Nothing here keeps the
     * count consistent with the flag.
     */
    @SerializedName("allow_candidate_retries")
    @Expose
    private Boolean allowCandidateRetries;
    @SerializedName("candidate_retries")
    @Expose
    private Integer candidateRetries;
    @SerializedName("require_resume")
    @Expose
    private Boolean requireResume;
    @SerializedName("department_id")
    @Expose
    private Integer departmentId;
    /**
     * mobile is a Boolean here but a String in UserInterview, so the two values are not
     * interchangeable.
     */
    @Expose
    private Boolean mobile;
    @SerializedName("live_enabled")
    @Expose
    private Boolean liveEnabled;
    @SerializedName("live_recording")
    @Expose
    private Boolean liveRecording;
    @SerializedName("company_id")
    @Expose
    private Integer companyId;
    /**
     * Starts as an empty list, so a response without "questions" still yields a non-null list. An
     * explicit JSON null, or setQuestions(null), replaces it with null.
     */
    @Expose
    private List<Question> questions = new ArrayList<Question>();
    /**
     * Same default as questions: empty when the key is absent, and null only when the JSON or a
     * setter gives null.
     */
    @SerializedName("custom_videos")
    @Expose
    private List<CustomVideos> customVideos = new ArrayList<CustomVideos>();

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
     * The name
     */
    public String getName() {
        return name;
    }

    /**
     *
     * @param name
     * The name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     *
     * @return
     * The companyName
     */
    public String getCompanyName() {
        return companyName;
    }

    /**
     *
     * @param companyName
     * The company_name
     */
    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    /**
     *
     * @return
     * The companyPlatformId
     */
    public Integer getCompanyPlatformId() {
        return companyPlatformId;
    }

    /**
     *
     * @param companyPlatformId
     * The company_platform_id
     */
    public void setCompanyPlatformId(Integer companyPlatformId) {
        this.companyPlatformId = companyPlatformId;
    }

    /**
     *
     * @return
     * The intro
     */
    public String getIntro() {
        return intro;
    }

    /**
     *
     * @param intro
     * The intro
     */
    public void setIntro(String intro) {
        this.intro = intro;
    }

    /**
     *
     * @return
     * The outro
     */
    public String getOutro() {
        return outro;
    }

    /**
     *
     * @param outro
     * The outro
     */
    public void setOutro(String outro) {
        this.outro = outro;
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
     * The invitationOnly
     */
    public Boolean getInvitationOnly() {
        return invitationOnly;
    }

    /**
     *
     * @param invitationOnly
     * The invitation_only
     */
    public void setInvitationOnly(Boolean invitationOnly) {
        this.invitationOnly = invitationOnly;
    }

    /**
     *
     * @return
     * The position
     */
    public String getPosition() {
        return position;
    }

    /**
     *
     * @param position
     * The position
     */
    public void setPosition(String position) {
        this.position = position;
    }


    /**
     *
     * @return
     * The candidateDeadlineTimestamp
     */
    public Integer getCandidateDeadlineTimestamp() {
        return candidateDeadlineTimestamp;
    }

    /**
     *
     * @param candidateDeadlineTimestamp
     * The candidate_deadline_timestamp
     */
    public void setCandidateDeadlineTimestamp(Integer candidateDeadlineTimestamp) {
        this.candidateDeadlineTimestamp = candidateDeadlineTimestamp;
    }

    /**
     *
     * @return
     * The sendReminders
     */
    public Boolean getSendReminders() {
        return sendReminders;
    }

    /**
     *
     * @param sendReminders
     * The send_reminders
     */
    public void setSendReminders(Boolean sendReminders) {
        this.sendReminders = sendReminders;
    }

    /**
     *
     * @return
     * The expiration
     */
    public Integer getExpiration() {
        return expiration;
    }

    /**
     *
     * @param expiration
     * The expiration
     */
    public void setExpiration(Integer expiration) {
        this.expiration = expiration;
    }

    /**
     *
     * @return
     * The allowCandidateRetries
     */
    public Boolean getAllowCandidateRetries() {
        return allowCandidateRetries;
    }

    /**
     *
     * @param allowCandidateRetries
     * The allow_candidate_retries
     */
    public void setAllowCandidateRetries(Boolean allowCandidateRetries) {
        this.allowCandidateRetries = allowCandidateRetries;
    }

    /**
     *
     * @return
     * The candidateRetries
     */
    public Integer getCandidateRetries() {
        return candidateRetries;
    }

    /**
     *
     * @param candidateRetries
     * The candidate_retries
     */
    public void setCandidateRetries(Integer candidateRetries) {
        this.candidateRetries = candidateRetries;
    }

    /**
     *
     * @return
     * The requireResume
     */
    public Boolean getRequireResume() {
        return requireResume;
    }

    /**
     *
     * @param requireResume
     * The require_resume
     */
    public void setRequireResume(Boolean requireResume) {
        this.requireResume = requireResume;
    }

    /**
     *
     * @return
     * The departmentId
     */
    public Integer getDepartmentId() {
        return departmentId;
    }

    /**
     *
     * @param departmentId
     * The department_id
     */
    public void setDepartmentId(Integer departmentId) {
        this.departmentId = departmentId;
    }

    /**
     *
     * @return
     * The mobile
     */
    public Boolean getMobile() {
        return mobile;
    }

    /**
     *
     * @param mobile
     * The mobile
     */
    public void setMobile(Boolean mobile) {
        this.mobile = mobile;
    }

    /**
     *
     * @return
     * The liveEnabled
     */
    public Boolean getLiveEnabled() {
        return liveEnabled;
    }

    /**
     *
     * @param liveEnabled
     * The live_enabled
     */
    public void setLiveEnabled(Boolean liveEnabled) {
        this.liveEnabled = liveEnabled;
    }

    /**
     *
     * @return
     * The liveRecording
     */
    public Boolean getLiveRecording() {
        return liveRecording;
    }

    /**
     *
     * @param liveRecording
     * The live_recording
     */
    public void setLiveRecording(Boolean liveRecording) {
        this.liveRecording = liveRecording;
    }

    /**
     *
     * @return
     * The companyId
     */
    public Integer getCompanyId() {
        return companyId;
    }

    /**
     *
     * @param companyId
     * The company_id
     */
    public void setCompanyId(Integer companyId) {
        this.companyId = companyId;
    }

    /**
     *
     * @return
     * The questions
     */
    public List<Question> getQuestions() {
        // Returns the stored list itself, not a copy, so changes made by the caller show up in
        // this object.
        return questions;
    }

    /**
     *
     * @param questions
     * The questions
     */
    public void setQuestions(List<Question> questions) {
        // Stores the given list by reference, so later changes to it by the caller are seen here.
        this.questions = questions;
    }

    /**
     *
     * @return
     * The customVideos
     */
    public List<CustomVideos> getCustomVideos() {
        // Live list, as with getQuestions.
        return customVideos;
    }

    /**
     *
     * @param customVideos
     * The custom_videos
     */
    public void setCustomVideos(List<CustomVideos> customVideos) {
        this.customVideos = customVideos;
    }
}
