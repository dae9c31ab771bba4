/*
 * JAXB container that maps a required list of StaleNotificationXML entries, bound through field
 * access to repeated staleNotification elements.
 */
package com.g1.dcg.stage.exceptproc.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "staleNotifications", propOrder = {
    "staleNotification"
})
public class StaleNotificationCollection implements java.io.Serializable {

      @XmlElement(required=true)
      protected List<StaleNotificationXML> staleNotification;

      // The list is created on the first call when still null, so callers get a modifiable list
      // they can add to directly.
      public List<StaleNotificationXML> getNotification() {
         if (staleNotification == null) {
             staleNotification = new ArrayList<StaleNotificationXML>();
         }
         return this.staleNotification;
      }

}
