/*
 * Holds one comment string, read through getCommentId; there is no setter.
 */
package io.crossroad.app.model;

public class Meta {

    private String comment;

    public String getCommentId() {return this.comment;}
}
