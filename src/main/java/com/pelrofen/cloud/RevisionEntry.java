package com.pelrofen.cloud;

/**
 * One folder of a query_folder_update answer: its text, revision and change counts.
 */
public class RevisionEntry
{
    String name;

    int revision;

    int addNum;

    int delNum;

    int size;

    public RevisionEntry(String n, int rev, int add, int del, int s)
    {
        name = n;
        revision = rev;
        addNum = add;
        delNum = del;
        size = s;
    }
}
