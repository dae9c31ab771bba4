// Stand-in for the host platform; the class comment says what it replaces.
package com.g1.dcg.stage;

/**
 * Stand-in for the host platform's dataflow API: a stage's settings, read from its settings XML.
 */
public interface Settings {
    ValidationResults initialize(String settingsXml) throws StageException;
}
