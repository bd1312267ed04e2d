/*
 * Parses one chat entry from JSON and presents it as a list row: the text as title, and as
 * description the send time followed by the sender name, styled by who sent it.
 */
package eu.obdalia.offgrid.data;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage implements Listable {

    public ChatMessage(JSONObject data) throws JSONException {
        this.id = data.getInt("i");
        // The timestamp arrives in seconds and is stored in milliseconds for Date.
        this.created = data.getLong("tc") * 1000;
        this.byUserId = data.getInt("ui");
        this.byUserName = data.optString("un", null);
        // Only the presence of the "me" key counts; its value is ignored.
        this.byMe = data.has("me");
        this.message = data.getString("m");
    }

    @Override
    public int getImage() {
        return R.drawable.ic_chat;
    }

    @Override
    public CharSequence getTitle() {
        return message;
    }

    @Override
    public CharSequence getDescription() {
        OffGridApplication app = OffGridApplication.getInstance();
        SpannableStringBuilder sb = new SpannableStringBuilder();

        sb.append(app.getLocalizedString(R.string.eventDatetime, new Date(created))).append(" ");

        int fontNameStart = sb.length();
        if(byUserName != null) {
            sb.append(byUserName);
        }
        else {
            sb.append("user" + byUserId);
            // Without a name the sender is shown as "user" plus the id in italics, e.g. "user42";
            // the span starts at fontNameStart so the date part stays unstyled.
            sb.setSpan(new StyleSpan(Typeface.ITALIC), fontNameStart, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        if(byMe) {
            // Own messages get bold over the same name range, so a fallback name can end up bold
            // italic.
            sb.setSpan(new StyleSpan(Typeface.BOLD), fontNameStart, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return sb;
    }

    @Override
    public CharSequence getInactive() {
        return null;
    }

    int id;
    long created;
    int byUserId;
    String byUserName;
    boolean byMe;
    String message;

    public int getId() {
        return id;
    }
}
