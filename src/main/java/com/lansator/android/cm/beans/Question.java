package com.lansator.android.cm.beans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Question Java Bean Class: one question of an Interview. The setters serve the locally built
 * practice interview.
 *
 */
public class Question {

    @Expose
    private Integer id;
    @Expose
    private String body;
    /**
     * "text" or "video".
     */
    @SerializedName("response_type")
    @Expose
    private String responseType;
    /**
     * Seconds. Primitive, so a missing key reads as 0, which DatabaseConnector replaces with 30.
     */
    @Expose
    private int duration;
    @SerializedName("preparation_time")
    @Expose
    private int preparationTime;
    @Expose
    private Boolean timed;
    @Expose
    private Integer position;
    @SerializedName("question_id")
    @Expose
    private Integer questionId;
    @SerializedName("creator_id")
    @Expose
    private Integer creatorId;
    @SerializedName("secure_token")
    @Expose
    private String secureToken;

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
     * The body
     */
    public String getBody() {
        return body;
    }

    /**
     *
     * @param body
     * The body
     */
    public void setBody(String body) {
        this.body = body;
    }

    /**
     *
     * @return
     * The responseType
     */
    public String getResponseType() {
        return responseType;
    }

    /**
     *
     * @param responseType
     * The response_type
     */
    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }

    /**
     *
     * @return
     * The duration
     */
    public int getDuration() {
        return duration;
    }

    /**
     *
     * @param duration
     * The duration
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     *
     * @return
     * The preparationTime
     */
    public int getPreparationTime() {
        return preparationTime;
    }

    /**
     *
     * @param preparationTime
     * The preparation_time
     */
    public void setPreparationTime(int preparationTime) {
        this.preparationTime = preparationTime;
    }

    /**
     *
     * @return
     * The timed, null when the key is missing
     */
    public Boolean getTimed() {
        return timed;
    }

    /**
     *
     * @param timed
     * The timed
     */
    public void setTimed(Boolean timed) {
        this.timed = timed;
    }

    /**
     *
     * @return
     * The position
     */
    public Integer getPosition() {
        return position;
    }

    /**
     *
     * @param position
     * The position
     */
    public void setPosition(Integer position) {
        this.position = position;
    }

    /**
     *
     * @return
     * The questionId
     */
    public Integer getQuestionId() {
        return questionId;
    }

    /**
     *
     * @return
     * The creatorId
     */
    public Integer getCreatorId() {
        return creatorId;
    }

    /**
     *
     * @return
     * The secureToken
     */
    public String getSecureToken() {
        return secureToken;
    }
}
