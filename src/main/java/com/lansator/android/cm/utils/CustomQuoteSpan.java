/*
 * Works as a span that is both a leading margin and a line background, so a text layout asks it
 * for the indent of each quoted line, calls drawBackground to fill the line's full width and calls
 * drawLeadingMargin to paint the stripe inside that indent. Both colours are resolved once, in the
 * constructor.
 */
package com.lansator.android.cm.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;
import android.text.style.LineBackgroundSpan;

import androidx.core.content.ContextCompat;

import com.lansator.android.cm.CandidateMobile;

/**
 * Draws an Html blockquote as a stripe in the leading margin over a background, instead of the
 * platform's QuoteSpan. The colours are colour resources; the text starts stripeWidth + gap in.
 */
public class CustomQuoteSpan implements LeadingMarginSpan, LineBackgroundSpan {

    private final int backgroundColor;
    private final int stripeColor;
    private final float stripeWidth;
    private final float gap;

    /**
     * The colour resources are turned into colours here, through the application context, so
     * CandidateMobile.getContext() must already return a context when the span is built.
     */
    public CustomQuoteSpan(int backgroundColorRes, int stripeColorRes, float stripeWidth, float gap) {
        this.backgroundColor = ContextCompat.getColor(CandidateMobile.getContext(), backgroundColorRes);
        this.stripeColor = ContextCompat.getColor(CandidateMobile.getContext(), stripeColorRes);
        this.stripeWidth = stripeWidth;
        this.gap = gap;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // The first and the following lines get the same indent, so every line of the quote lines
        // up; for example, stripeWidth 4 and gap 6.5 give 10, because the cast truncates.
        return (int) (stripeWidth + gap);
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
                                  CharSequence text, int start, int end, boolean first, Layout layout) {
        // The Paint is shared with the text drawing, so its style and colour are saved here and
        // put back after the stripe.
        Paint.Style style = p.getStyle();
        int color = p.getColor();
        p.setStyle(Paint.Style.FILL);
        p.setColor(stripeColor);
        // dir is +1 or -1 for the paragraph's direction, so the stripe runs from the margin edge x
        // toward the text in left-to-right and right-to-left layouts alike.
        c.drawRect(x, top, x + dir * stripeWidth, bottom, p);
        p.setStyle(style);
        p.setColor(color);
    }

    @Override
    public void drawBackground(Canvas c, Paint p, int left, int right, int top, int baseline, int bottom,
                               CharSequence text, int start, int end, int lnum) {
        // Only the colour is swapped and restored; the paint's style is left as the caller set it.
        int color = p.getColor();
        p.setColor(backgroundColor);
        c.drawRect(left, top, right, bottom, p);
        p.setColor(color);
    }
}
