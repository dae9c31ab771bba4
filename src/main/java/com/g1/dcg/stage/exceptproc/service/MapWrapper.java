package com.g1.dcg.stage.exceptproc.service;

import java.util.Map;

/**
 * User performance counts wrapper object
 */
public class MapWrapper
{
    /**
     * Maps names to counts.
     */
    public Map<String, Long> map;
}
