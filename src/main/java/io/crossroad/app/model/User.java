package io.crossroad.app.model;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An app user, as the server sends it and the users table stores it. uuid and created_at come from
 * CRObject.
 */
public class User extends CRObject {

    private String auth_token;
    private String auth_token_expiry;
    private String facebook_id;
    private String facebook_name;
    private String firstname;
    private String lastname;
    private String picture;
    private String thumbnail;
    private String updated_at;

    public String getAuth_token() { return auth_token; }
    public void setAuth_token(String auth_token) { this.auth_token = auth_token; }

    public String getAuth_token_expiry() { return auth_token_expiry; }
    public void setAuth_token_expiry(String auth_token_expiry) { this.auth_token_expiry = auth_token_expiry; }

    public String getFacebook_id() { return facebook_id; }
    public void setFacebook_id(String facebook_id) { this.facebook_id = facebook_id; }

    public String getFacebook_name() { return facebook_name; }
    public void setFacebook_name(String facebook_name) { this.facebook_name = facebook_name; }

    public String getFirstname() { return firstname; }
    public void setFirstname(String firstname) { this.firstname = firstname; }

    public String getLastname() { return lastname; }
    public void setLastname(String lastname) { this.lastname = lastname; }

    public String getPicture() { return picture; }
    public void setPicture(String picture) { this.picture = picture; }

    public String getUpdated_at() { return updated_at; }

    public boolean hasImage() {
        return picture != null && !"".equals(picture);
    }

    /**
     * The url of the user's picture; null when none is known.
     */
    public String getImageUrl() {
        return picture;
    }

    /**
     * Sorts in place by Facebook name, ignoring case; users without a name come first.
     */
    public static void sort(List<User> users) {
        if (users == null) {
            return;
        }
        Collections.sort(users, new Comparator<User>() {
            @Override
            public int compare(User lhs, User rhs) {
                String l = lhs.getFacebook_name() != null ? lhs.getFacebook_name() : "";
                String r = rhs.getFacebook_name() != null ? rhs.getFacebook_name() : "";
                return l.compareToIgnoreCase(r);
            }
        });
    }
}
