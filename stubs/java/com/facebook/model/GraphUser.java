// Stand-in for the Facebook SDK 3 (not the real SDK): a Facebook user from the Graph API.
package com.facebook.model;

public interface GraphUser {
    String getId();

    String getName();

    String getFirstName();

    String getLastName();
}
