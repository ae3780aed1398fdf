package io.crossroad.app.model.local;

/**
 * Answer to an invite: its uuid and the new status ("2" accepted, "3" declined).
 */
public class InviteUpdate {

    private String uuid;
    private String status;

    public void setUuid(String uuid) { this.uuid = uuid; }

    public void setStatus(String status) { this.status = status; }
}
