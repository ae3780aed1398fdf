package io.crossroad.app.model;

/**
 * One change in an event's timeline. type: 0 media, 5 comment, 6 like. action: 0 added,
 * 1 removed, 2 updated. target is the uuid of the media concerned, owner the uuid of the user who
 * made the change.
 */
public class Revision {

    private String hash;
    private String created_at;
    private String owner;
    private int action;
    private int type;
    private String target;
    private Meta meta;

    public String getHash() { return hash; }

    public String getCreated_at() { return created_at; }

    public String getOwner() { return owner; }

    public int getAction() { return action; }

    public int getType() { return type; }

    public String getTarget() { return target; }

    public Meta getMeta() { return meta; }
}
