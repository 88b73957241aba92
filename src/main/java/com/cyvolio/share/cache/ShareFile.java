/*
 * Carries one shared file's metadata in public mutable fields, set one by one after the empty
 * constructor or together by the seven-argument constructor, and rendered by toString as
 * tab-separated key=value text.
 */
package com.cyvolio.share.cache;

import android.net.Uri;

public class ShareFile {

    public String url = "null";

    public String srcUrl;

    public String fileName;

    public String urlHash;

    public String gcid;

    public String cid;

    public int platform;

    public long fileSize;

    public String sourceTag;

    public String hint = "";

    public boolean selected = false;

    public boolean checked = false;

    public boolean hidden = false;

    public int errorCode = -100;

    public String remark = "";

    public ShareFile() {
    }

    public ShareFile(String url, String fileName, String urlHash,
                     String cid, String gcid, long fileSize, String sourceTag) {
        this.url = url;
        // Stored percent-encoded, so "my file.mp4" becomes "my%20file.mp4".
        this.fileName = Uri.encode(fileName);
        this.urlHash = urlHash;
        this.cid = cid;
        this.gcid = gcid;
        this.fileSize = fileSize;
        // Platform is always 0 after this constructor; callers set it afterward.
        this.platform = 0;
        this.sourceTag = sourceTag;
    }

    @Override
    public String toString() {
        // Only eight fields are written; flags, hint, sourceTag, errorCode and remark are omitted,
        // and null fields print as "null".
        StringBuffer sb = new StringBuffer();
        sb.append(" url=").append(this.url).append("\t");
        sb.append(" src_url=").append(this.srcUrl).append("\t");
        sb.append(" url_hash=").append(this.urlHash).append("\t");
        sb.append(" file_name=").append(this.fileName).append("\t");
        sb.append(" cid=").append(this.cid).append("\t");
        sb.append(" gcid=").append(this.gcid).append("\t");
        sb.append(" platform=").append(this.platform).append("\t");
        sb.append(" file_size=").append(this.fileSize).append("\t");
        return sb.toString();
    }

}
