package com.lansator.android.cm.beans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * User Java Bean Class: the reply of me, users and the user updates.
 *
 */
public class User {

    /**
     * Boxed fields: a key absent from the JSON leaves its field null. LoginModel unboxes id and
     * userCompanyId.
     */
    @Expose
    private Integer id;
    @Expose
    private String email;
    @SerializedName("first_name")
    @Expose
    private String firstName;
    @SerializedName("last_name")
    @Expose
    private String lastName;
    @Expose
    private String role;
    @SerializedName("tos_accepted")
    @Expose
    private Boolean tosAccepted;
    @SerializedName("temp_password")
    @Expose
    private Boolean tempPassword;
    @SerializedName("company_id")
    @Expose
    private Integer companyId;
    @SerializedName("user_company_id")
    @Expose
    private Integer userCompanyId;

    /**
     *
     * @return
     * The id
     */
    public Integer getId() {
        return id;
    }

    /**
     *
     * @return
     * The email
     */
    public String getEmail() {
        return email;
    }

    /**
     *
     * @return
     * The firstName
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     *
     * @return
     * The lastName
     */
    public String getLastName() {
        return lastName;
    }

    /**
     *
     * @return
     * The role, "candidate" for the app's users
     */
    public String getRole() {
        return role;
    }

    /**
     *
     * @return
     * The tosAccepted, null when the key is missing
     */
    public Boolean getTosAccepted() {
        return tosAccepted;
    }

    /**
     *
     * @return
     * The tempPassword; a missing one counts as false
     */
    public Boolean getTempPassword() {
        return tempPassword != null && tempPassword;
    }

    /**
     *
     * @return
     * The companyId
     */
    public Integer getCompanyId() {
        return companyId;
    }

    /**
     *
     * @return
     * The userCompanyId
     */
    public Integer getUserCompanyId() {
        return userCompanyId;
    }
}
