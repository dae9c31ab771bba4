package com.g1.dcg.stage.exceptproc.monitor;

import java.util.List;

import javax.xml.bind.annotation.XmlType;

@XmlType(name="DataflowStages")
public class DataflowStages {

  /** Stage names available in this dataflow. */
  public List<String> stages;
}
