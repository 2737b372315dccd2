/*
 * A website entry that also carries the selection flag inherited from DeleteObj.
 */
package com.dalratra.dalratra.model.response;

import com.dalratra.dalratra.model.DeleteObj;

public final class WebsiteModel extends DeleteObj {
    private String website;

    public WebsiteModel(String str, boolean z) {
        this.website = str;
        // The selection state is stored through the inherited setMIsSelected, not in a field of
        // this class.
        setMIsSelected(z);
    }

    public final String getWebsite() {
        return this.website;
    }

    public final void setWebsite(String str) {
        this.website = str;
    }
}
