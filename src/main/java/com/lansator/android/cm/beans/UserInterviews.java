package com.lansator.android.cm.beans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * UserInterviews Java Bean Class: one row of the dashboard, as v3/mobile/user_interviews lists
 * them. The setters serve the locally built practice row.
 *
 */
public class UserInterviews {

    /**
     * The user interview's id.
     */
    @Expose
    private Integer id;
    /**
     * The interview's code, which interviews/get_by_code takes.
     */
    @Expose
    private String code;
    /**
     * "invited", "accepted", "in_progress", "verifying", "complete", or "practice" for the local
     * row.
     */
    @Expose
    private String state;
    @Expose
    private String company;
    /**
     * The position the interview is for, shown as the row's title.
     */
    @Expose
    private String interview;
    @SerializedName("logo_url")
    @Expose
    private String logoUrl;
    /**
     * Seconds since the epoch; null when the interview has no deadline.
     */
    @SerializedName("deadline_timestamp")
    @Expose
    private Long deadlineTimestamp;
    @SerializedName("beyond_deadline")
    @Expose
    private Boolean beyondDeadline;
    /**
     * The uploaded resume's file name, null while none was uploaded.
     */
    @Expose
    private String resume;
    @SerializedName("transparency_notice_url")
    @Expose
    private String transparencyNoticeUrl;
    @SerializedName("transparency_notice_accepted")
    @Expose
    private Boolean transparencyNoticeAccepted;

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
     * The company
     */
    public String getCompany() {
        return company;
    }

    /**
     *
     * @param company
     * The company
     */
    public void setCompany(String company) {
        this.company = company;
    }

    /**
     *
     * @return
     * The interview (position) name
     */
    public String getInterview() {
        return interview;
    }

    /**
     *
     * @param interview
     * The interview (position) name
     */
    public void setInterview(String interview) {
        this.interview = interview;
    }

    /**
     *
     * @return
     * The logoUrl
     */
    public String getLogoUrl() {
        return logoUrl;
    }

    /**
     *
     * @param logoUrl
     * The logo_url
     */
    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    /**
     *
     * @return
     * The deadlineTimestamp
     */
    public Long getDeadlineTimestamp() {
        return deadlineTimestamp;
    }

    /**
     *
     * @return
     * The beyondDeadline, null when the key is missing
     */
    public Boolean getBeyondDeadline() {
        return beyondDeadline;
    }

    /**
     *
     * @return
     * The resume
     */
    public String getResume() {
        return resume;
    }

    /**
     *
     * @return
     * The transparencyNoticeUrl
     */
    public String getTransparencyNoticeUrl() {
        return transparencyNoticeUrl;
    }

    /**
     *
     * @return
     * The transparencyNoticeAccepted; a missing one counts as not accepted
     */
    public boolean getTransparencyNoticeAccepted() {
        return transparencyNoticeAccepted != null && transparencyNoticeAccepted;
    }
}
