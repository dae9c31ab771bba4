// Stand-in for the host platform; the class comment says what it replaces.
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.License;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.ValidationResults;
import com.g1.dcg.stage.script.ScriptFactory;
import com.pb.spectrum.api.messages.JobCompleted;
import com.pb.spectrum.api.notifications.NotificationDispatcher;

/**
 * Stand-in for the host platform's dataflow engine: one run of one stage, with list-backed ports,
 * the settings built by the stage's Settings class from its XML, the job's context values
 * (JobNum, JobID, DataflowName, StageLabel, CurrentUser) and the host interfaces a stage asks for.
 */
public class StageRun implements StageContext {

    private final Settings settings;
    private final Map<String, String> values = new LinkedHashMap<>();
    private final Iterator<DataMap> input;
    private final Map<String, List<DataMap>> outputs = new LinkedHashMap<>();
    private final Map<Class<?>, Object> interfaces = new LinkedHashMap<>();

    /**
     * Builds the settings with the Settings class's initialize(xml); invalid settings are refused.
     */
    public StageRun(Settings settings, String settingsXml, List<DataMap> input,
            NotificationDispatcher notifications) throws StageException {
        ValidationResults results = settings.initialize(settingsXml);
        if (results.hasErrors()) {
            throw new StageException("Invalid settings: " + results.getErrors());
        }
        this.settings = settings;
        this.input = new ArrayList<>(input).iterator();
        interfaces.put(License.class, new RefusingLicense());
        interfaces.put(DataMapFactory.class, new Records());
        interfaces.put(ScriptFactory.class, new GroovyScripts());
        interfaces.put(NotificationDispatcher.class, notifications);
    }

    /** Sets a context value such as JobNum, JobID, DataflowName, StageLabel or CurrentUser. */
    public StageRun with(String key, String value) {
        values.put(key, value);
        return this;
    }

    /**
     * Runs the stage, then hands JobCompleted(JobID, "succeeded" or "failed") to the listener.
     */
    public void run(Stage stage, Consumer<Object> jobListener) throws StageException {
        String status = "failed";
        try {
            stage.execute(this);
            status = "succeeded";
        } finally {
            jobListener.accept(new JobCompleted(values.get("JobID"), status));
        }
    }

    /** The records a stage wrote to an output port (by name, or index as text). */
    public List<DataMap> output(String port) {
        return outputs.computeIfAbsent(port, p -> new ArrayList<>());
    }

    @Override
    public <T> T getInterface(Class<T> type) {
        return type.cast(interfaces.get(type));
    }

    @Override
    public Settings getSettings() {
        return settings;
    }

    @Override
    public InputPort getInputPort(int index) {
        return () -> input.hasNext() ? input.next() : null;
    }

    @Override
    public OutputPort getOutputPort(int index) {
        return getOutputPort(String.valueOf(index));
    }

    @Override
    public OutputPort getOutputPort(String name) {
        return output(name)::add;
    }

    @Override
    public boolean isPreview() {
        return false;
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public Map<String, Object> getOptions() {
        return null;
    }
}
