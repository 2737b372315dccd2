/*
 * Carries automatic upgrade settings read from JSON: an enabled flag, a mesh_id, a schedule array
 * and a time, with a getter and a setter for each. Everything except enabled is JsonOptional.
 */
package com.dalratra.dalratra.model;

import com.google.gson.annotations.SerializedName;

public final class AutomaticUpgradeInfo {

    @SerializedName("enabled")
    private boolean enabled = true;

    @SerializedName("mesh_id")
    @JsonOptional
    private String mesh_id;

    @SerializedName("schedule")
    @JsonOptional
    private String[] schedule;

    @SerializedName("time")
    @JsonOptional
    private String time;


    public final boolean getEnabled() {
        return enabled;
    }

    public final String getMesh_id() {
        return mesh_id;
    }

    /**
     * Returns the stored array itself, so changes to its elements show up in this object.
     */
    public final String[] getSchedule() {
        return schedule;
    }

    public final String getTime() {
        return time;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setMesh_id(String mesh_id) {
        this.mesh_id = mesh_id;
    }

    public final void setSchedule(String[] schedule) {
        this.schedule = schedule;
    }

    public final void setTime(String time) {
        this.time = time;
    }
}
