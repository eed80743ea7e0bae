package com.lansator.android.cm.beans;

/**
 * NextAnswer Java Bean Class.
 *
 */
public class NextAnswer {
    /**
     * This class has no Gson annotations, and its fields use snake_case names. Reflective mapping
     * by field name sees those names, not the camelCase accessor names.
     */
    private String body;
    /**
     * Primitive fields default to 0 or false when never set, so a zero question_id or duration
     * cannot be told apart from a missing one.
     */
    private int question_id;
    /**
     * current_question and number_of_questions are stored apart, and nothing here keeps one within
     * the other.
     */
    private int current_question;
    private int number_of_questions;
    private int duration;
    private int prep_time;
    private String type;
    /**
     * timed is read through getTimed, not isTimed.
     */
    private boolean timed;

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
     * The questionId
     */
    public int getQuestionId() {
        return question_id;
    }

    /**
     *
     * @param question_id
     * The question_id
     */
    public void setQuestionId(int question_id) {
        this.question_id = question_id;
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
     * The prepTime
     */
    public int getPrepTime() {
        return prep_time;
    }

    /**
     *
     * @param prep_time
     * The prep_time
     */
    public void setPrepTime(int prep_time) {
        this.prep_time = prep_time;
    }

    /**
     *
     * @return
     * The currentQuestion
     */
    public int getCurrentQuestion() {
        return current_question;
    }

    /**
     *
     * @param current_question
     * The current_question
     */
    public void setCurrentQuestion(int current_question) {
        this.current_question = current_question;
    }

    /**
     *
     * @return
     * The numberOfQuestions
     */
    public int getNumberOfQuestions() {
        return number_of_questions;
    }

    /**
     *
     * @param number_of_questions
     * The number_of_questions
     */
    public void setNumberOfQuestions(int number_of_questions) {
        this.number_of_questions = number_of_questions;
    }

    /**
     *
     * @param type
     * Set the type of question
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return
     * Return the type of question
     */
    public String getType() {
        return type;
    }

    /**
     *
     * @return the timed value
     */
    public boolean getTimed() { return timed; }


    /**
     *
     * @param timed
     * The timed value
     */
    public void setTimed(boolean timed) { this.timed = timed; }
}
