package eu.obdalia.lib.message;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;

/**
 * A text shown as a snackbar by MessageQueue. duration is a Snackbar length. Two messages are
 * equal when their text content and duration are equal.
 */
public class Message {
    CharSequence text;
    int duration;
    /**
     * Null means MessageQueue's default action text.
     */
    String actionText = null;

    public Message(CharSequence text) {
        this(text, Snackbar.LENGTH_SHORT);
    }

    public Message(CharSequence text, int duration) {
        this.text = text;
        this.duration = duration;
    }

    /**
     * Null means MessageQueue's default action.
     */
    public View.OnClickListener getAction(FragmentActivity context) {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Message))
            return false;
        Message m = (Message) o;
        return duration == m.duration && String.valueOf(text).equals(String.valueOf(m.text));
    }

    @Override
    public int hashCode() {
        return String.valueOf(text).hashCode() * 31 + duration;
    }
}
