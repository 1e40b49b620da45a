/*
 * Describes one so patch file by name, byte size, hash and remote URL, as a mutable bean that can
 * be Java-serialized.
 */
package com.netease.ntunisdk.unifix.model;

import java.io.Serializable;

//so文件info
public class SoInfoEntity implements Serializable {
    /**
     * so file name
     */
    private String name;

    /**
     * so patch file bytes size
     */
    private long size;

    /**
     * so patch file hash
     */
    private String hash;

    /**
     *  patch file url remote location
     */
    private String remoteUrl;

    /**
     * Name-only form: size stays 0 and hash and remoteUrl stay null until the setters fill them.
     */
    public SoInfoEntity(String name){
        this.name = name;
    }

    /**
     * Stores the four values as given, without checking for null or a negative size.
     */
    public SoInfoEntity(String name, long size, String hash, String remoteUrl) {
        this.name = name;
        this.size = size;
        this.hash = hash;
        this.remoteUrl = remoteUrl;
    }

    public String getHash() {
        return hash;
    }

    public String getName() {
        return name;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public long getSize() {
        return size;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
