/*
 * Carries the IDs and category lists that are sent as the body of a user update. Only the three
 * IDs and the two lists are set, through the constructor. There are no setters or getters, so the
 * other fields are read only by toString.
 */
package com.jallevex.apptray.dev.network.userupdate;

import java.util.List;

public final class UserUpdate {
    private String partnerUserID;
    private String apptapUserID;
    private String advertisingID;
    private String firstName, lastName, gender, email;
    private List<String> gameCategories, appCategories;

    /**
     * The lists are stored by reference. Later changes by the caller will show in this object and
     * in its toString output.
     */
    public UserUpdate(String partnerUserID, String apptapUserID, String advertisingID, List<String> appCategories, List<String> gameCategories) {
        this.partnerUserID = partnerUserID;
        this.apptapUserID = apptapUserID;
        this.advertisingID = advertisingID;
        this.appCategories = appCategories;
        this.gameCategories = gameCategories;
    }

    @Override
    public final String toString(){
        final StringBuilder sb = new StringBuilder();
        // firstName, lastName and email are printed inside single quotes, while the IDs, gender
        // and lists are printed bare. A null prints as null.
        sb.append("UserUpdate{").append("partnerUserID=").append(partnerUserID);
        sb.append(", apptapUserID=").append(apptapUserID);
        sb.append(", advertisingID=").append(advertisingID);
        sb.append(", firstName='").append(firstName).append('\'');
        sb.append(", lastName='").append(lastName).append('\'');
        sb.append(", gender=").append(gender);
        sb.append(", email='").append(email).append('\'');
        sb.append(", gameCategories=").append(gameCategories);
        sb.append(", appCategories=").append(appCategories);
        sb.append('}');
        return sb.toString();
    }
}
