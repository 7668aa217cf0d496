package com.galtenor.kxqp.model;

import java.util.List;

/** The packages the server recommends. */
public class RecommendResponse {
    public List<String> pkglist;
}
