package com.g1.dcg.stage.exceptproc.source;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <code>Condition</code> is the super class for all potential conditions.  A condition is a
 * test against a data item that returns true or false.
 * 
 * <code>Condition</code>'s can be grouped to simulate two-level conditional logic.  The first
 * level is a series of conditions strung together by the AND or OR operator.  Note that
 * conditions cannot be nested more than two levels.  Also, the first level of conditions 
 * must be grouped together either entirely by the AND operator or by the OR operator, not
 * both.  AND/OR is not currently supported.
 *
 */
@XmlType (name="Condition")
@XmlSeeAlso({ItemCondition.class,AndCondition.class,OrCondition.class})
public class Condition {

}
