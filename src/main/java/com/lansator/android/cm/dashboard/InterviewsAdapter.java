/*
 * Fills a RecyclerView with one card per interview from a caller-owned list, and styles each card
 * by the interview's state string. onBindViewHolder first resets the action-button styling, then
 * picks the status text, color, click handler and accessibility tag for that state. An interview
 * past its deadline gets a click that shows the expired error instead of the action. Row clicks
 * that are not blocked this way, and a code match in the three-argument constructor, go through
 * performAction. performAction stores the interview's logo URL, resume and id in shared
 * preferences, then asks the DashboardView to load the interview by its code.
 */
package com.lansator.android.cm.dashboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.lansator.android.cm.CandidateMobile;
import com.lansator.android.cm.R;
import com.lansator.android.cm.beans.UserInterviews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

class InterviewsAdapter extends RecyclerView.Adapter<InterviewsAdapter.InterviewsHolder> {

    /**
     * Holds the row's views, looked up once when the holder is created, so binding a recycled row
     * does not search the view tree again.
     */
    class InterviewsHolder extends RecyclerView.ViewHolder {
        private TextView position_name;
        private TextView status;
        private TextView expiration;
        private TextView actionLabel;

        private ImageView logo;
        private RelativeLayout actionLayout;
        private ImageView actionButton;

        InterviewsHolder(View itemView) {
            super(itemView);
            this.position_name = itemView.findViewById(R.id.position_name);
            this.status = itemView.findViewById(R.id.status);
            this.expiration = itemView.findViewById(R.id.expiration);
            this.actionLabel = itemView.findViewById(R.id.actionLabel);

            this.logo = itemView.findViewById(R.id.logo);
            this.actionLayout = itemView.findViewById(R.id.actionLayout);
            this.actionButton = itemView.findViewById(R.id.actionButton);
        }
    }

    /**
     * The list is kept by reference, so changes the caller makes to it show here. It may be null;
     * getItemCount treats null as empty.
     */
    private final ArrayList<UserInterviews> interviews;
    /**
     * Receives both outcomes of a tap: showError for expired interviews and loadInterview for
     * actionable ones.
     */
    private final DashboardView view;

    InterviewsAdapter(ArrayList<UserInterviews> interviews, DashboardView view) {
        this.interviews = interviews;
        this.view = view;
    }

    /**
     * Besides storing the list, this scans it for entries whose code equals interviewCode and acts
     * on them at once, so building the adapter can already start loading an interview. The loop
     * does not stop at the first match, so each entry with that code triggers its own error or
     * action.
     */
    InterviewsAdapter(ArrayList<UserInterviews> interviews, DashboardView view, String interviewCode) {
        this.interviews = interviews;
        this.view = view;

        if (interviews != null && interviews.size() > 0 && interviewCode != null) {
            for (UserInterviews i : interviews) {
                if (i.getCode().equals(interviewCode)) {
                    // getBeyondDeadline returns a Boolean that can be null; checking for null
                    // before unboxing avoids an exception, and null counts as not expired.
                    if (i.getBeyondDeadline() != null && i.getBeyondDeadline()) {
                        view.showError(CandidateMobile.getContext().getResources().getString(R.string.expired));
                    } else {
                        performAction(i);
                    }
                }
            }
        }
    }

