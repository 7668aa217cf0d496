package com.galtenor.kxqp.model;

import java.util.List;

/** Asks the server for apps to recommend, given the apps installed on the phone. */
public class RecommendRequest {
    public String uqid;
    public String aid;
    public String pkg;
    public List<String> user_native_list;
}
