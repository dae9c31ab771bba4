package com.g1.dcg.stage.exceptproc;

import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * One condition matched by an exception record: its name, metric and data domain. It is stored
 * embedded in the record, where queries address it as conditions.metric and conditions.domain.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConditionMetadata", propOrder = {"name", "metric", "domain"})
@NodeEntity
public class ConditionMetadata implements Serializable {

    // The propOrder on the class names these fields, so renaming a field means changing propOrder
    // too, or JAXB rejects the binding.
    @Property
    private String name;

    @Property
    private String metric;

    @Property
    private String domain;

    // No-argument constructor for JAXB and the persistence layer; all three fields stay null until
    // set.
    public ConditionMetadata() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMetric() {
        return metric;
    }

    public void setMetric(String metric) {
        this.metric = metric;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    @Override
    public String toString() {
        return "ConditionMetadata [name=" + name + ", metric=" + metric + ", domain=" + domain + "]";
    }
}
