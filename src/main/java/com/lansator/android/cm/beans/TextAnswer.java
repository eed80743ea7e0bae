package com.lansator.android.cm.beans;

/**
 * TextAnswer Java Bean Class: the server's reply to v3/mobile/answers, for text and video answers
 * alike. It has the fields of an Answer (id, question_id, state).
 *
 */
public class TextAnswer extends Answer {
}
