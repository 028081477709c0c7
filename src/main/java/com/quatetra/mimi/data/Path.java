/*
 * Holds the username and avatar for one entry of a MatchInfo path; it is Serializable so MatchInfo
 * can be.
 */
package com.quatetra.mimi.data;

import java.io.Serializable;

public class Path implements Serializable {

    private static final long serialVersionUID = 3326342381140933160L;
    public String username;
    public String avatar;
}
