// Stand-in for the host platform; the class comment says what it replaces.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.exceptproc.monitor.ExceptionMonitorSettings;
import com.g1.dcg.stage.exceptproc.service.JobCompletionListener;
import com.pb.spectrum.api.messages.JobCompleted;

/**
 * Stand-in for the host platform's dataflow engine running one job, as an example: the host starts
 * with the module wiring, and the Exception Monitor stage runs from its XML settings
 * (example-monitor-settings.xml) over a few records (example-records.csv) through the StageContext
 * stand-in. The licence stand-in refuses the "BSM" feature, so the run ends in that refusal, and the
 * job's JobCompleted(failed) goes to the module's JobCompletionListener.
 */
public final class StageExample {

    private StageExample() {
    }

    public static void main(String[] args) throws Exception {
        HostServer host = new HostServer(0).start();
        try {
            List<DataMap> records = records("/example-records.csv");
            StageRun run = new StageRun(new ExceptionMonitorSettings(), text("/example-monitor-settings.xml"), records,
                    host.getHostContext().getBean(LogNotifications.class))
                    .with("JobNum", "example-1").with("JobID", "example-1").with("DataflowName", "Example")
                    .with("StageLabel", "Exception Monitor").with("CurrentUser", "admin");
            Stage stage = host.getModuleContext().getBean("ExceptionWorkflow_exceptionMonitorStage", Stage.class);
            JobCompletionListener listener = host.getModuleContext().getBean(JobCompletionListener.class);
            System.out.println("Running the Exception Monitor stage over " + records.size() + " records");
            try {
                run.run(stage, job -> {
                    System.out.println("JobCompleted(" + ((JobCompleted) job).getId() + ", " + ((JobCompleted) job).getStatus() + ")");
                    listener.jobCompleted(job);
                });
                System.out.println("The stage ran: " + run.output("exception").size() + " exceptions");
            } catch (StageException e) {
                System.out.println("Refused by the licence: " + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
            }
        } finally {
            host.stop();
        }
    }

    private static String text(String resource) throws IOException {
        try (InputStream in = StageExample.class.getResourceAsStream(resource)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Reads a CSV file with a header line after any # comment lines; whole numbers become Long, empty cells null. */
    private static List<DataMap> records(String resource) throws IOException {
        List<DataMap> records = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                StageExample.class.getResourceAsStream(resource), StandardCharsets.UTF_8))) {
            String header = in.readLine();
            while (header.startsWith("#")) {
                header = in.readLine();
            }
            String[] names = header.split(",");
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String[] cells = line.split(",", -1);
                DataMap record = new Records.Record();
                for (int i = 0; i < names.length; i++) {
                    String cell = i < cells.length ? cells[i] : "";
                    record.put(names[i], cell.isEmpty() ? null : cell.matches("-?\\d+") ? Long.valueOf(cell) : cell);
                }
                records.add(record);
            }
        }
        return records;
    }
}
