package eu.obdalia.lib.message;

import android.os.Handler;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;

import eu.obdalia.offgrid.ui.SnackBarMessageListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to handle the popup snackbar messages.
 * Messages might come in fast and at the wrong time. Must keep them in a queue until the screen is active.
 */

public class MessageQueue {
    /**
     * Static and shared by all users. debug keeps it at 50 entries at most.
     */
    static ArrayList<String> debugLog = new ArrayList<>(); // simple log of events
    static String defaultActionText = "OK";
    static View.OnClickListener defaultAction = (v) -> {};
    static MessageQueue self;
    ArrayList<Message> queue = new ArrayList<>();
    WeakReference<FragmentActivity> actRef; // the actual activity
    Snackbar visibleSnackBar = null;

    /** Keep a small log of events in the message queue.
     * This can later be retrieved for analysis.
     */
    static void debug(String s) {
        // The prefix is seconds since the epoch.
        debugLog.add((System.currentTimeMillis()/1000)+":"+s); // make a simple timestap
        while (debugLog.size() > 50)
            debugLog.remove(0); // dont store too much
    }

    /**
     * Return a log of messages
     */
    public static String getDebugLog() {
        StringBuilder log = new StringBuilder();
        for (String s : debugLog) {
            log.append(s).append("\n");
        }
        return log.toString();
    }

    public static MessageQueue getInstance() {
        if (self != null)
            return self;

        // The lock makes concurrent first calls create only one queue.
        synchronized (MessageQueue.class) {
            if(self == null)
                self = new MessageQueue();
        }
        return self;
    }

    private MessageQueue() {
    }

    /** Clear all messages currently in the list */
    public void clearMessages() {
        queue.clear();
        if (visibleSnackBar != null)
            visibleSnackBar.dismiss();
        debug("clear");
    }

    /**
     * Adds a message to the queue.
     * A message will be displayed using the activity.
     * There will only be shown one message and the next in the queue will appear when current is dismissed.
     * A new message can only be added if the same is not already last in queue.
     */
    public static void addMessage(Message m) {
        debug("add: "+m.text);
        MessageQueue mq = MessageQueue.getInstance();
        Message last = mq.getLastMessage();
        // Add message if not already last (is not the same)
        if (last != null && last.equals(m))
            return;
        mq.queue.add(m);
        mq.handleMessagesInQueue();
    }


    public void setActivity(FragmentActivity activity) {
        try {
            if (visibleSnackBar != null)
                visibleSnackBar.dismiss();  // if changing activity it might be an orphant message
        } catch (Exception ignored) {}

        // Cleared so handleMessagesInQueue can show the head message on the new activity. A null
        // activity holds all messages until another is set.
        visibleSnackBar = null;
        debug("setAct: " + (activity == null ? "null" : "act"));
        // Continue this message on the activity
        actRef = new WeakReference<>(activity);
        handleMessagesInQueue();
    }

    /** The default is "OK" unless specified */
    public static void setDefaultActionText(String text) {
        defaultActionText = text;
    }

    /** The default action will do nothing unless specified */
    public static void setDefaultAction(View.OnClickListener action) {
        defaultAction = action;
    }

    /**
     * Depth first: child fragments are searched before the fragment itself. The first visible
     * DialogFragment view wins. IllegalStateException from a fragment that is not attached skips
     * that fragment.
     */
    private View findViewSub(FragmentManager m) {
        List<Fragment> fs = m.getFragments();
        for (Fragment f : fs) {
            try { // something prints log exceptions here
                View v = findViewSub(f.getChildFragmentManager());
                if(v!=null)
                    return v;
                if(f instanceof DialogFragment) {
                    View vd = f.getView();
                    if(vd!=null && f.isVisible()) {
                        if(f instanceof SnackBarMessageListener)
                            ((SnackBarMessageListener) f).onSnackBarMessagesPosted();
                        return vd;
                    }
                }
            } catch (IllegalStateException ignored) {}
        }
        return null;
    }
    /**
     * The method is called in different scenarios. Make sure that only one snackbar is created.
     * There can (must) currently only be one visible, the one attached to the current view.
     * If message is shown all is fine.
     */
    private void handleMessagesInQueue() {
        FragmentActivity act = actRef!=null?actRef.get():null;

        debug("handle act:"+(act==null?"null":"act")+
                " vissb:"+(visibleSnackBar==null?"null":"vissb") +" q empty:"+queue.isEmpty());

        // There must be an activity and no snackbar visible and there must be a message to display
        if(act!=null && visibleSnackBar==null && !queue.isEmpty()) {
            Message m = queue.get(0);

            // Get the active fragment (and check it is visible) for alert dialogs
            View view = findViewSub(act.getSupportFragmentManager());
            debug("display subv:"+( view!=null?"subview":"null") +" m:"+(m==null?"m null":m.text));
            // If found use this view as top of snackbar
            if (view==null)
                view = act.findViewById(android.R.id.content);

            visibleSnackBar = Snackbar.make(view, m.text, m.duration);

            // Make sure that message is shown again if view is removed from screen
            View.OnAttachStateChangeListener viewStateListener= new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    debug("message detached:"+(m==null?"m null":m.text));
                    // Give time for the view anim avoid it snapping
                    visibleSnackBar = null;
                    // new Handler() binds to the current thread's looper, which here is the thread
                    // running the view callback.
                    new Handler().postDelayed(()->{
                        handleMessagesInQueue();
                    },500);
                }
            };
            view.addOnAttachStateChangeListener(viewStateListener);

            final View anchorView = view;
            visibleSnackBar.addCallback(new Snackbar.Callback() {
                 @Override
                 public void onDismissed(Snackbar snackbar, int event) {
                     debug("message dismissed:"+(m==null?"m null":m.text));
                     // Removed so a later detach of this view does not redisplay anything.
                     anchorView.removeOnAttachStateChangeListener(viewStateListener);
                     super.onDismissed(snackbar, event);
                     // A snackbar that is no longer the visible one (its view went, or the activity
                     // changed) keeps its message, which then shows again.
                     if (snackbar != visibleSnackBar)
                         return;

                     // ArrayList.remove(Object) removes the first element equal to m.
                     queue.remove(m);
                     visibleSnackBar = null; // not this any more
                     handleMessagesInQueue(); // display next in queue
                 }
             });

            // A message's own action and text override the defaults.
            View.OnClickListener action = m.getAction(act);
            if (action == null)
                action = defaultAction;

            String actionText = defaultActionText;
            if(m.actionText!=null)
                actionText = m.actionText;

            visibleSnackBar.setAction(actionText, action);
            visibleSnackBar.show();
        }
    }


    /**
     * Only used to ensure unique messages added by same as last
     */
    Message getLastMessage()  {
        // Null here means addMessage always adds to an empty queue.
        if (queue.isEmpty())
            return null;
        try {
            return queue.get(queue.size()-1);
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }
}
