/*
 * Plain mutable record of status, hash, url and title; status starts at -1.
 */
package com.cyvolio.share.cache;

public class ShareRecord {

    public int status;

    public String hash;

    public String url;

    public String title;

    public ShareRecord() {
        status = -1;
    }

}
