/*
 * Holds one row of an environment CSV file read with opencsv, one field for each column, with
 * plain getters and setters over them.
 */
package BRIVERIA;

import com.opencsv.bean.CsvBindByName;

public class EnvironmentObject {

    @CsvBindByName
    private String SID;
    @CsvBindByName
    private String Customer;
    @CsvBindByName
    private String AppServer_URL;
    @CsvBindByName
    private String API_Password;
    @CsvBindByName
    private String AppUser;

    public String getSID() {
        return SID;
    }

    public void setSID(String SID) {
        this.SID = SID;
    }

    public String getCustomer() {
        return Customer;
    }

    public void setCustomer(String Customer) {
        this.Customer = Customer;
    }

    public String getAppServer_URL() {
        return AppServer_URL;
    }

    public void setAppServer_URL(String AppServer_URL) {
        this.AppServer_URL = AppServer_URL;
    }

    public String getAPI_Password() {
        return API_Password;
    }

    public void setAPI_Password(String API_Password) {
        this.API_Password = API_Password;
    }

    public String getAppUser() {
        return AppUser;
    }

    public void setAppUser(String AppUser) {
        this.AppUser = AppUser;
    }
}
