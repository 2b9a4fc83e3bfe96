/*
 * Holds a user's credentials, role, expiry date, and the plates they may access, each limited to a
 * period by a nested allowed entry. All fields are public and set once by the constructor, and the
 * list is kept as passed.
 */
package it.startit.fleet2track.beans;

import it.startit.fleet2track.util.Constants;

import java.util.Date;
import java.util.List;

public class Identity implements Constants
{
    public String username;
    public String password;
    public int userRole;
    public Date expire;
    public List<allowed> deviceToAccess;
    
    public static class allowed
    {
        public String plate;
        public Date periodFrom;
        public Date periodTo;
        /**
         * dateA becomes periodFrom and dateB becomes periodTo.
         */
        public allowed(String plate, Date dateA, Date dateB)
        {
            this.plate = plate;
            this.periodFrom = dateA;
            this.periodTo = dateB;
        }
    }

    public Identity(String username, String password, int userRole, Date expire, List<allowed> deviceToAccess)
    {
        this.username = username;
        this.password = password;
        this.userRole = userRole;
        this.expire = expire;
        this.deviceToAccess = deviceToAccess;
    }

}
