/*
 * A message to show the user: a main string resource, an optional prefix resource and an optional
 * int or text argument, plus a type and a severity. getText builds the localized text from these,
 * and getSnackBarLength turns the severity into a Snackbar duration. The setters return the same
 * object, so a message is built by chaining calls before it is queued.
 */
package eu.obdalia.offgrid.data;

import com.google.android.material.snackbar.Snackbar;

import eu.obdalia.offgrid.OffGridApplication;

public class Message {
    /**
     * Severity only chooses the Snackbar length; any value other than LONG or INDEFINITE gives a
     * short one.
     */
    public final static int SEVERITY_NORMAL = 0;
    public final static int SEVERITY_LONG = 1;
    public final static int SEVERITY_INDEFINITE = 2;

    /**
     * MessageDb uses the type together with extraInt to drop duplicate messages.
     */
    public final static int TYPE_DEFAULT = 1;
    public final static int TYPE_LEVEL_UP = 2;
    public final static int TYPE_CLIENT_UPGRADE_NEEDED = 3;
    public final static int TYPE_DATETIME = 4;
    public final static int TYPE_PHASE_UP = 5;

    int type = TYPE_DEFAULT;
    int severity = SEVERITY_NORMAL;
    int stringResource;
    int prefixStringResource;
    /**
     * Integer.MIN_VALUE means no int argument, so that value itself can never be shown; getText
     * then looks at extraText.
     */
    int extraInt = Integer.MIN_VALUE;
    String extraText = null;

    public Message(int stringResource) {
        this.stringResource = stringResource;
    }

    /**
     * A prefix resource of 0 means no prefix, which is what the one-argument constructor leaves.
     */
    public Message(int prefixStringResource, int stringResource) {
        this.prefixStringResource = prefixStringResource;
        this.stringResource = stringResource;
    }

    /**
     * The prefix text comes first, with no separator added. extraInt wins over extraText: after
     * setExtraInt(3) and setExtraText("x"), only 3 is formatted into the main string.
     */
    public String getText() {
        OffGridApplication app = OffGridApplication.getInstance();
        StringBuffer buffer = new StringBuffer();

        if (prefixStringResource != 0) {
            buffer.append(app.getLocalizedString(prefixStringResource));
        }
        if (extraInt != Integer.MIN_VALUE) {
            buffer.append(app.getLocalizedString(stringResource, extraInt));
        } else if (extraText != null) {
            buffer.append(app.getLocalizedString(stringResource, extraText));
        } else {
            buffer.append(app.getLocalizedString(stringResource));
        }
        return buffer.toString();
    }

    /**
     * Example chain: new Message(id).setExtraInt(2).setType(TYPE_LEVEL_UP).
     */
    public Message setExtraInt(int extraInt) {
        this.extraInt = extraInt;
        return this;
    }

    public int getExtraInt() { return extraInt; }

    public Message setExtraText(String extraText) {
        this.extraText = extraText;
        return this;
    }

    public Message setSeverity(int severity) {
        this.severity = severity;
        return this;
    }

    public int getType() {
        return type;
    }
    public Message setType(int type) {
        this.type = type;
        return this;
    }

    public int getSnackBarLength() {
        if (severity == SEVERITY_INDEFINITE) {
            return Snackbar.LENGTH_INDEFINITE;
        } else if (severity == SEVERITY_LONG) {
            return Snackbar.LENGTH_LONG;
        }
        return Snackbar.LENGTH_SHORT;
    }
}
