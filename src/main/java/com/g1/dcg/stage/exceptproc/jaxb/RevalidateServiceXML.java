/*
 * JAXB-mapped holder for a service name and a list of action strings. The list starts empty and is
 * written inside a wrapper element, with one "action" element per entry.
 */
package com.g1.dcg.stage.exceptproc.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "RevalidateServiceXML")
public class RevalidateServiceXML {

      private String serviceName;
      private List<String> actions;

      public RevalidateServiceXML() {
         actions = new ArrayList<String>();
      }

      public String getServiceName() {
         return serviceName;
      }

      public void setServiceName(String value) {
         serviceName = value;
      }

      @XmlElementWrapper
      @XmlElement(name = "action")
      public List<String> getActions() {
         return actions;
      }

      /**
       * A null argument empties the current list in place instead of storing null, so the field
       * stays non-null.
       */
      public void setActions(List<String> value) {
         if(value!=null) {
            this.actions = value;
         }
         else {
            this.actions.clear();
         }
      }

}
