package com.g1.dcg.stage.exceptproc.jaxb;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the com.g1.dcg.stage.exceptproc.jaxb package.
 * <p>
 * An ObjectFactory allows you to programmatically construct new instances of
 * the Java representation for XML content. The Java representation of XML
 * content can consist of schema derived interfaces and classes representing the
 * binding of schema type definitions, element declarations and model groups.
 * Factory methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Create a new ObjectFactory that can be used to create new instances of
	 * schema derived classes for package: com.g1.dcg.stage.exceptproc.jaxb
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link ConditionCollection.Condition }
	 * 
	 */
	public ConditionCollection.Condition createConditionCollectionCondition() {
		// Registry factory that JAXB uses to create the schema-bound classes of this package. It
		// covers only these three classes.
		return new ConditionCollection.Condition();
	}

	/**
	 * Create an instance of {@link ConditionCollection }
	 * 
	 */
	public ConditionCollection createConditionCollection() {
		return new ConditionCollection();
	}

	/**
	 * Create an instance of {@link ExceptionMonitorSettingsXML }
	 * 
	 */
	public ExceptionMonitorSettingsXML createExceptionMonitorSettingsXML() {
		return new ExceptionMonitorSettingsXML();
	}
}
