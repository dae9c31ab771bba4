package com.g1.dcg.stage.exceptproc.service;

import java.util.Map;

/**
 * User performance counts wrapper object
 */
public class MapCountsWrapper
{
    /**
     * Maps a key to a nested map of counts.
     */
    public Map<String, MapWrapper> map;
}
