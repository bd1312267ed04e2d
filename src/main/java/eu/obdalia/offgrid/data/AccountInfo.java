/*
 * Holds an account's username, read from and written to JSON under the key "un", with a copy
 * constructor and a comparison of two accounts by username alone.
 */
package eu.obdalia.offgrid.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account info data class.
 */
public class AccountInfo {

    private String username;

    /**
     * A null source is allowed and leaves username null.
     */
    public AccountInfo (AccountInfo copyFrom) {
        if(copyFrom != null) {
            this.username = copyFrom.username;
        }
    }

    public AccountInfo (JSONObject data) throws JSONException {
        this.username = data.optString("un");
    }

    JSONObject toJSON() throws JSONException {
        JSONObject r = new JSONObject();
        r.put("un", this.username);
        return r;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    public boolean equalsAccountInfo(AccountInfo other) {
        if(other == null) {
            return false;
        }

        // XOR is true when exactly one name is null, so a null and a non-null name differ, while
        // two null names fall through and count as equal.
        if((this.username == null) ^ (other.username == null)) {
            return false;
        }
        else if(this.username == null) {
            return true;
        }
        else {
            return this.username.equals(other.username);
        }
    }

    @Override
    public String toString() {
        return "AccountInfo{" +
                "username='" + username + '\'' +
                '}';
    }
}
