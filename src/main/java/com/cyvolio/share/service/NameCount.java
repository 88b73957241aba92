package com.cyvolio.share.service;

public class NameCount {
    public String name;
    public int count;
}
