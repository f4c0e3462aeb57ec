package com.pelrofen.camcard.provider;

/**
 * A package class for holding the table && selection in one query
 */
final class QueryTarget {
    public String table;
    public String selection;
    public String[] args;
}
