// Stand-in for the ChipsView library (not served here): the person a chip stands for. The app
// builds it as Contact("", "", token, authorName, null) and reads the display name and the address.
package com.doodle.android.chips.model;

import android.net.Uri;

public class Contact {
    private final String displayName;
    private final String emailAddress;

    /**
     * firstName, lastName and avatarUri are dropped here, unlike the library's Contact, which
     * keeps them.
     */
    public Contact(String firstName, String lastName, String displayName, String emailAddress, Uri avatarUri) {
        this.displayName = displayName;
        this.emailAddress = emailAddress;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }
}
