/*
 * Holds a recommendation reason, nested in MatchInfo and Serializable along with it.
 */
package com.quatetra.mimi.data;

import java.io.Serializable;

/**
 * 推荐原因
 */
public class Recommend implements Serializable {

    private static final long serialVersionUID = 8357906603204043179L;

    public String type;
    public int score;
    public String desc;
}
