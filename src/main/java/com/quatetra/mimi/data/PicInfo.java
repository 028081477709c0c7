/*
 * Describes one user photo by id, full URL and thumbnail URL; UserInfo.photos holds a list of
 * these.
 */
package com.quatetra.mimi.data;

import java.io.Serializable;

public class PicInfo implements Serializable {

    private static final long serialVersionUID = -7179484641067421198L;
    public int id;
    public String pic_url;
    public String thumbnail_pic_url;
}
