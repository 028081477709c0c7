/*
 * Groups a path, match scores and a recommend reason, all Serializable so a UserInfo carrying it
 * can be put in an Intent.
 */
package com.quatetra.mimi.data;

import java.io.Serializable;
import java.util.List;

public class MatchInfo implements Serializable {

    private static final long serialVersionUID = -3541565482254007597L;

    public List<Path> path;
    public List<Match> matches;

    public Recommend recommend;
}
