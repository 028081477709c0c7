/*
 * Holds one match score entry, Serializable so it can travel inside MatchInfo.
 */
package com.quatetra.mimi.data;

import java.io.Serializable;

/**
 * 匹配分数
 */
public class Match implements Serializable {

    private static final long serialVersionUID = -3233809403541345644L;
    public String title;
    public String left;
    public String right;
    public String desc;
    public int score;
}