    @Override
    public InterviewsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the item view to itself; the parent
        // is passed only so the layout params resolve.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.questionnaire_list_item, parent, false);
        return new InterviewsHolder(itemView);
    }

    @Override
    public void onBindViewHolder(InterviewsHolder holder, int position) {
        // Only below API 21 (Lollipop) does binding set this shadow background; newer versions
        // keep whatever the layout defines.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            holder.itemView.setBackground(CandidateMobile.getContext().getResources().getDrawable(R.drawable.layout_with_shadow));
        }

        // Makes the whole card a focus target, so keyboard and accessibility navigation land on
        // the row, not only on its children.
        holder.itemView.setFocusable(true);
        final UserInterviews interview = interviews.get(position);

        holder.position_name.setText(interview.getInterview());
        holder.position_name.setTextColor(CandidateMobile.getContext().getResources().getColor(R.color.gray_700));

        // Compared case-insensitively below, so "COMPLETE" and "complete" both match. Any value
        // outside the listed states falls to the last branch, which shows it as accepted with a
        // continue label.
        String state = interview.getState();

        // Spoken summary built up across the branches: company and position here, then a status
        // line, then the deadline line if there is one. It is applied as the content description
        // at the end of binding.
        String accessibility = CandidateMobile.getContext().getResources().getString(R.string.company) + ": " + interview.getCompany() +
                "\n" + CandidateMobile.getContext().getResources().getString(R.string.position) + ": " + interview.getInterview();

        // These defaults are reapplied on every bind because holders are recycled. A holder last
        // used for a complete or expired row has its action layout GONE, and one used for a
        // practice row has the filled white-on-blue styling. Without this reset, that look would
        // carry over to this row.
        holder.actionLayout.setVisibility(View.VISIBLE);
        holder.actionLayout.setBackground(CandidateMobile.getContext().getResources().getDrawable(R.drawable.blue_out_line));
        holder.actionLabel.setTextColor(CandidateMobile.getContext().getResources().getColor(R.color.blue_dark_tti));
        // Resets the size a French-locale practice row may have changed to 16.
        holder.actionLabel.setTextSize(18);
        holder.actionButton.setColorFilter(ContextCompat.getColor(CandidateMobile.getContext(), R.color.blue_dark_tti));

        // Completed interviews offer no action: the button is hidden and the row is not clickable.
        if (state.equalsIgnoreCase("complete")) {
            holder.status.setText(CandidateMobile.getContext().getResources().getString(R.string.complete));
            holder.status.setTextColor(CandidateMobile.getContext().getResources().getColor(R.color.blue_dark_tti));
            holder.actionLayout.setVisibility(View.GONE);
            // A recycled holder may still carry another row's click action and tag.
            holder.itemView.setOnClickListener(null);
            holder.itemView.setTag(null);

            accessibility += "\n" + CandidateMobile.getContext().getResources().getString(R.string.status) + ": " + CandidateMobile.getContext().getResources().getString(R.string.complete);
        } else if (state.equalsIgnoreCase("in_progress")) {
            holder.status.setText(CandidateMobile.getContext().getResources().getString(R.string.in_progress));
            holder.status.setTextColor(CandidateMobile.getContext().getResources().getColor(R.color.orange_tti));
            holder.actionLabel.setText(CandidateMobile.getContext().getResources().getString(R.string.continue_txt).toUpperCase());

            accessibility += "\n" + CandidateMobile.getContext().getResources().getString(R.string.status) + ": " + CandidateMobile.getContext().getResources().getString(R.string.in_progress);

            holder.itemView.setTag(CandidateMobile.getContext().getResources().getString(R.string.continue_txt));
            // An expired row hides the button but stays clickable, so a tap explains why nothing
            // starts instead of doing nothing.
            if (interview.getBeyondDeadline() != null && interview.getBeyondDeadline()) {
                holder.actionLayout.setVisibility(View.GONE);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // InterviewsAdapter.this is needed because the click parameter named view
                        // shadows the adapter's DashboardView field.
                        InterviewsAdapter.this.view.showError(view.getContext().getResources().getString(R.string.expired));
                    }
                });
            } else {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        performAction(interview);
                    }
                });
            }

        } else if (state.equalsIgnoreCase("accepted")) {
            // Accepted and invited rows differ only in status text; both use the start label and
            // the same expiry handling.
            holder.status.setText(CandidateMobile.getContext().getResources().getString(R.string.accepted));
            holder.status.setTextColor(CandidateMobile.getContext().getResources().getColor(R.color.green_tti));
            holder.actionLabel.setText(CandidateMobile.getContext().getResources().getString(R.string.start).toUpperCase());

            accessibility += "\n" + CandidateMobile.getContext().getResources().getString(R.string.status) + ": " + CandidateMobile.getContext().getResources().getString(R.string.accepted);

            holder.itemView.setTag(CandidateMobile.getContext().getResources().getString(R.string.start));
            if (interview.getBeyondDeadline() != null && interview.getBeyondDeadline()) {
                holder.actionLayout.setVisibility(View.GONE);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InterviewsAdapter.this.view.showError(view.getContext().getResources().getString(R.string.expired));
                    }
                });
            } else {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        performAction(interview);
                    }
                });
            }
        } else if (state.equalsIgnoreCase("invited")) {
            holder.status.setText(CandidateMobile.getContext().getResources().getString(R.string.invited));
            holder.status.setTextColor(CandidateMobile.getContext().getResources().getColor(R.color.green_tti));
            holder.actionLabel.setText(CandidateMobile.getContext().getResources().getString(R.string.start).toUpperCase());
            accessibility += "\n" + CandidateMobile.getContext().getResources().getString(R.string.status) + ": " + CandidateMobile.getContext().getResources().getString(R.string.invited);

            holder.itemView.setTag(CandidateMobile.getContext().getResources().getString(R.string.start));
            if (interview.getBeyondDeadline() != null && interview.getBeyondDeadline()) {
                holder.actionLayout.setVisibility(View.GONE);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InterviewsAdapter.this.view.showError(view.getContext().getResources().getString(R.string.expired));
                    }
                });
            } else {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        performAction(interview);
                    }
                });
            }
        } else if (state.equalsIgnoreCase("verifying")) {
            // Verifying is the only state shown in red. Like in-progress, it offers continue.
            holder.status.setText(CandidateMobile.getContext().getResources().getString(R.string.verifying));
            holder.status.setTextColor(CandidateMobile.getContext().getResources().getColor(R.color.red_tti));
            holder.actionLabel.setText(CandidateMobile.getContext().getResources().getString(R.string.continue_txt).toUpperCase());
            accessibility += "\n" + CandidateMobile.getContext().getResources().getString(R.string.status) + ": " + CandidateMobile.getContext().getResources().getString(R.string.verifying);
            holder.itemView.setTag(CandidateMobile.getContext().getResources().getString(R.string.continue_txt));
            if (interview.getBeyondDeadline() != null && interview.getBeyondDeadline()) {
                holder.actionLayout.setVisibility(View.GONE);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InterviewsAdapter.this.view.showError(view.getContext().getResources().getString(R.string.expired));
                    }
                });
            } else {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        performAction(interview);
                    }
                });
            }
        } else if (state.equalsIgnoreCase("practice")) {
            // Practice rows invert the default outline style into a filled blue button with white
            // text and icon. The reset at the top of binding undoes this when the holder is
            // reused.
            holder.actionButton.setColorFilter(ContextCompat.getColor(CandidateMobile.getContext(), android.R.color.white));
            holder.actionLayout.setBackground(CandidateMobile.getContext().getResources().getDrawable(R.drawable.blue_rounded_button));
            holder.actionLabel.setTextColor(CandidateMobile.getContext().getResources().getColor(android.R.color.white));

            // Practice shows the invited status text, also in the spoken summary, not a status of
            // its own.
            holder.status.setText(CandidateMobile.getContext().getResources().getString(R.string.invited));
            holder.status.setTextColor(CandidateMobile.getContext().getResources().getColor(R.color.green_tti));

            holder.actionLabel.setText(CandidateMobile.getContext().getResources().getString(R.string.osl_practice));

            Locale locale = Locale.getDefault();
            // Locale.equals compares language, country and variant, so only plain "fr" and "fr_CA"
            // match. For example, "fr_FR" or "fr_BE" keep size 18.
            if (locale.equals(Locale.CANADA_FRENCH) || locale.equals(Locale.FRENCH)) {
                holder.actionLabel.setTextSize(16);
            }

            accessibility += "\n" + CandidateMobile.getContext().getResources().getString(R.string.status) + ": " + CandidateMobile.getContext().getResources().getString(R.string.invited);

            holder.itemView.setTag(CandidateMobile.getContext().getResources().getString(R.string.practice));

            // Practice rows skip the deadline check, so a tap always runs the action even if
            // getBeyondDeadline is true.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    performAction(interview);
                }
            });

        } else {
            // Fallback for any unrecognized state: shown as accepted, with continue as the label
            // and tag.
            holder.status.setText(CandidateMobile.getContext().getResources().getString(R.string.accepted));
            holder.status.setTextColor(CandidateMobile.getContext().getResources().getColor(R.color.green_tti));
            holder.actionLabel.setText(CandidateMobile.getContext().getResources().getString(R.string.continue_txt).toUpperCase());
            accessibility += "\n" + CandidateMobile.getContext().getResources().getString(R.string.status) + ": " + CandidateMobile.getContext().getResources().getString(R.string.accepted);
            holder.itemView.setTag(CandidateMobile.getContext().getResources().getString(R.string.continue_txt));

            if (interview.getBeyondDeadline() != null && interview.getBeyondDeadline()) {
                holder.actionLayout.setVisibility(View.GONE);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InterviewsAdapter.this.view.showError(view.getContext().getResources().getString(R.string.expired));
                    }
                });
            } else {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        performAction(interview);
                    }
                });
            }
        }

        // The logo is scaled to fit inside 600 by 600 pixels with its aspect ratio kept. A null or
        // failing URL leaves the image as Picasso handles it; binding does not check it.
        Picasso.with(CandidateMobile.getContext()).load(interview.getLogoUrl()).resize(600, 600).centerInside().into(holder.logo);

        // Interviews without a deadline hide the line entirely, so no stale date from a recycled
        // row remains visible.
        if (interview.getDeadlineTimestamp() != null) {
            holder.expiration.setVisibility(View.VISIBLE);
            // deadline timestamp is in seconds
            final Date expire_date = new Date(interview.getDeadlineTimestamp().longValue() * 1000L);
            // The two patterns differ only in day and month order: French locales put the day
            // first. Both use the device's default time zone and append its name via z.
            Locale locale = Locale.getDefault();
            if (locale.equals(Locale.CANADA_FRENCH) || locale.equals(Locale.FRENCH)) {
                SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy, HH:mm z", Locale.getDefault());
                holder.expiration.setText(CandidateMobile.getContext().getResources().getString(R.string.deadline) + " " + format.format(expire_date));
            } else {
                SimpleDateFormat format = new SimpleDateFormat("MMM dd yyyy, HH:mm z", Locale.getDefault());
                holder.expiration.setText(CandidateMobile.getContext().getResources().getString(R.string.deadline) + " " + format.format(expire_date));
            }
            // Reads the text just set, so the spoken deadline matches the visible one, including
            // the "deadline" prefix.
            accessibility += "\n" + holder.expiration.getText();
        } else {
            holder.expiration.setVisibility(View.GONE);
        }

        // With a content description set, screen readers announce this combined summary for the
        // row rather than each child view separately.
        holder.itemView.setContentDescription(accessibility);

        // A fresh delegate is set on every bind. It reads the tag when node info is requested, so
        // it always reflects the current binding. On API 21 and up, it relabels the click action
        // with the tag, for example "start". Completed rows have a null tag and get no labeled
        // action.
        holder.itemView.setAccessibilityDelegate(new View.AccessibilityDelegate(){
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && host.getTag() != null) {
                    AccessibilityNodeInfo.AccessibilityAction action =  new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, (String) host.getTag());
                    info.addAction(action);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, so onBindViewHolder is never called with a null list.
        return interviews != null ? interviews.size() : 0;
    }

    /**
     * The preference writes must come before loadInterview, which may read them. apply updates the
     * in-memory preferences at once and writes to disk in the background, so reads through the
     * same preferences see the new values right away.
     */
    private void performAction(UserInterviews interview) {
        SharedPreferences settings = CandidateMobile.getContext().getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("logo_url", interview.getLogoUrl());
        editor.putString("resume", interview.getResume());
        editor.putInt("user_interview_id", interview.getId());

        editor.apply();

        view.loadInterview(interview.getCode());
    }
}
