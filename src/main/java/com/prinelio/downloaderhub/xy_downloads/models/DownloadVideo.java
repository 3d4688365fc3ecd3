package com.prinelio.downloaderhub.xy_downloads.models;

import java.io.Serializable;

/** A video to download: its playlist link, the file's name and type, and where it was found. */
public class DownloadVideo implements Serializable {
    public String link;
    /**
     * name and type give the saved file's name; for example, "a" and "ts" give "a.ts".
     */
    public String name;
    public String type;
    public String size;
    public String page;
    public boolean chunked;
    public String website;
}
