/*
 * Evaluates each record against the configured conditions through a ConditionEvaluator that shares
 * one binding map holding "options" and the current "data". setScriptFactory and setOptions must
 * be called before initialize, which builds the binding and evaluator and resets the count.
 * evaluate then puts the record into the binding and returns the conditions it hit. exceptionCount
 * counts records with at least one hit, and the run stops once it reaches maxAllowedExceptions.
 */
package com.g1.dcg.stage.exceptproc.monitor;

import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.script.ScriptFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Exception monitor class used to evaluate and validation logic against data records
 *
 */
public class ExceptionMonitor {
    private static final String DATA = "data";
    
    private static final String OPTIONS = "options";

	private ExceptionMonitorSettings settings;
	/**
	 * Counts records with at least one hit, not the number of hit conditions.
	 */
	private int exceptionCount;
    private Map binding;
    private ScriptFactory scriptFactory;
    private ConditionEvaluator conditionEvaluator;
    private Map options;

    public ExceptionMonitor(ExceptionMonitorSettings settings){
	  this.settings = settings;
	}

	public void setOptions(Map options){
	  this.options = options;
	}

    public void setScriptFactory(ScriptFactory scriptFactory){
        this.scriptFactory = scriptFactory;
    }

    /**
     * The options map is bound here, so a setOptions call made after initialize does not reach the
     * scripts.
     */
    public void initialize(){
      exceptionCount = 0;
	  binding = new HashMap();
	  if (options != null)
          binding.put(OPTIONS, options);
      conditionEvaluator = new ConditionEvaluator();
      conditionEvaluator.setBinding(binding);
      conditionEvaluator.setScriptFactory(scriptFactory);
    }

    public List<Condition> evaluate(Map data) throws StageException {
      // Replaced on every call, so scripts see only the current record.
      binding.put(DATA, data);
      int maxAllowedException = settings.getMaxAllowedExceptions();
      boolean isEnabled = settings.isEnabled();
      boolean isStopAfterHitFirstCondition = settings.isStopAfterHitFirstCondition();

      boolean isException = false;
      List<Condition> conditions = new ArrayList();
      if (isEnabled) {
        // Checked before any condition runs. With a limit of 2, two hit records raise the count to
        // 2, and the third call throws even if that record would hit nothing. A limit of zero or
        // less disables the check.
        if (maxAllowedException > 0 && this.exceptionCount >= maxAllowedException)
          throw new StageException("Maximum number of exception records has been reached.");
        for (Condition condition : settings.getConditions()) {
            boolean isThisConditionHit = conditionEvaluator.evaluate(condition);
            // Once any condition hits, isException stays true; with stop-after-first set, the loop
            // breaks right after that first hit is added.
            isException = isThisConditionHit || isException;

            if (isException) {
                if(isThisConditionHit)
                    conditions.add(condition);
                if(isStopAfterHitFirstCondition)
                    break;
            }
        }
        if(conditions.size() > 0 )
            this.exceptionCount++;
      }
      
      // Returns an empty list, never null, when monitoring is disabled or no condition hits.
      return conditions;
    }

    public List<Condition>  getMonitorConditions() {
      return settings.getConditions();
    }
}
