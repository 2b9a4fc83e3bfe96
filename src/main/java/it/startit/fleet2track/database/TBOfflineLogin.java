/*
 * Holds one set of offline login data: client and person codes, credentials, display names and
 * three nullable feature flags, each readable and replaceable through a getter and setter pair.
 * Nothing is validated, and values are stored as given, including null.
 */
package it.startit.fleet2track.database;

public class TBOfflineLogin {
    /**
     * Fields are package-private, so other classes in this package can read or change them
     * directly without going through the setters.
     */
    String clientCode;

    String personCode;

    String userName;

    String password;

    /**
     * Boxed Boolean: null is allowed and the getter returns it as is, and unboxing a null in a
     * condition throws NullPointerException.
     */
    Boolean hasFeatureCarSharing;

    String personName;

    String clientName;

    Boolean isClientStock;

    Boolean isPassepartout;



    /**
     * Parameter order differs from field order: personName and clientName come before
     * hasFeatureCarSharing, so positional calls must follow this list.
     */
    public TBOfflineLogin(String clientCode,String personCode,String userName,String password,
                          String personName,String clientName,Boolean hasFeatureCarSharing,
                          Boolean isClientStock,Boolean isPassepartout){
        this.clientCode = clientCode;
        this.personCode = personCode;
        this.userName = userName;
        this.password = password;
        this.hasFeatureCarSharing = hasFeatureCarSharing;
        this.personName = personName;
        this.clientName = clientName;
        this.isClientStock = isClientStock;
        this.isPassepartout = isPassepartout;
    }

    public String getClientCode() {
        return clientCode;
    }

    public void setClientCode(String clientCode) {
        this.clientCode = clientCode;
    }

    public String getPersonCode() {
        return personCode;
    }

    public void setPersonCode(String personCode) {
        this.personCode = personCode;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Boolean getHasFeatureCarSharing() {
        return hasFeatureCarSharing;
    }

    public void setHasFeatureCarSharing(Boolean hasFeatureCarSharing) {
        this.hasFeatureCarSharing = hasFeatureCarSharing;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public Boolean getIsClientStock() {
        return isClientStock;
    }

    public void setIsClientStock(Boolean isClientStock) {
        this.isClientStock = isClientStock;
    }

    public Boolean getIsPassepartout() {
        return isPassepartout;
    }

    public void setIsPassepartout(Boolean isPassepartout) {
        this.isPassepartout = isPassepartout;
    }
}
