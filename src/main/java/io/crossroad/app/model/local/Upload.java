package io.crossroad.app.model.local;

/**
 * Upload ticket the server hands out for one media file. The local filename and checksum are set
 * before the content is posted to the ticket's id.
 */
public class Upload {

    private String id;
    private long size;
    private String checksum;
    private String filename;

    public String getId() { return id; }

    public long getSize() { return size; }

    public String getChecksum() { return checksum; }
    public void setChecksum(String checksum) { this.checksum = checksum; }

    public String getFilename() { return filename; }
    public void setFilename(String filename) { this.filename = filename; }
}
