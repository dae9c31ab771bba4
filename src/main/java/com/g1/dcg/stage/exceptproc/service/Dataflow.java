package com.g1.dcg.stage.exceptproc.service;

import java.util.ArrayList;
import java.util.List;

/**
 * A dataflow that has exception records, with the labels of its stages that hold them.
 */
public class Dataflow {

    private String name;
    /**
     * Starts empty and is never replaced; duplicate labels are not prevented.
     */
    private List<String> stages = new ArrayList<>();

    public Dataflow(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the live list, so callers add stage labels through it.
     */
    public List<String> getStages() {
        return stages;
    }
}
