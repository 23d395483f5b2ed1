/*
 * Keeps a queue of pending ErrorMessage objects and shows one of them at a time in an inflated
 * panel, hiding the panel when the queue is empty. The constructor inflates the views at once, so
 * addMessage and removeMessage can refresh the panel from their first call. Each change to the
 * queue goes through refreshMessage, which shows the head of the queue and hands that message's
 * click listener to the ok view. The panel's own details toggle shows or hides the details text.
 */
package com.pelmelix.ndt.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melrotia.cellinfolite.R;

import model.ErrorMessage;

import java.util.PriorityQueue;

public class ErrorMessagePanel {
    LayoutInflater inflater;
    Activity activity;

    View rootView = null;
    TextView titleView;
    TextView messageView;
    TextView okView;

    /**
     * With no comparator the queue follows ErrorMessage's natural ordering, so peek returns the
     * smallest element rather than the oldest; contains and remove match by equals.
     */
    PriorityQueue<ErrorMessage> pendingErrors = new PriorityQueue<>();

    TextView detailsTextView;

    View detailsView;
    ToggleButton detailsToggle;

    public ErrorMessagePanel(Activity activity) {
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ensureView();
    }

    private void refreshMessage() {
        if (pendingErrors.isEmpty()) {
            rootView.setVisibility(View.GONE);
        }
        else {
            // Only the head is shown and the rest wait until it is removed; details are collapsed
            // and the toggle unchecked on every refresh, so a new head always opens closed.
            ErrorMessage errorMessage = pendingErrors.peek();
            rootView.setVisibility(View.VISIBLE);
            okView.setText(errorMessage.title);
            titleView.setText(activity.getString(R.string.ndt_error_message, errorMessage.code));
            String message = errorMessage.message;
            detailsView.setVisibility(View.GONE);
            detailsToggle.setChecked(false);
            if (errorMessage.details == null) {
                detailsToggle.setVisibility(View.GONE);
            } else {
                detailsToggle.setVisibility(View.VISIBLE);
                this.detailsTextView.setText(errorMessage.details);
            }
            messageView.setText(message);
            okView.setOnClickListener(errorMessage.onClickListener);
        }
    }

    public void addMessage(ErrorMessage error) {
        // A message equal to one already queued is not added a second time, but the panel is
        // refreshed either way.
        if (!pendingErrors.contains(error)) {
            pendingErrors.offer(error);
        }
        refreshMessage();
    }

    public void removeMessage(ErrorMessage error) {
        if (pendingErrors.contains(error)) {
            pendingErrors.remove(error);
        }
        refreshMessage();
    }

    public int getMessageCount() { return pendingErrors.size(); }

    public View ensureView() {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.ndt_message, null);
            titleView = rootView.findViewById(R.id.title_tv);
            messageView = rootView.findViewById(R.id.message_tv);
            okView = rootView.findViewById(R.id.ok_tv);
            detailsView = rootView.findViewById(R.id.detailsView);
            detailsToggle = rootView.findViewById(R.id.detailsButton);
            detailsToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    detailsView.setVisibility(
                        detailsToggle.isChecked() ? View.VISIBLE : View.GONE);
                }
            });
            detailsTextView = rootView.findViewById(R.id.detailsTextView);
        }
        return rootView;
    }
}
