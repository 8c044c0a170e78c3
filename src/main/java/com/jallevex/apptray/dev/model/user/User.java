/*
 * Holds a user's identifiers, profile details, a reload-widget flag and lists of apps, categories
 * and messages. It is a plain bean with no validation. UserManager stores and restores it as JSON,
 * so each field set here, the lists included, is written into that stored form.
 */
package com.jallevex.apptray.dev.model.user;

import com.jallevex.apptray.dev.model.app_configuration.Category;
import com.jallevex.apptray.dev.model.widget.App;
import com.jallevex.apptray.dev.model.widget.Message;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class User {

    /**
     * Each constant carries a lowercase label in its public name field, which differs from
     * Enum.name(): MALE.name is "male" but MALE.name() is "MALE".
     */
    public enum Gender {
        MALE("male"),
        FEMALE("female"),
        NOT_INDICATED("not_indicated");

        /**
         * Gson, as UserManager uses it, writes and reads the constant name, such as MALE, rather
         * than this label.
         */
        public final String name;

        Gender(String name) {

            this.name = name;
        }
    }


    private String partnerUserID;
    private String apptapUserID;
    private String advertisingId;
    private String firebaseToken;
    private String firstName;
    private String lastName;
    private String email;
    private String profilePic;
    /**
     * Starts false for a new User, and it also stays false when stored JSON read by Gson lacks the
     * key.
     */
    private boolean reloadWidget = false;
    private Gender gender;

    /**
     * Lists are held by reference as passed in, and the getters return that same list, so a
     * caller's later changes show here.
     */
    private List<App> appsList;
    private List<Category> categories;
    private List<Message> messages;


    public String getAdvertisingId() {

        return advertisingId;
    }

    public List<App> getAppsList() {

        return appsList;
    }

    public String getApptapUserID() { return apptapUserID; }

    public List<Category> getCategories() {

        return categories;
    }

    public String getEmail() {

        return email;
    }

    public String getFirebaseToken() {

        return firebaseToken;
    }

    public String getFirstName() {

        return firstName;
    }

    public Gender getGender() {

        return gender;
    }

    public String getLastName() {

        return lastName;
    }

    public List<Message> getMessages() {

        return messages;
    }

    public String getPartnerUserID() {

        return partnerUserID;
    }

    public String getProfilePic() {

        return profilePic;
    }

    public boolean isReloadWidget() {

        return reloadWidget;
    }

    public void setAdvertisingId(String advertisingId) {

        this.advertisingId = advertisingId;
    }

    public void setAppsList(List<App> appsList) {

        this.appsList = appsList;
    }

    public void setApptapUserID(String apptapUserID) {

        this.apptapUserID = apptapUserID;
    }

    public void setCategories(List<Category> categories) {

        this.categories = categories;
    }

    /**
     * An ArrayList argument binds to this more specific overload at compile time; both overloads
     * store the same reference.
     */
    public void setCategories(ArrayList<Category> categories) {

        this.categories = categories;
    }

    public void setEmail(String email) {

        this.email = email;
    }

    public void setFirebaseToken(String firebaseToken) {

        this.firebaseToken = firebaseToken;
    }

    public void setFirstName(String firstName) {

        this.firstName = firstName;
    }

    public void setGender(Gender gender) {

        this.gender = gender;
    }

    public void setLastName(String lastName) {

        this.lastName = lastName;
    }

    public void setMessages(List<Message> messages) {

        this.messages = messages;
    }

    public void setPartnerUserID(String partnerUserID) {

        this.partnerUserID = partnerUserID;
    }

    public void setProfilePic(String profilePic) {

        this.profilePic = profilePic;
    }

    public void setReloadWidget(boolean reloadWidget) {

        this.reloadWidget = reloadWidget;
    }

    @Override
    public String toString() {

        // Prints the gender through its lowercase label, so MALE appears as "male" and a null
        // gender prints as null; profilePic and messages are left out.
        return "User{" +
                "partnerUserID=" + partnerUserID +
                ", apptapUserID=" + apptapUserID +
                ", advertisingId=" + advertisingId +
                ", firebaseToken=" + firebaseToken +
                ", appsList=" + appsList +
                ", categories=" + categories +
                ", reloadWidget=" + reloadWidget +
                ", firtName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", email='" + email + '\'' +
                ", gender=" + (gender != null ? gender.name : null) +
                '}';
    }
}
