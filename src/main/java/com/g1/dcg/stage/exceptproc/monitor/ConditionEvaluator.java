package com.g1.dcg.stage.exceptproc.monitor;

import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.script.Script;
import com.g1.dcg.stage.script.ScriptException;
import com.g1.dcg.stage.script.ScriptFactory;

import java.util.Map;

/**
 * The condition evaluator
 *
 */
public class ConditionEvaluator {
  private ScriptFactory scriptFactory;
  /**
   * Shared with the owning monitor, which puts the current record under "data" before each
   * evaluation.
   */
  private Map binding;

  /**
   * Runs the condition's script against the binding
   *
   * @param condition
   * @return true if the script returned Boolean.TRUE
   * @throws StageException
   */
  public boolean evaluate(Condition condition) throws StageException {
    // A null result, or any non-Boolean result from the script, counts as false; only Boolean.TRUE
    // counts as a hit.
    try {
      Script script = scriptFactory.newScript(condition.getScript(), binding);
      return Boolean.TRUE.equals(script.run());
    } catch (ScriptException ex) {
      // The full script text is put into the message so a failing expression can be identified
      // from the log.
      throw new StageException("Error running an Exception Monitor expression script:\n" + "----Script Start---\n" + condition.getScript() + "\n----Script End-----\n\n", ex);
    }
  }

  public void setScriptFactory(ScriptFactory scriptFactory){
    this.scriptFactory = scriptFactory;
  }

  public void setBinding(Map binding){
    this.binding = binding;
  }
}
